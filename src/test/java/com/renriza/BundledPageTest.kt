/*
 * Serves the bundled HTML to HtmlUnit from a mock connection, replaces AndroidFocusBridge with a
 * recorder and runs MainActivity's bridge script on the page. The test then adds three tasks,
 * checks the first and starts a focus on the third, and checks the JSON that gets pushed. Finally
 * it drives pause, resume and reset through the page's notification-action function.
 */
package com.renriza

import java.io.File
import java.net.URL
import java.time.Duration
import java.time.ZonedDateTime
import org.htmlunit.MockWebConnection
import org.htmlunit.WebClient
import org.htmlunit.html.HtmlElement
import org.htmlunit.html.HtmlPage
import org.htmlunit.html.HtmlTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The bundled page driven by MainActivity's bridge script, with a recording AndroidFocusBridge. */
@RunWith(RobolectricTestRunner::class)
class BundledPageTest {
    @Test
    fun focusStartedOnPageIsPushedAndFollowsNotificationActions() {
        val bridgeScript = Robolectric.buildActivity(MainActivity::class.java).get().fugituAndroidBridgeScript()
        val html = File("src/main/assets/tiempo_alive_preview.html").readText()
        WebClient().use { client ->
            val url = URL("https://preview.example/")
            client.webConnection = MockWebConnection().apply { setResponse(url, html, "text/html", Charsets.UTF_8) }
            val page = client.getPage<HtmlPage>(url)
            // The recorder must exist before the bridge script runs, since the script pushes to
            // window.AndroidFocusBridge.
            page.executeJavaScript("var pushes = []; window.AndroidFocusBridge = { updateFocus: function (json) { pushes.push(json); } };")
            page.executeJavaScript(bridgeScript)
            fun lastPush() = JSONObject(page.executeJavaScript("pushes[pushes.length - 1]").javaScriptResult.toString())
            fun el(selector: String, i: Int = 0) = page.querySelectorAll(selector)[i] as HtmlElement

            for (title in listOf("Write report", "Call bank", "Plan week")) {
                (el("#new-task") as HtmlTextInput).type(title)
                el("#add-task").click<HtmlPage>()
            }
            // Checking "Write report" leaves two open tasks, which is why the test uses
            // expectedFreeSeconds(2) and expects "Call bank" as the next priority.
            el("#task-list input[type=checkbox]", 0).click<HtmlPage>()
            val zone = client.browserVersion.systemTimezone.toZoneId() // the zone the page's Date uses
            // Free time is the seconds until 23:30 today, less 900 per open task, and never below
            // 0. For example, at 22:00 with two open tasks: 5400 − 1800 = 3600.
            fun expectedFreeSeconds(open: Int): Long {
                val now = ZonedDateTime.now(zone)
                val sleep = now.toLocalDate().atTime(23, 30).atZone(zone)
                return maxOf(0L, Duration.between(now, sleep).seconds - open * 900L)
            }
            // Measured before and after the wait; the push falls between the two, so the check
            // accepts that range plus or minus 2 seconds.
            val before = expectedFreeSeconds(2)
            el("#task-list button.start", 2).click<HtmlPage>()

            // The bridge's one-second tick pushes the new focus.
            val deadline = System.currentTimeMillis() + 5_000
            // Polls every 50 ms for up to 5 seconds.
            while (lastPush().getString("focusStatus") != "RUNNING" && System.currentTimeMillis() < deadline) Thread.sleep(50)
            val running = lastPush()
            val after = expectedFreeSeconds(2)
            assertEquals("RUNNING", running.getString("focusStatus"))
            assertEquals("Plan week", running.getString("focusTitle"))
            assertEquals("Call bank", running.getString("nextPriorityTitle"))
            assertEquals(900, running.getInt("focusTargetSeconds"))
            assertTrue(running.getInt("focusElapsedSeconds") in 0..5)
            val free = running.getLong("freeTimeSeconds")
            assertTrue("free time $free not in $after..$before", free in minOf(before, after) - 2..maxOf(before, after) + 2)

            for ((action, status) in listOf("pause" to "PAUSED", "resume" to "RUNNING", "reset" to "IDLE")) {
                // Calls the same global that MainActivity evaluates for a notification button.
                // Each push is read right away, so the page must push synchronously.
                page.executeJavaScript("window.renriZaNotificationAction('$action')")
                val push = lastPush()
                assertEquals(action, status, push.getString("focusStatus"))
                assertEquals(action, if (status == "IDLE") "" else "Plan week", push.getString("focusTitle"))
                assertEquals(action, if (status == "PAUSED") "Resume" else "Pause", el("#pause-btn").textContent)
            }
            // After reset, the timer is idle, with no task index and zero seconds.
            assertEquals("idle null 0", page.executeJavaScript("timer.status + ' ' + timer.index + ' ' + timer.seconds").javaScriptResult.toString())
        }
    }
}
