/*
 * Hosts a bundled HTML page in a full-screen WebView inside a Compose dark theme and keeps
 * PriorityOverlayService fed with free-time and focus data. Two sources push to the service: the
 * view model's uiState, collected for the activity's lifetime, and JSON snapshots that the
 * injected bridge script sends through AndroidFocusBridge.updateFocus. Pause, resume and reset
 * actions arrive as launch intents, new intents or local broadcasts, pass through
 * handleNotificationAction and reach the page's `renriZaNotificationAction`. tiempoWebView is the
 * shared state that decides the route: while it is null the action waits in pendingFocusAction,
 * and onPageFinished installs the bridge and then flushes it.
 */
package com.renriza

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.renriza.data.DefaultRepositoryContainer
import com.renriza.domain.usecase.dailypriority.CopyYesterdayPrioritiesUseCase
import com.renriza.domain.usecase.dailypriority.ObserveDailyPrioritiesUseCase
import com.renriza.domain.usecase.dailypriority.ObservePriorityTemplatesUseCase
import com.renriza.domain.usecase.dailypriority.SaveDailyPrioritiesUseCase
import com.renriza.domain.usecase.dailypriority.SavePriorityTemplateUseCase
import com.renriza.domain.usecase.sprinttimer.SprintTimerManager
import com.renriza.presentation.dailypriorities.DailyPrioritiesViewModel
import com.renriza.presentation.overlay.PriorityOverlayService
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Silences deprecation warnings for the whole class, since calls below such as systemUiVisibility
 * and forceDark use deprecated APIs.
 */
@Suppress("DEPRECATION")
class MainActivity : ComponentActivity() {
    /**
     * Stays null until the AndroidView factory builds the WebView; dispatchFocusActionToWebView
     * checks it to choose between buffering and running script.
     */
    internal var tiempoWebView: WebView? = null
    /**
     * Holds at most one of "pause", "resume" or "reset"; flushPendingFocusAction clears it.
     */
    private var pendingFocusAction: String? = null
    /**
     * Lazy, so the container is built on first use, which is the view model factory below; it gets
     * applicationContext, not the activity.
     */
    private val repositoryContainer by lazy { DefaultRepositoryContainer(applicationContext) }

