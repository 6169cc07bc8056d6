/*
 * The start: launches MainActivity under Robolectric, Android's host here, with a shared text, and
 * plays Dart on both channels and the system's folder picker. Run by name, see README.md.
 */
package com.belvoto.mobile

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val controller = Robolectric
            .buildActivity(MainActivity::class.java, send(System.getProperty("text")))
            .setup()
        val activity = controller.get()
        println("getInitialSharedText -> " + activity.call(SHARE, "getInitialSharedText"))
        println("clearSharedText -> " + activity.call(SHARE, "clearSharedText"))
        println("getInitialSharedText -> " + activity.call(SHARE, "getInitialSharedText"))
        controller.newIntent(send(System.getProperty("second")))
        for (call in activity.flutterEngine.dartExecutor.binaryMessenger.sentToDart(SHARE)) {
            println("Dart received ${call.method}(${call.arguments})")
        }

        val folder = System.getProperty("folder")
        if (folder != null) {
            registerDocuments()
            println("folderInfo -> " + activity.call(FOLDER, "folderInfo"))
            val chosen = activity.call(FOLDER, "chooseFolder")
            activity.pick(File(folder).absoluteFile)
            println("chooseFolder -> $chosen")
            val catalog = System.getProperty("catalog")?.let { File(it).readText() }
            val written = activity.call(FOLDER, "writeCatalog", mapOf("catalog" to catalog))
            println("writeCatalog -> " + written.await())
        }
        controller.destroy()
    }
}
