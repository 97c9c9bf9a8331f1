/*
 * Runs MainActivity and PriorityOverlayService under Robolectric and prints what each shows: the
 * page's base URL and title, the foreground notification's title and text, and the priority text
 * in each overlay window.
 */
package com.renriza

import android.app.Notification
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import com.renriza.presentation.overlay.PriorityOverlayService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Not a test: starts the app with Robolectric as its host (`mvn -B test -Dtest=AppHost`) and prints what it
 * shows. Robolectric starts no service by itself, so the service's starts are handed to it here.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Granted first so the plain service start adds the overlay window.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(activity.tiempoWebView!!).lastLoadDataWithBaseURL
        println("MainActivity shows ${page.baseUrl}: ${Regex("<title>(.*)</title>").find(page.data)?.groupValues?.get(1)}")

        val service = Robolectric.buildService(PriorityOverlayService::class.java).create()
        // Delivers each queued start to the one service instance, in order, and stops when none is
        // left.
        while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 1)
        // Gives the database flow, which queries off the main thread, time to deliver before the
        // main looper is idled.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(service.get()).lastForegroundNotification
        println("Notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
            "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        // Every view added through the WindowManager, the overlay panel among them.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        for (text in windows.mapNotNull { it.findViewById<TextView>(R.id.current_priority_text) }) {
            println("Overlay: ${text.text} [Start sprint] [Dismiss]")
        }
    }
}