    /**
     * Broadcasts take the same path as launch and new intents, so one mapping handles every action
     * source.
     */
    private val notificationFocusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            handleNotificationAction(intent)
        }
    }

    /**
     * The factory lambda runs only when no DailyPrioritiesViewModel is stored yet; its first use
     * is the collector started in observeFreeTimeForNotification.
     */
    private val dailyPrioritiesViewModel: DailyPrioritiesViewModel by viewModels {
        val container = repositoryContainer
        val dailyPriorityRepository = container.dailyPriorityRepository
        // One instance is passed both to the factory and to CopyYesterdayPrioritiesUseCase, so
        // both save paths share it.
        val saveDailyPrioritiesUseCase = SaveDailyPrioritiesUseCase(dailyPriorityRepository)
        DailyPrioritiesViewModel.Factory(
            observeDailyPrioritiesUseCase = ObserveDailyPrioritiesUseCase(dailyPriorityRepository),
            observePriorityTemplatesUseCase = ObservePriorityTemplatesUseCase(container.priorityTemplateRepository),
            saveDailyPrioritiesUseCase = saveDailyPrioritiesUseCase,
            savePriorityTemplateUseCase = SavePriorityTemplateUseCase(container.priorityTemplateRepository),
            copyYesterdayPrioritiesUseCase = CopyYesterdayPrioritiesUseCase(
                dailyPriorityRepository,
                saveDailyPrioritiesUseCase,
            ),
            sprintTimerManager = SprintTimerManager(container.sprintSessionRepository),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configureSystemBars()
        requestNotificationPermissionIfNeeded()
        ensureOverlayPermissionOrStartService()
        registerNotificationFocusReceiver()
        // Reading uiState here forces the view model, and so the repository container, to be
        // created during onCreate.
        observeFreeTimeForNotification()

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = ComposeColor(0xFF7DD3FC),
                    onPrimary = ComposeColor(0xFF061018),
                    secondary = ComposeColor(0xFFC4B5FD),
                    background = ComposeColor(0xFF090B10),
                    onBackground = ComposeColor(0xFFE8EDF5),
                    surface = ComposeColor(0xFF11151D),
                    onSurface = ComposeColor(0xFFE8EDF5),
                    surfaceVariant = ComposeColor(0xFF171C26),
                    onSurfaceVariant = ComposeColor(0xFF8C96A8)
                )
            ) {
                RenriZaWebApp()
            }
        }

        // Covers an activity launched by a focus action. The WebView does not exist yet at this
        // point, so the action is buffered until the page finishes loading. A recreated activity
        // keeps the intent whose action was already applied, so it is not handled again.
        if (savedInstanceState == null) handleNotificationAction(intent)
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * runCatching keeps that from breaking destruction.
     */
    override fun onDestroy() {
        runCatching { unregisterReceiver(notificationFocusReceiver) }
        super.onDestroy()
    }

    /**
     * setIntent makes later getIntent calls return this intent rather than the one that started
     * the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationAction(intent)
    }

    private fun registerNotificationFocusReceiver() {
        val filter = IntentFilter().apply {
            addAction(ACTION_PAUSE_FOCUS)
            addAction(ACTION_RESUME_FOCUS)
            addAction(ACTION_RESET_FOCUS)
        }
        // ContextCompat picks the registerReceiver overload that fits the running API level; the
        // not-exported flag keeps other apps' broadcasts from reaching this receiver.
        ContextCompat.registerReceiver(this, notificationFocusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Maps each action to the lowercase word that the bridge script compares against. Null or
     * unknown actions fall through and do nothing. Example: ACTION_RESUME_FOCUS sends "resume",
     * which the page applies only if its current focus status is 'paused'.
     */
    private fun handleNotificationAction(intent: Intent?) {
        when (intent?.action) {
            ACTION_PAUSE_FOCUS -> dispatchFocusActionToWebView("pause")
            ACTION_RESUME_FOCUS -> dispatchFocusActionToWebView("resume")
            ACTION_RESET_FOCUS -> dispatchFocusActionToWebView("reset")
        }
    }

    /**
     * Starts the service again whenever overlay permission holds, so a permission granted while
     * the activity was away takes effect on return.
     */
    override fun onResume() {
        super.onResume()
        if (canDrawOverlays()) {
            PriorityOverlayService.start(this)
        }
    }

    /**
     * Uses one colour for status bar, navigation bar and, on API 28 and up where the property
     * exists, the navigation divider. Setting systemUiVisibility to 0 clears flags such as light
     * status bar, so bar icons stay light on the dark bar.
     */
    private fun configureSystemBars() {
        val topBarColor = Color.rgb(26, 32, 43)
        window.statusBarColor = topBarColor
        window.navigationBarColor = topBarColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarDividerColor = topBarColor
        }
        window.decorView.systemUiVisibility = 0
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST_CODE)
            }
        }
    }

    /**
     * Runs until the activity is destroyed, so updates continue while it is in the background. The
     * next title is the first priority that is not completed and has a non-blank title. Example:
     * completed "A", open "", open "B" gives "B"; a list with none gives null.
     */
    private fun observeFreeTimeForNotification() {
        lifecycleScope.launch {
            dailyPrioritiesViewModel.uiState.collect { state ->
                val nextTitle = state.priorities.firstOrNull { !it.isCompleted && it.title.isNotBlank() }?.title
                PriorityOverlayService.updateFreeTime(this@MainActivity, state.freeSecondsUntilSleep, nextTitle)
            }
        }
    }

    private fun ensureOverlayPermissionOrStartService() {
        // Lo activamos desde el primer arranque.
        PriorityOverlayService.start(this)
    }

    private fun canDrawOverlays(): Boolean {
        return Settings.canDrawOverlays(this)
    }

    /**
     * Only one action is buffered while the WebView is missing, so a later action replaces an
     * earlier one. The `window.renriZaNotificationAction &&` guard makes the call do nothing,
     * rather than throw, if the page has not installed the bridge yet. `post` keeps
     * evaluateJavascript on the view's UI thread.
     */
    private fun dispatchFocusActionToWebView(action: String) {
        val webView = tiempoWebView
        if (webView == null) {
            pendingFocusAction = action
            return
        }
        webView.post {
            webView.evaluateJavascript("window.renriZaNotificationAction && window.renriZaNotificationAction('$action')", null)
        }
    }

    /**
     * Clears the buffer before dispatching so that, if the WebView were still null, dispatch could
     * buffer the action again instead of losing it.
     */
    internal fun flushPendingFocusAction() {
        val action = pendingFocusAction ?: return
        pendingFocusAction = null
        dispatchFocusActionToWebView(action)
    }

    /**
     * The style element has a fixed id, so a rerun rewrites its text instead of adding a second
     * one. Each helper checks page globals with typeof and try/catch and falls back to an empty or
     * zero value. The payload keys match those read in updateFocus. Sends are throttled: an
     * unforced send is skipped when the payload equals the last one and less than 900 ms have
     * passed. Example: a forced send at 500 ms followed by an identical tick at 1000 ms is
     * skipped; the next tick at 2000 ms sends.
     */
    internal fun fugituAndroidBridgeScript(): String = """
(() => {
  document.documentElement.classList.add('android-webview');
  const id = 'tiempo-apk-settings-panel-size';
  let style = document.getElementById(id);
  if (!style) {
    style = document.createElement('style');
    style.id = id;
    document.head.appendChild(style);
  }
  style.textContent = '.android-webview .profile-panel.settings-open{position:fixed!important;top:58px!important;left:14px!important;right:14px!important;bottom:calc(96px + env(safe-area-inset-bottom,0px))!important;width:auto!important;height:auto!important;max-height:none!important;overflow-y:auto!important;-webkit-overflow-scrolling:touch!important;z-index:2500!important;}';
  if (typeof syncStickyLifePanel === 'function') syncStickyLifePanel();
  if (window.__fugituAndroidBridgeInstalled) {
    if (window.__fugituNotifyAndroidFocus) window.__fugituNotifyAndroidFocus(true);
    return;
  }
  window.__fugituAndroidBridgeInstalled = true;
  let lastPayload = '';
  let lastSentAt = 0;
  function currentFocus() {
    try { return typeof currentFocusInfo === 'function' ? currentFocusInfo() : null; } catch (e) { return null; }
  }
  function heroSeconds() {
    try { return typeof heroTimeSeconds === 'function' ? Math.max(0, Math.floor(heroTimeSeconds())) : 0; } catch (e) { return 0; }
  }
  function nextPriorityTitle() {
    try {
      if (!Array.isArray(tasks)) return '';
      const next = tasks.find(task => !task.checked && String(task.title || '').trim());
      return next ? String(next.title || '') : '';
    } catch (e) { return ''; }
  }
  function workFocusCount() {
    try {
      if (typeof activeWorkFocusCount === 'function') return activeWorkFocusCount();
      if (typeof runningFocusEntries === 'function') return runningFocusEntries({}).filter(item => item.type === 'priority' || item.type === 'activity').length;
      return priorityGroupCount();
    } catch (e) { return 0; }
  }
  function priorityGroupCount() {
    try {
      if (typeof activePriorityEntries === 'function') return activePriorityEntries().length;
      const seen = new Set();
      if (timer && timer.index !== null && (timer.status === 'running' || timer.status === 'paused')) seen.add(Number(timer.index));
      if (parallelTimers && typeof parallelTimers === 'object') Object.keys(parallelTimers).forEach(key => seen.add(Number(key)));
      if (pausedTimers && typeof pausedTimers === 'object') Object.keys(pausedTimers).forEach(key => seen.add(Number(key)));
      return Array.from(seen).filter(index => Number.isFinite(index)).length;
    } catch (e) { return 0; }
  }
  function compactFocusLabel(focus) {
    try { if (typeof shortFocusLabel === 'function') return shortFocusLabel(focus); } catch (e) {}
    return String(focus && focus.label || '')
      .replace(/^Prioridad\s+\d+\s*-\s*/i, '')
      .replace(/^Priority\s+\d+\s*-\s*/i, '')
      .replace(/^Obligaciones\s*-\s*/i, '')
      .replace(/^Obligations\s*-\s*/i, '')
      .replace(/^Compromisos\s*-\s*/i, '')
      .replace(/^Commitments\s*-\s*/i, '')
      .trim();
  }
  function notificationFocusTitle(focus) {
    if (!focus) return '';
    const groupCount = workFocusCount();
    if (groupCount > 1) return 'Grupo de ' + groupCount;
    return compactFocusLabel(focus) || String(focus.label || '');
  }
  function notificationFocusItems() {
    try { if (typeof window.notificationFocusItems === 'function') return window.notificationFocusItems(); } catch (e) {}
    return [];
  }
  function payload() {
    const focus = currentFocus();
    return {
      freeTimeSeconds: heroSeconds(),
      nextPriorityTitle: nextPriorityTitle(),
      focusTitle: notificationFocusTitle(focus),
      focusElapsedSeconds: focus ? Math.max(0, Math.floor(focus.seconds || 0)) : 0,
      focusTargetSeconds: focus ? Math.max(0, Math.floor(focus.targetSeconds || 0)) : 0,
      focusStatus: focus ? String(focus.status || 'idle').toUpperCase() : 'IDLE',
      focusItems: notificationFocusItems()
    };
  }
  window.__fugituNotifyAndroidFocus = function(force) {
    if (!window.AndroidFocusBridge || typeof window.AndroidFocusBridge.updateFocus !== 'function') return;
    const raw = JSON.stringify(payload());
    const now = Date.now();
    if (!force && raw === lastPayload && now - lastSentAt < 900) return;
    lastPayload = raw;
    lastSentAt = now;
    try { window.AndroidFocusBridge.updateFocus(raw); } catch (e) {}
  };
  window.renriZaNotificationAction = function(action) {
    const focus = currentFocus();
    if (!focus) return;
    try {
      if (action === 'pause' && focus.status === 'running' && typeof toggleCurrentFocusPause === 'function') toggleCurrentFocusPause();
      else if (action === 'resume' && focus.status === 'paused' && typeof toggleCurrentFocusPause === 'function') toggleCurrentFocusPause();
      else if (action === 'reset' && typeof resetCurrentFocus === 'function') resetCurrentFocus(true);
    } finally {
      window.__fugituNotifyAndroidFocus(true);
    }
  };
  window.__fugituNotifyAndroidFocus(true);
  setInterval(() => window.__fugituNotifyAndroidFocus(false), 1000);
})();
""".trimIndent()

    /**
     * The factory runs when AndroidView first creates its view; it stores the WebView in
     * tiempoWebView, which lets queued actions be dispatched.
     */
    @Composable
    internal fun RenriZaWebApp() {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    tiempoWebView = this
                    // Same RGB value as the theme background, so no different colour shows before
                    // the page paints.
                    setBackgroundColor(Color.rgb(9, 11, 16))
                    overScrollMode = android.view.View.OVER_SCROLL_NEVER

                    // Al terminar de cargar, instalar el puente y enviar la acción pendiente.
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Installs the bridge before flushing so that
                            // `renriZaNotificationAction` exists when the pending action runs.
                            // onPageFinished can fire more than once. The script's
                            // `__fugituAndroidBridgeInstalled` guard means a rerun only refreshes
                            // the injected style and forces one push.
                            view?.evaluateJavascript(fugituAndroidBridgeScript(), null)
                            flushPendingFocusAction()
                        }
                    }

                    settings.apply {
                        javaScriptEnabled = true
                        // Methods marked @JavascriptInterface become callable as
                        // window.AndroidFocusBridge; the name must match the script's check, or
                        // updateFocus calls are silently skipped.
                        addJavascriptInterface(AndroidFocusBridge(), "AndroidFocusBridge")
                        domStorageEnabled = true
                        databaseEnabled = true
                        cacheMode = WebSettings.LOAD_NO_CACHE
                        allowFileAccess = true
                        allowContentAccess = true
                        mediaPlaybackRequiresUserGesture = false
                        // Alinear el engine claro/oscuro con la paleta nocturna de la app.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            forceDark = WebSettings.FORCE_DARK_OFF
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            isAlgorithmicDarkeningAllowed = false
                        }
                    }

                    // Forzar que no quede ningún HTML/CSS viejo en caché.
                    clearCache(true)

                    // Reads the whole asset as UTF-8, and use closes the reader; if the asset
                    // cannot be opened, the exception leaves the factory.
                    val bundledHtml = context.assets.open("tiempo_alive_preview.html")
                        .bufferedReader(Charsets.UTF_8)
                        .use { it.readText() }
                    // A base URL gives the page an origin, so relative references and DOM storage
                    // resolve against it; the null argument leaves the history URL unset.
                    loadDataWithBaseURL(
                        BUNDLED_PREVIEW_BASE_URL,
                        bundledHtml,
                        "text/html",
                        "UTF-8",
                        null,
                    )
                }
            }
        )
    }

    /**
     * Inner so it can pass this@MainActivity to the service. runCatching drops payloads that do
     * not parse. Missing numbers become 0 and negatives are clamped to 0; blank strings become
     * null; a missing focusItems array becomes "[]". Example: {"freeTimeSeconds":-5,"focusTitle":"
     * "} yields 0 free seconds and a null focus title.
     */
    inner class AndroidFocusBridge {
        @JavascriptInterface
        fun updateFocus(payload: String) {
            runCatching {
                val json = JSONObject(payload)
                PriorityOverlayService.updateFreeTime(
                    context = this@MainActivity,
                    totalFreeSeconds = json.optLong("freeTimeSeconds", 0L).coerceAtLeast(0L),
                    nextPriorityTitle = json.optString("nextPriorityTitle").takeIf { it.isNotBlank() },
                    focusTitle = json.optString("focusTitle").takeIf { it.isNotBlank() },
                    focusElapsedSeconds = json.optInt("focusElapsedSeconds", 0).coerceAtLeast(0),
                    focusTargetSeconds = json.optInt("focusTargetSeconds", 0).coerceAtLeast(0),
                    focusStatus = json.optString("focusStatus", "IDLE"),
                    focusItemsJson = json.optJSONArray("focusItems")?.toString() ?: "[]",
                )
            }
        }
    }

    /**
     * The three action strings feed both the receiver filter and handleNotificationAction; intents
     * that use other strings are ignored.
     */
    companion object {
        private const val BUNDLED_PREVIEW_BASE_URL = "https://preview.example/"
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 100
        const val ACTION_PAUSE_FOCUS = "com.renriza.action.PAUSE_FOCUS"
        const val ACTION_RESUME_FOCUS = "com.renriza.action.RESUME_FOCUS"
        const val ACTION_RESET_FOCUS = "com.renriza.action.RESET_FOCUS"
    }
}
