/*
 * Checks under Robolectric that MainActivity loads the bundled asset with the preview base URL and
 * evaluates the bridge script only once the page has finished loading. It also checks that a focus
 * action in the launching intent is replayed after loading, but not again after recreation.
 */
package com.renriza

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Robolectric never finishes a page load by itself, so the client's callback is invoked by
     * hand and the posted work is run.
     */
    private fun pageFinished(activity: MainActivity) {
        val webView = activity.tiempoWebView!!
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://preview.example/")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadsTheBundledPageAndInjectsTheBridgeOnceItHasFinished() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = shadowOf(activity.tiempoWebView!!)
        val loaded = webView.lastLoadDataWithBaseURL
        assertEquals("https://preview.example/", loaded.baseUrl)
        assertEquals(activity.assets.open("tiempo_alive_preview.html").reader().readText(), loaded.data)
        // Before the page finishes, the bridge script has not been evaluated.
        assertNotEquals(activity.fugituAndroidBridgeScript(), webView.lastEvaluatedJavascript)

        pageFinished(activity)
        assertEquals(activity.fugituAndroidBridgeScript(), webView.lastEvaluatedJavascript)
    }

    @Test
    fun aFocusActionThatStartsTheActivityWaitsForThePageAndIsNotRepeatedOnRecreation() {
        val intent = Intent(MainActivity.ACTION_PAUSE_FOCUS)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = shadowOf(activity.tiempoWebView!!)
        assertNotEquals(PAUSE_CALL, webView.lastEvaluatedJavascript)

        pageFinished(activity)
        assertEquals(PAUSE_CALL, webView.lastEvaluatedJavascript)

        // After recreation the last script evaluated is the bridge, not the pause call, so the
        // action is not replayed.
        val recreated = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        pageFinished(recreated)
        assertEquals(recreated.fugituAndroidBridgeScript(), shadowOf(recreated.tiempoWebView!!).lastEvaluatedJavascript)
    }

    private companion object {
        /**
         * The guard makes the call do nothing if the page has not yet defined the function.
         */
        const val PAUSE_CALL = "window.renriZaNotificationAction && window.renriZaNotificationAction('pause')"
    }
}
