/*
 * Robolectric tests that follow the app's persistent notification and overlay panel from the web
 * page bridge, the view model and the start helpers through to what is shown. Each test seeds
 * today's priorities through the repository container, raises updates, then calls deliverStarts,
 * which feeds every queued service start into one reused service controller and returns the last
 * foreground notification. Assertions read that notification's extras and actions, or the views
 * the window manager holds. The test then polls until results written on background threads show
 * up. The database is emptied before each test so that seeded rows don't leak between tests.
 */
package com.renriza.presentation.overlay

import android.app.Notification
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.renriza.MainActivity
import com.renriza.R
import com.renriza.data.DefaultRepositoryContainer
import com.renriza.data.local.RenriZaDatabase
import com.renriza.domain.model.DailyPriority
import com.renriza.domain.model.SprintSessionStatus
import com.renriza.presentation.dailypriorities.DailyPrioritiesViewModel
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PriorityOverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the container is built only in tests that touch repositories, after the database
     * has been cleared.
     */
    private val container by lazy { DefaultRepositoryContainer(app) }
    /**
     * Kept across deliverStarts calls so every later intent reaches the same service instance
     * instead of a new one.
     */
    private var service: ServiceController<PriorityOverlayService>? = null

    @Before
    fun clearDatabase() {
        // Clears on a separate thread and joins it, so the tables are empty before the test body
        // runs.
        thread { RenriZaDatabase.getInstance(app).clearAllTables() }.join()
    }

    /** Hands every start that the app asked for to the service, as the system would. */
    private fun deliverStarts(): Notification {
        // Runs pending main-looper work first, so updates that post their startService calls have
        // queued them.
        idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // The service is created only on the first start, and each queued intent is then
            // passed to it in order.
            service = (service ?: Robolectric.buildService(PriorityOverlayService::class.java).create())
                .withIntent(intent).startCommand(0, 1)
        }
        // Gives the notification from the most recent startForeground, so a start that changes
        // nothing returns an equal notification.
        return shadowOf(service!!.get()).lastForegroundNotification
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleUntil(condition: () -> Boolean) {
        // Polls on wall-clock time, because repository work finishes on other threads; each round
        // idles the main looper so their results are delivered.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Null when the extra is missing, so assertions can compare plain strings.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    /**
     * Holds every view added through the window manager, which here are only overlay panels.
     */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun addToday(vararg priorities: Pair<String, Boolean>) = runBlocking {
        val today = LocalDate.now().toEpochDay()
        // Replaces all of today's rows, with sortOrder taken from argument position.
        container.dailyPriorityRepository.replaceByDate(today, priorities.mapIndexed { index, (title, done) ->
            DailyPriority(title = title, priorityDateEpochDay = today, sortOrder = index, isCompleted = done,
                createdAtEpochMillis = 1, updatedAtEpochMillis = 1)
        })
    }

    @Test
    fun theBridgeFocusReachesTheNotificationWithItsActions() {
        val bridge = launch().AndroidFocusBridge()
        bridge.updateFocus(
            """{"freeTimeSeconds":3725,"nextPriorityTitle":"Write","focusTitle":"Read","focusElapsedSeconds":65,
               "focusTargetSeconds":900,"focusStatus":"RUNNING","focusItems":["Read","Write"]}""",
        )
        // 3725 s shows as 1:02:05 free; 65 of 900 s shows as 0:01:05 / 0:15:00, and progress
        // carries the same two values.
        val running = deliverStarts()
        assertEquals(R.drawable.ic_notification_time, running.smallIcon.resId)
        assertEquals("Read", running.text(Notification.EXTRA_TITLE))
        assertEquals("0:01:05 / 0:15:00", running.text(Notification.EXTRA_TEXT))
        assertEquals("0:01:05 / 0:15:00\nFree time 1:02:05\nNext: Write\nRead\nWrite", running.text(Notification.EXTRA_BIG_TEXT))
        assertEquals(listOf(900, 65), listOf(running.extras.getInt(Notification.EXTRA_PROGRESS_MAX), running.extras.getInt(Notification.EXTRA_PROGRESS)))
        assertEquals(listOf("Pause", "Reset"), running.actions.map { it.title.toString() })

        // Elapsed -5 is shown as 0:00:00, and PAUSED swaps Pause for Resume.
        bridge.updateFocus("""{"focusTitle":"Read","focusElapsedSeconds":-5,"focusTargetSeconds":900,"focusStatus":"PAUSED"}""")
        val paused = deliverStarts()
        assertEquals("0:00:00 / 0:15:00", paused.text(Notification.EXTRA_TEXT))
        assertEquals(listOf("Resume", "Reset"), paused.actions.map { it.title.toString() })

        // Malformed JSON queues no start, so the paused notification stays as it was.
        bridge.updateFocus("{not json")
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(paused, deliverStarts())
    }

    @Test
    fun anUpdateWithoutFocusKeepsThePagesFocusUntilThePageGoesIdle() {
        addToday("Stretch" to false)
        val activity = launch()
        val viewModel = ViewModelProvider(activity)[DailyPrioritiesViewModel::class.java]
        // Waits until the view model has loaded the seeded row, so its own updates don't race the
        // bridge.
        idleUntil { viewModel.uiState.value.priorities.any { it.title == "Stretch" } }
        val bridge = activity.AndroidFocusBridge()
        deliverStarts()
        bridge.updateFocus(
            """{"freeTimeSeconds":3600,"focusTitle":"Write report","focusElapsedSeconds":61,"focusTargetSeconds":900,
               "focusStatus":"RUNNING","focusItems":["Write report"]}""",
        )
        deliverStarts()
        // 14980 s is 4:09:40; this update carries no focus, so the running focus from the page is
        // kept.
        PriorityOverlayService.updateFreeTime(app, 14980, "Stretch")
        val kept = deliverStarts()
        assertEquals("Write report", kept.text(Notification.EXTRA_TITLE))
        assertEquals("0:01:01 / 0:15:00", kept.text(Notification.EXTRA_TEXT))
        assertEquals("0:01:01 / 0:15:00\nFree time 4:09:40\nNext: Stretch\nWrite report", kept.text(Notification.EXTRA_BIG_TEXT))
        assertEquals(listOf("Pause", "Reset"), kept.actions.map { it.title.toString() })

        // An IDLE status drops the focus: the title falls back to free time, and the notification
        // has no actions.
        bridge.updateFocus("""{"freeTimeSeconds":3600,"focusStatus":"IDLE"}""")
        val idle = deliverStarts()
        assertEquals("Free time 1:00:00", idle.text(Notification.EXTRA_TITLE))
        assertNull(idle.actions)
    }

    @Test
    fun eachNotificationActionReachesThePage() {
        val activity = launch()
        val webView = activity.tiempoWebView!!
        // Reports the page as loaded before any action button is used.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://preview.example/")
        val bridge = activity.AndroidFocusBridge()
        // Each status sets which buttons exist, so each pair picks a button that the status
        // offers.
        for ((status, action) in listOf("RUNNING" to "pause", "PAUSED" to "resume", "PAUSED" to "reset")) {
            bridge.updateFocus("""{"focusTitle":"Read","focusTargetSeconds":900,"focusStatus":"$status"}""")
            val button = deliverStarts().actions.first { it.title.toString().lowercase() == action }
            // Sending the button's pending intent should end in a JavaScript call that passes the
            // action name to the page.
            button.actionIntent.send()
            idle()
            assertEquals(
                "window.renriZaNotificationAction && window.renriZaNotificationAction('$action')",
                shadowOf(webView).lastEvaluatedJavascript,
            )
        }
    }

    @Test
    fun theOverlayShowsTodaysPriorityStartsASprintAndIsDismissed() {
        addToday("Stretch" to true, "Write report" to false)
        // With overlay permission granted, starting the service also adds the panel.
        ShadowSettings.setCanDrawOverlays(true)
        PriorityOverlayService.start(app)
        deliverStarts()
        val panel = overlays().single()
        val text = panel.findViewById<TextView>(R.id.current_priority_text)!!
        // The completed first row is skipped, so the panel shows the first row that isn't done.
        idleUntil { text.text == "Write report" }

        panel.findViewById<View>(R.id.start_sprint_button)!!.performClick()
        // The sprint is saved off the main thread, so the test waits for an active session before
        // reading it.
        idleUntil { runBlocking { container.sprintSessionRepository.observeActive().first() }.isNotEmpty() }
        val session = runBlocking { container.sprintSessionRepository.observeAll().first() }.single()
        assertEquals("Write report" to SprintSessionStatus.RUNNING, session.title to session.status)

        panel.findViewById<View>(R.id.dismiss_overlay_button)!!.performClick()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun withoutOverlayPermissionOnlyTheNotificationShows() {
        ShadowSettings.setCanDrawOverlays(false)
        PriorityOverlayService.start(app)
        // With no priorities and no page update, free time reads 0:00:00.
        assertEquals("Free time 0:00:00", deliverStarts().text(Notification.EXTRA_TITLE))
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun theViewModelsFreeTimeAndNextPriorityReachTheNotification() {
        addToday("Stretch" to true, "Write report" to false)
        val activity = launch()
        val viewModel = ViewModelProvider(activity)[DailyPrioritiesViewModel::class.java]
        idleUntil { viewModel.uiState.value.priorities.any { it.title == "Write report" } }
        val notification = deliverStarts()
        val free = viewModel.uiState.value.freeSecondsUntilSleep
        // Rebuilds the expected title from the view model's seconds, for example 14980 becomes
        // 4:09:40.
        assertEquals(
            "Free time %d:%02d:%02d".format(free / 3600, free / 60 % 60, free % 60),
            notification.text(Notification.EXTRA_TITLE),
        )
        assertEquals("Next: Write report", notification.text(Notification.EXTRA_TEXT))
    }
}
