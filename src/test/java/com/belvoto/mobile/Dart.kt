/*
 * Plays the Dart side and the system's picker for the tests and the start: sends calls through the
 * stand-in BinaryMessenger, records their answers, and answers ACTION_OPEN_DOCUMENT_TREE with a
 * tree over a folder on disk, served by the stand-in DiskDocumentsProvider.
 */
package com.belvoto.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.DocumentsContract
import device.DiskDocumentsProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val SHARE = "com.belvoto.mobile/share"
const val FOLDER = "com.belvoto.mobile/product_folder"
const val DOCUMENTS = "com.belvoto.mobile.test.documents"

/** An answer to one call: "value: …", an error code, or "notImplemented"; null until it comes. */
class Answer : MethodChannel.Result {
    var text: String? = null
    var message: String? = null

    override fun success(result: Any?) {
        text = "value: $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        text = errorCode
        message = errorMessage
    }

    override fun notImplemented() {
        text = "notImplemented"
    }

    override fun toString() = listOfNotNull(text, message).joinToString(": ")
}

/** A share into the app, as another app sends it. */
fun send(text: String?, type: String = "text/plain"): Intent =
    Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)

fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Answer =
    Answer().also {
        flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it)
    }

/** Runs the main looper until the worker's answer has been posted to it. */
fun Answer.await(): Answer {
    val end = System.currentTimeMillis() + 10_000
    while (text == null && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return this
}

fun registerDocuments() {
    Robolectric.buildContentProvider(DiskDocumentsProvider::class.java).create(
        ProviderInfo().apply {
            authority = DOCUMENTS
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        },
    )
}

/** Answers the open picker as the user would: a tree over folder, with the given grant flags. */
fun MainActivity.pick(
    folder: File?,
    flags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
) {
    val request = shadowOf(this).nextStartedActivityForResult
    val data = folder?.let {
        Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCUMENTS, it.path)).addFlags(flags)
    }
    shadowOf(this).receiveResult(
        request.intent,
        if (folder == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
        data,
    )
}
