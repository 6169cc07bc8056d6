package com.belvoto.mobile

import android.content.Intent
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductFolderBridgeTest {
    @get:Rule
    val temp = TemporaryFolder()
    private val root by lazy { temp.root }
    private val products by lazy { File(root, "DAL_ERP/Telefon_Urunleri") }
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity: MainActivity = controller.get()

    @Before
    fun register() = registerDocuments()

    private fun choose(): Answer = activity.call(FOLDER, "chooseFolder").also { activity.pick(root) }

    private fun export(catalog: String) =
        activity.call(FOLDER, "writeCatalog", mapOf("catalog" to catalog)).await()

    @Test
    fun choosingAFolderCreatesTheProductFolder() {
        assertEquals("value: null", activity.call(FOLDER, "folderInfo").text)
        assertEquals("value: $products", choose().text)
        assertEquals("value: $products", activity.call(FOLDER, "folderInfo").text)
        assert(products.isDirectory)
    }

    @Test
    fun catalogIsWrittenWithCopiedPhotos() {
        choose()
        val photo = File(root, "photo.png").apply { writeText("first photo, long") }
        val catalog = """[{"id":"A/12 b","local_photo":"$photo"},{"id":"7","local_photo":""}]"""
        assertEquals("value: null", export(catalog).text)
        photo.writeText("second")
        assertEquals("value: null", export(catalog).text)

        assertEquals("second", File(products, "resimler/A_12_b.jpg").readText())
        val rows = JSONArray(File(products, "urunler.json").readText())
        assertEquals("resimler/A_12_b.jpg", rows.getJSONObject(0).getString("local_photo"))
        assertEquals("""{"id":"7","local_photo":""}""", rows.getJSONObject(1).toString())
        assertEquals(1, File(products, "resimler").list()!!.size)
    }

    @Test
    fun exportNeedsACatalogAndAChosenFolder() {
        assertEquals("CATALOG", activity.call(FOLDER, "writeCatalog", mapOf("rows" to "[]")).text)
        assertEquals("FOLDER", export("[]").text)
        assertFalse(products.exists())
    }

    @Test
    fun pickerRequestsAreAnsweredOnce() {
        val first = activity.call(FOLDER, "chooseFolder")
        assertEquals("BUSY", activity.call(FOLDER, "chooseFolder").text)
        activity.pick(null)
        assertEquals("value: null", first.text)

        val readOnly = activity.call(FOLDER, "chooseFolder")
        activity.pick(root, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals("FOLDER", readOnly.text)
        assertEquals("value: null", activity.call(FOLDER, "folderInfo").text)
        assertFalse(File(root, "DAL_ERP").exists())
    }

    @Test
    fun closingTheActivityFailsAnOpenPicker() {
        val open = activity.call(FOLDER, "chooseFolder")
        controller.destroy()
        assertEquals("CLOSED", open.text)
    }
}
