package com.belvoto.mobile

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(intent: Intent): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun sharedTextIsReturnedUntilCleared() {
        val activity = launch(send("  Ürün 12  "))
        assertEquals("value: Ürün 12", activity.call(SHARE, "getInitialSharedText").text)
        assertEquals("value: true", activity.call(SHARE, "clearSharedText").text)
        assertEquals("value: null", activity.call(SHARE, "getInitialSharedText").text)
    }

    @Test
    fun processTextSelectionIsTrimmed() {
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, " seçili " as CharSequence)
        assertEquals("value: seçili", launch(intent).call(SHARE, "getInitialSharedText").text)
    }

    @Test
    fun blankTextOtherTypesAndOtherActionsGiveNull() {
        for (intent in listOf(send("   "), send("a", "image/png"), Intent(Intent.ACTION_MAIN))) {
            assertEquals("value: null", launch(intent).call(SHARE, "getInitialSharedText").text)
        }
    }

    @Test
    fun textSharedWhileRunningIsPushedAndKept() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, send("ilk")).setup()
        controller.newIntent(send(" ikinci "))
        val activity = controller.get()
        val pushed = activity.flutterEngine.dartExecutor.binaryMessenger.sentToDart(SHARE).single()
        assertEquals("sharedText" to "ikinci", pushed.method to pushed.arguments)
        assertEquals("value: ikinci", activity.call(SHARE, "getInitialSharedText").text)
        controller.newIntent(send(" "))
        assertEquals(1, activity.flutterEngine.dartExecutor.binaryMessenger.sentToDart(SHARE).size)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        val activity = launch(Intent(Intent.ACTION_MAIN))
        assertEquals("notImplemented", activity.call(SHARE, "share").text)
        assertEquals("notImplemented", activity.call(FOLDER, "deleteFolder").text)
    }
}
