/*
 * Receives text shared into the app and passes it to Dart over a method channel, and sends
 * folder-picking calls on a second channel to ProductFolderBridge. Text from the launching intent
 * is stored in pendingSharedText before the engine is set up. Dart reads it with
 * getInitialSharedText and drops it with clearSharedText. Text that arrives later through
 * onNewIntent is stored and also pushed as a "sharedText" call. Activity results and destruction
 * are passed to the bridge so it can finish or cancel an open folder choice.
 */
package com.belvoto.mobile

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Holds the latest non-blank shared text until Dart calls clearSharedText; blank or missing
     * text never overwrites it.
     */
    private var pendingSharedText: String? = null
    /**
     * Stays null until configureFlutterEngine runs, so onNewIntent before that only stores the
     * text.
     */
    private var channel: MethodChannel? = null
    private var productFolder: ProductFolderBridge? = null
    private val channelName = "com.belvoto.mobile/share"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Stored before super.onCreate so the text is already present when the channels are
        // registered and Dart asks for it.
        captureSharedText(intent)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Assigned just before the handler below is registered, which is why the handler can
        // dereference it with !!.
        productFolder = ProductFolderBridge(this)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.belvoto.mobile/product_folder",
        ).setMethodCallHandler { call, result ->
            productFolder!!.handle(call.method, call.arguments, result)
        }
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName,
        )
        channel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "getInitialSharedText" -> {
                    // Returns null when nothing was shared or after clearSharedText.
                    result.success(pendingSharedText)
                }

                "clearSharedText" -> {
                    pendingSharedText = null
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // The bridge returns true only for its own request code; every other result goes to the
        // default handling.
        if (productFolder?.onActivityResult(requestCode, resultCode, data) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Fails any folder request that is still open and stops the bridge's worker thread.
        productFolder?.close()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent rather than the launch one.
        setIntent(intent)
        val sharedText = extractSharedText(intent)
        if (!sharedText.isNullOrBlank()) {
            pendingSharedText = sharedText
            // Pushes the text to Dart at once; pendingSharedText is also set, so a later
            // getInitialSharedText still returns it.
            channel?.invokeMethod("sharedText", sharedText)
        }
    }

    private fun captureSharedText(intent: Intent?) {
        val sharedText = extractSharedText(intent)
        if (!sharedText.isNullOrBlank()) {
            pendingSharedText = sharedText
        }
    }

    /**
     * Returns trimmed text only for process-text selections or plain-text sends; any other action
     * or MIME type gives null, e.g. ACTION_SEND with type "image/png".
     */
    private fun extractSharedText(intent: Intent?): String? {
        if (intent == null) return null
        return when (intent.action) {
            // Read as a CharSequence and converted with toString because the selected text may
            // carry styling.
            Intent.ACTION_PROCESS_TEXT -> intent
                .getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
                ?.toString()
                ?.trim()

            Intent.ACTION_SEND -> if (intent.type == "text/plain") {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()
            } else {
                null
            }

            else -> null
        }
    }
}
