/*
 * Lets the user pick a storage folder through the system document-tree picker and exports a
 * product catalog into it. chooseFolder opens the picker and keeps the Dart result in pending
 * until onActivityResult. That method takes a persistable grant, creates DAL_ERP/Telefon_Urunleri
 * under the tree and saves the tree URI in preferences. writeCatalog runs export on one background
 * thread, which copies each row's local photo into a resimler subfolder, rewrites the row's photo
 * path and writes the array as urunler.json. folderInfo reports the saved folder only while a
 * persisted write grant for it exists, and export refuses to run without one.
 */
package com.belvoto.mobile

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executors
import org.json.JSONArray

class ProductFolderBridge(private val activity: Activity) {
    /**
     * Marks this bridge's picker launch; onActivityResult ignores every other code.
     */
    private val requestCode = 4817
    private val preferences = activity.getSharedPreferences(
        "dal_product_folder",
        Context.MODE_PRIVATE,
    )
    /**
     * Fetched from the activity on each access rather than cached.
     */
    private val resolver: ContentResolver
        get() = activity.contentResolver

    /**
     * Dart result of the open picker. onActivityResult, close or a failed launch completes it and
     * sets it back to null.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * A single thread, so catalog exports run one after another and never write the same files at
     * once.
     */
    private val worker = Executors.newSingleThreadExecutor()

    fun handle(
        method: String,
        arguments: Any?,
        result: MethodChannel.Result,
    ) {
        when (method) {
            "folderInfo" -> result.success(folderInfo())

            "chooseFolder" -> {
                // A second request while the picker is open gets BUSY and leaves the stored result
                // in place.
                if (pending != null) {
                    result.error("BUSY", "Klasör seçimi zaten açık.", null)
                    return
                }
                pending = result
                try {
                    // Asks for read, write and persistable grants so the returned access can be
                    // kept across restarts.
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                        addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                        )
                    }
                    activity.startActivityForResult(intent, requestCode)
                } catch (error: Exception) {
                    // The launch failed, so the slot is freed and the caller gets the error at
                    // once.
                    pending = null
                    result.error("FOLDER", error.message, null)
                }
            }

            "writeCatalog" -> {
                // Expects a map whose "catalog" entry is a JSON array string; anything else is
                // answered with CATALOG.
                val values = arguments as? Map<*, *>
                val catalog = values?.get("catalog") as? String
                if (catalog == null) {
                    result.error("CATALOG", "Ürün verisi eksik.", null)
                    return
                }
                worker.execute {
                    try {
                        export(catalog)
                        // Replies go through runOnUiThread because Flutter channel results are
                        // sent on the platform thread.
                        activity.runOnUiThread { result.success(null) }
                    } catch (error: Exception) {
                        activity.runOnUiThread {
                            result.error("FOLDER", error.message, null)
                        }
                    }
                }
            }

