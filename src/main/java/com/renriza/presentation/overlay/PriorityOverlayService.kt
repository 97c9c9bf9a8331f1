/*
 * Runs as a started foreground service that keeps one ongoing notification and, when overlay
 * permission is granted, a floating panel. A start with ACTION_UPDATE_FREE_TIME only stores the
 * free time and next priority, plus the focus fields when a focus status comes with it. Any other
 * start shows the panel if permitted, including a restart by the system. Every start then rebuilds
 * the notification from the stored fields and passes it to startForeground. The panel collects
 * today's current priority on the main-thread scope, and its start button launches a sprint
 * session titled with the last priority collected.
 */
package com.renriza.presentation.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.renriza.MainActivity
import com.renriza.R
import com.renriza.data.DefaultRepositoryContainer
import com.renriza.domain.model.DailyPriority
import com.renriza.domain.usecase.overlay.GetCurrentPriorityUseCase
import com.renriza.domain.usecase.overlay.StartSprintSessionUseCase
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service behind the ongoing focus notification and, while the app may draw over other
 * apps, the floating panel with today's current priority.
 */
class PriorityOverlayService : Service() {
    /**
     * SupervisorJob keeps a failed child, such as a sprint insert, from cancelling the priority
     * collection. Main is used because the collector writes to a TextView.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Lazy because applicationContext and getSystemService need the base context, which is
     * attached after construction and before onCreate.
     */
    private val repositoryContainer by lazy { DefaultRepositoryContainer(applicationContext) }
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    /**
     * Non-null exactly while the panel is attached; showOverlay and removeOverlay both rely on
     * this.
     */
    private var overlayView: View? = null
    private var priorityJob: Job? = null
    /**
     * Holds the last value the panel's collector received; the start button reads it when clicked.
     */
    private var currentPriority: DailyPriority? = null