            else -> result.notImplemented()
        }
    }

    fun onActivityResult(request: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for other request codes so MainActivity hands them to the superclass.
        if (request != requestCode) return false
        val response = pending
        // Cleared before any early return so a new choice can start even if this one fails.
        pending = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            // A cancelled picker or a missing URI resolves to null, not an error.
            response?.success(null)
            return true
        }
        try {
            // Keeps only the read and write bits the picker granted; e.g. read|write|persistable
            // in data.flags gives read|write for takePersistableUriPermission.
            val flags = ((data?.flags ?: 0) and
                (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            // A read-only grant is rejected before anything is persisted.
            if (flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION == 0) {
                throw IllegalStateException("Klasöre yazma izni verilmedi.")
            }
            resolver.takePersistableUriPermission(uri, flags)
            val treeRoot = DocumentsContract.buildDocumentUriUsingTree(
                uri,
                DocumentsContract.getTreeDocumentId(uri),
            )
            // Finds or creates DAL_ERP and then Telefon_Urunleri, which shows the grant can write
            // before the URI is saved.
            child(
                child(
                    treeRoot,
                    "DAL_ERP",
                    DocumentsContract.Document.MIME_TYPE_DIR,
                ),
                "Telefon_Urunleri",
                DocumentsContract.Document.MIME_TYPE_DIR,
            )
            // commit writes synchronously, so folderInfo on the next line already reads the new
            // value.
            preferences.edit().putString("tree", uri.toString()).commit()
            response?.success(folderInfo())
        } catch (error: Exception) {
            response?.error("FOLDER", error.message, null)
        }
        return true
    }

    /**
     * Returns a display path built from the tree document id, or null when no tree is saved or its
     * persisted write grant is gone.
     */
    private fun folderInfo(): String? {
        val encoded = preferences.getString("tree", null) ?: return null
        val uri = Uri.parse(encoded)
        val validWriter = resolver.persistedUriPermissions.any {
            it.uri == uri && it.isWritePermission
        }
        if (!validWriter) return null
        // The suffix repeats the folder names created elsewhere; it is not checked on disk.
        return DocumentsContract.getTreeDocumentId(uri) + "/DAL_ERP/Telefon_Urunleri"
    }

    /**
     * Returns the first child of parent whose display name equals name, so with duplicate names
     * the first match wins. If none matches, or the query returns null, a new child of the given
     * MIME type is created.
     */
    private fun child(parent: Uri, name: String, mime: String): Uri {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            parent,
            DocumentsContract.getDocumentId(parent),
        )
        resolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column 1 is the display name and column 0 the document id, in the order of the
                // projection.
                if (cursor.getString(1) == name) {
                    return DocumentsContract.buildDocumentUriUsingTree(
                        parent,
                        cursor.getString(0),
                    )
                }
            }
        }
        // A failed create throws, and the callers report it as a FOLDER error.
        return DocumentsContract.createDocument(resolver, parent, mime, name)
            ?: throw IllegalStateException("Klasör veya dosya oluşturulamadı: $name")
    }

    private fun export(catalog: String) {
        // Checks the persisted write grant again because it can be revoked after the folder was
        // chosen.
        if (folderInfo() == null) {
            throw IllegalStateException("Önce depolama klasörünü seçip izin verin.")
        }
        // folderInfo returned non-null, so a saved tree string exists at this point.
        val tree = Uri.parse(preferences.getString("tree", null))
        val treeRoot = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        val appFolder = child(
            treeRoot,
            "DAL_ERP",
            DocumentsContract.Document.MIME_TYPE_DIR,
        )
        val productFolder = child(
            appFolder,
            "Telefon_Urunleri",
            DocumentsContract.Document.MIME_TYPE_DIR,
        )
        // Photos go in resimler next to urunler.json, so the relative paths written below resolve
        // from the folder that holds the JSON.
        val imageFolder = child(
            productFolder,
            "resimler",
            DocumentsContract.Document.MIME_TYPE_DIR,
        )
        val rows = JSONArray(catalog)
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            val sourcePath = row.optString("local_photo")
            // Rows with no photo path, or whose path is not an existing file, are written
            // unchanged.
            if (sourcePath.isEmpty()) continue
            val source = File(sourcePath)
            if (!source.isFile) continue
            // Characters other than letters, digits, underscore and hyphen become underscores,
            // e.g. id "A/12 b" gives "A_12_b.jpg"; a row with no id throws and stops the export.
            val fileName = row.getString("id")
                .replace(Regex("[^A-Za-z0-9_-]"), "_") + ".jpg"
            val target = child(imageFolder, fileName, "image/jpeg")
            // Mode "wt" truncates an existing file so a reused photo is fully overwritten.
            resolver.openOutputStream(target, "wt")?.use { output ->
                FileInputStream(source).use { input -> input.copyTo(output) }
            } ?: throw IllegalStateException("Fotoğraf yazılamadı.")
            // The row now points at the copy, relative to the product folder.
            row.put("local_photo", "resimler/$fileName")
        }
        // Written as UTF-8 JSON indented by two spaces, with the rewritten photo paths and
        // truncated by "wt".
        val catalogFile = child(productFolder, "urunler.json", "application/json")
        resolver.openOutputStream(catalogFile, "wt")?.use { output ->
            output.write(rows.toString(2).toByteArray(Charsets.UTF_8))
        } ?: throw IllegalStateException("Ürün listesi yazılamadı.")
    }

    fun close() {
        // An open picker request is failed with CLOSED so the Dart call still completes.
        pending?.error("CLOSED", "Klasör seçimi kapandı.", null)
        pending = null
        // shutdown lets an export already queued finish but accepts no new work.
        worker.shutdown()
    }
}