    /**
     * These defaults feed the notification until the first update: free time 0:00:00, no Next
     * line, and no focus section because focusTitle is null.
     */
    private var totalFreeSeconds = 0L
    private var nextPriorityTitle: String? = null
    private var focusTitle: String? = null
    private var focusElapsedSeconds = 0
    private var focusTargetSeconds = 0
    private var focusStatus = "IDLE"
    private var focusItemsJson = "[]"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Low importance keeps repeated updates silent. The channel must exist before the first
        // startForeground in onStartCommand.
        val channel = NotificationChannel(CHANNEL_ID, "Focus", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_UPDATE_FREE_TIME) {
            // A missing extra reads as 0, and a missing title reads as null, which drops the Next
            // line.
            totalFreeSeconds = intent.getLongExtra(EXTRA_FREE_SECONDS, 0L)
            nextPriorityTitle = intent.getStringExtra(EXTRA_NEXT_PRIORITY)
            // Only the page's pushes carry a focus status; an update without one keeps the page's last focus.
            intent.getStringExtra(EXTRA_FOCUS_STATUS)?.let { status ->
                focusTitle = intent.getStringExtra(EXTRA_FOCUS_TITLE)
                focusElapsedSeconds = intent.getIntExtra(EXTRA_FOCUS_ELAPSED, 0)
                focusTargetSeconds = intent.getIntExtra(EXTRA_FOCUS_TARGET, 0)
                focusStatus = status
                // Missing item JSON falls back to an empty array, so items from an earlier push
                // are cleared.
                focusItemsJson = intent.getStringExtra(EXTRA_FOCUS_ITEMS) ?: "[]"
            }
        } else if (Settings.canDrawOverlays(this)) {
            // Only starts without the update action reach here, so an update never opens the
            // panel; without permission, only the notification shows.
            showOverlay()
        }
        // Every start asks for the foreground again, and the call also replaces the notification.
        startForeground(NOTIFICATION_ID, buildNotification())
        // After the process is killed, the system may restart the service with a null intent. That
        // start takes the panel branch, and the stored fields begin again at their defaults.
        return START_STICKY
    }

    override fun onDestroy() {
        // Removing the panel cancels its collector; cancelling the scope then also stops a sprint
        // insert still under way.
        removeOverlay()
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // For example, 5400 free seconds gives "Free time 1:30:00".
        val freeLine = "Free time ${formatClock(totalFreeSeconds)}"
        val nextLine = nextPriorityTitle?.let { "Next: $it" }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_time)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        val title = focusTitle
        if (title == null) {
            // A null next line leaves only the title. Without a focus title there is no progress
            // bar and no button.
            return builder.setContentTitle(freeLine).setContentText(nextLine).build()
        }
        // For example, 125 seconds elapsed of a 900 target gives "0:02:05 / 0:15:00".
        val progressLine = "${formatClock(focusElapsedSeconds.toLong())} / ${formatClock(focusTargetSeconds.toLong())}"
        // listOfNotNull drops an absent Next line, and each focus item follows on its own line in
        // the expanded text.
        val lines = listOfNotNull(progressLine, freeLine, nextLine) + focusItems()
        // The progress value is capped at the target, so an overrun shows a full bar.
        builder.setContentTitle(title)
            .setContentText(progressLine)
            .setStyle(NotificationCompat.BigTextStyle().bigText(lines.joinToString("\n")))
            .setProgress(focusTargetSeconds, focusElapsedSeconds.coerceAtMost(focusTargetSeconds), false)
        // RUNNING gets Pause and PAUSED gets Resume; any other status returns here without a Reset
        // button.
        when (focusStatus) {
            "RUNNING" -> builder.addAction(R.drawable.ic_notification_pause, "Pause", focusAction(MainActivity.ACTION_PAUSE_FOCUS))
            "PAUSED" -> builder.addAction(R.drawable.ic_notification_play, "Resume", focusAction(MainActivity.ACTION_RESUME_FOCUS))
            else -> return builder.build()
        }
        return builder.addAction(R.drawable.ic_notification_time, "Reset", focusAction(MainActivity.ACTION_RESET_FOCUS)).build()
    }

    /** MainActivity's receiver is not exported, so the broadcast names this app's package. */
    private fun focusAction(action: String): PendingIntent =
        PendingIntent.getBroadcast(
            this,
            action.hashCode(),
            Intent(action).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun focusItems(): List<String> {
        // Text that is not a JSON array gives no lines. An object entry with a non-blank title
        // shows that title; any other entry shows its string form. For example, ["Call bank",
        // {"title":"Plan week"}, {"title":" "}] gives "Call bank", "Plan week" and {"title":" "}.
        val items = runCatching { JSONArray(focusItemsJson) }.getOrDefault(JSONArray())
        return (0 until items.length()).map { index ->
            val item = items.opt(index)
            (item as? JSONObject)?.optString("title")?.takeIf { it.isNotBlank() } ?: item.toString()
        }
    }

    private fun showOverlay() {
        // Each plain start reaches this method, and this check keeps the panel from being added
        // twice.
        if (overlayView != null) return
        val view = LayoutInflater.from(this).inflate(R.layout.view_priority_overlay, null)
        // The overlay window type needs the permission checked in onStartCommand. Because the
        // window is not focusable, key input still goes to the app underneath, and the panel sits
        // in the top end corner.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END }
        windowManager.addView(view, params)
        overlayView = view

        val priorityText = ViewCompat.requireViewById<TextView>(view, R.id.current_priority_text)
        val getCurrentPriority = GetCurrentPriorityUseCase(repositoryContainer.dailyPriorityRepository)
        // The job is kept so removeOverlay can stop it. The day is read once here, so the panel
        // keeps following the day it was opened on.
        priorityJob = scope.launch {
            getCurrentPriority(LocalDate.now().toEpochDay()).collect { priority ->
                currentPriority = priority
                priorityText.text = priority?.title ?: "No priority for today"
            }
        }
        val startSprintSession = StartSprintSessionUseCase(repositoryContainer.sprintSessionRepository)
        ViewCompat.requireViewById<View>(view, R.id.start_sprint_button).setOnClickListener {
            val title = currentPriority?.title.orEmpty()
            // Launched on the service scope rather than priorityJob, so dismissing the panel does
            // not cancel a start already under way; with no priority, the title is empty.
            scope.launch { startSprintSession(title) }
        }
        // Only the panel closes; the service and its notification stay.
        ViewCompat.requireViewById<View>(view, R.id.dismiss_overlay_button).setOnClickListener { removeOverlay() }
    }

    private fun removeOverlay() {
        priorityJob?.cancel()
        overlayView?.let { windowManager.removeView(it) }
        overlayView = null
    }

    companion object {
        private const val CHANNEL_ID = "focus"
        private const val NOTIFICATION_ID = 1
        /**
         * onStartCommand reads back the action and extra names set in updateFreeTime, so both
         * sides must use these same constants.
         */
        private const val ACTION_UPDATE_FREE_TIME = "com.renriza.action.UPDATE_FREE_TIME"
        private const val EXTRA_FREE_SECONDS = "totalFreeSeconds"
        private const val EXTRA_NEXT_PRIORITY = "nextPriorityTitle"
        private const val EXTRA_FOCUS_TITLE = "focusTitle"
        private const val EXTRA_FOCUS_ELAPSED = "focusElapsedSeconds"
        private const val EXTRA_FOCUS_TARGET = "focusTargetSeconds"
        private const val EXTRA_FOCUS_STATUS = "focusStatus"
        private const val EXTRA_FOCUS_ITEMS = "focusItemsJson"

        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground soon, and
            // onStartCommand does so on every start.
            ContextCompat.startForegroundService(context, Intent(context, PriorityOverlayService::class.java))
        }

        fun updateFreeTime(
            context: Context,
            totalFreeSeconds: Long,
            nextPriorityTitle: String?,
            focusTitle: String? = null,
            focusElapsedSeconds: Int = 0,
            focusTargetSeconds: Int = 0,
            focusStatus: String? = null,
            focusItemsJson: String = "[]",
        ) {
            // A null focus status is sent as a null extra, so the service keeps its previous focus
            // fields; a non-null status replaces all of them.
            val intent = Intent(context, PriorityOverlayService::class.java)
                .setAction(ACTION_UPDATE_FREE_TIME)
                .putExtra(EXTRA_FREE_SECONDS, totalFreeSeconds)
                .putExtra(EXTRA_NEXT_PRIORITY, nextPriorityTitle)
                .putExtra(EXTRA_FOCUS_TITLE, focusTitle)
                .putExtra(EXTRA_FOCUS_ELAPSED, focusElapsedSeconds)
                .putExtra(EXTRA_FOCUS_TARGET, focusTargetSeconds)
                .putExtra(EXTRA_FOCUS_STATUS, focusStatus)
                .putExtra(EXTRA_FOCUS_ITEMS, focusItemsJson)
            // This also creates the service if it is not running. That start takes the update
            // branch, so no panel appears.
            ContextCompat.startForegroundService(context, intent)
        }

        /** Hours:minutes:seconds, e.g. 3725 gives 1:02:05. */
        private fun formatClock(totalSeconds: Long): String {
            val seconds = totalSeconds.coerceAtLeast(0)
            // Hours do not wrap at 24: 360000 seconds gives 100:00:00, and negative input prints
            // 0:00:00.
            return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        }
    }
}
