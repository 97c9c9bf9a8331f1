/*
 * Runs one visible focus-sprint countdown at a time and publishes it through a StateFlow, while
 * sprints of other priorities wait in a concurrent map whose remaining seconds are copied into
 * each new state as pausedRemainingSeconds. Public calls change the in-memory state first, then
 * record the session row through the repository; row updates take a mutex, so they apply in call
 * order. A ticker coroutine recomputes remaining time from the monotonic clock against the
 * snapshot runTicker took, and finishes the session when it reaches zero while running. Only start
 * and complete suspend: start awaits the session insert, and the other controls queue their writes
 * and return.
 */
package com.renriza.domain.usecase.sprinttimer

import com.renriza.domain.model.SprintSession
import com.renriza.domain.model.SprintSessionStatus
import com.renriza.domain.model.SprintTimerState
import com.renriza.domain.model.SprintTimerStatus
import com.renriza.domain.repository.SprintSessionRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SprintTimerManager(
    private val repository: SprintSessionRepository
) {
    /**
     * SupervisorJob keeps one failed write or ticker from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Session writes read the row and write it back, so they run one at a time, in the order they
     * were asked for: a late PAUSED write must not undo a later RUNNING, COMPLETED or CANCELLED one.
     */
    private val sessionWrites = Mutex()
    /**
     * Every change replaces the whole state value, which is what lets syncRunningState detect a
     * concurrent change with compareAndSet.
     */
    private val _state = MutableStateFlow(SprintTimerState())
    val state: StateFlow<SprintTimerState> = _state.asStateFlow()

    // Sprints put aside when switching to another priority, keyed by priority local id.
    // Concurrent, since the ticker reads it while the caller's thread parks and resumes sprints.
    private val pausedSprints = ConcurrentHashMap<Long, SprintTimerState>()

    /**
     * The ticker snapshot, set only by runTicker: remaining time is runningStartedRemainingSeconds
     * minus the whole seconds elapsed since runningStartedAtNanos.
     */
    private var tickerJob: Job? = null
    private var runningStartedAtNanos = 0L
    private var runningStartedRemainingSeconds = 0

    /**
     * A running sprint of the same priority is left alone, and a paused one resumes. Any other
     * call parks the running sprint, then revives this priority's parked sprint or begins a new
     * one. The new countdown is shown and ticking before the insert returns, so sessionId stays
     * null until attachCreatedSession.
     */
    suspend fun start(
        title: String,
        priorityLocalId: Long,
        durationMinutes: Int = DEFAULT_DURATION_MINUTES
    ) {
        val current = _state.value
        if (current.priorityLocalId == priorityLocalId) {
            when (current.status) {
                SprintTimerStatus.RUNNING -> return
                SprintTimerStatus.PAUSED -> {
                    resume()
                    return
                }
                else -> Unit
            }
        }

        pauseCurrentForSwitch()

        // Removed before the state is built, so this priority no longer appears among the paused
        // remaining times.
        val pausedSprint = pausedSprints.remove(priorityLocalId)
        if (pausedSprint != null) {
            // The revived sprint keeps its remaining seconds and session id; the row goes back to
            // RUNNING before ticking restarts.
            _state.value = pausedSprint.copy(
                status = SprintTimerStatus.RUNNING,
                pausedRemainingSeconds = pausedRemainingSeconds()
            )
            markSessionRunning(pausedSprint.sessionId)
            runTicker()
            return
        }

        // Zero or negative durations become one minute, for example 0 gives 60 seconds.
        val safeMinutes = durationMinutes.coerceAtLeast(1)
        val startedAt = System.currentTimeMillis()

        _state.value = SprintTimerState(
            priorityLocalId = priorityLocalId,
            title = title.ifBlank { "Focus sprint" },
            totalSeconds = safeMinutes * 60,
            remainingSeconds = safeMinutes * 60,
            status = SprintTimerStatus.RUNNING,
            pausedRemainingSeconds = pausedRemainingSeconds()
        )
        runTicker()

        // While this insert runs, the caller may pause, switch or reset, so the returned id is
        // matched by priority rather than assumed to belong to the visible state.
        val sessionId = repository.create(
            SprintSession(
                title = title.ifBlank { "Focus sprint" },
                startedAtEpochMillis = startedAt,
                plannedDurationMinutes = safeMinutes,
                completedDurationMinutes = 0,
                status = SprintSessionStatus.RUNNING
            )
        )
        attachCreatedSession(priorityLocalId, sessionId)
    }

    /**
     * Syncs before cancelling the ticker so the parked remaining time includes the seconds since
     * the last tick.
     */
    fun pause() {
        if (_state.value.status != SprintTimerStatus.RUNNING) return
        syncRunningState()
        tickerJob?.cancel()
        val pausedState = _state.value.copy(status = SprintTimerStatus.PAUSED)
        pausedState.priorityLocalId?.let { pausedSprints[it] = pausedState }
        _state.value = pausedState.copy(pausedRemainingSeconds = pausedRemainingSeconds())
        // With no session id yet this writes nothing; attachCreatedSession writes the paused row
        // once the insert returns.
        markSessionPaused(pausedState.sessionId, pausedState)
    }

    /**
     * The parked entry is dropped so its time leaves the paused map, and runTicker restarts from
     * the frozen remaining seconds.
     */
    fun resume() {
        if (_state.value.status != SprintTimerStatus.PAUSED) return
        val priorityLocalId = _state.value.priorityLocalId
        if (priorityLocalId != null) {
            pausedSprints.remove(priorityLocalId)
        }
        _state.update {
            it.copy(
                status = SprintTimerStatus.RUNNING,
                pausedRemainingSeconds = pausedRemainingSeconds()
            )
        }
        // Launched undispatched, so the RUNNING write queues on the lock before any write the
        // ticker or a later call issues.
        markSessionRunningAsync(_state.value.sessionId)
        runTicker()
    }

    suspend fun complete(): CompletedSprint? {
        // Before the session insert has returned an id there is nothing to complete, so the
        // ticker keeps running.
        if (_state.value.sessionId == null) return null
        // Stops further ticks, so the remaining time used for the minutes stays fixed and the
        // ticker does not reach zero and finish on its own.
        tickerJob?.cancel()
        return finishCurrentSession()
    }

    /**
     * Credits whole elapsed minutes, clamped to between one and the planned minutes: total 900
     * with 610 remaining gives 290 / 60 = 4, and 890 remaining gives 0, raised to 1. A missing id
     * or row returns null and leaves the state unchanged.
     */
    private suspend fun finishCurrentSession(): CompletedSprint? = sessionWrites.withLock {
        val current = _state.value
        val sessionId = current.sessionId ?: return null
        val active = repository.getById(sessionId) ?: return null
        val completedMinutes = ((current.totalSeconds - current.remainingSeconds) / 60)
            .coerceAtLeast(1)
            .coerceAtMost(active.plannedDurationMinutes)

        repository.update(
            active.copy(
                endedAtEpochMillis = System.currentTimeMillis(),
                completedDurationMinutes = completedMinutes,
                status = SprintSessionStatus.COMPLETED
            )
        )
        // A sprint completed while paused leaves the parked list, so the next start of its
        // priority opens a new session instead of reopening this one.
        current.priorityLocalId?.let { pausedSprints.remove(it) }
        _state.value = current.copy(
            remainingSeconds = 0,
            status = SprintTimerStatus.COMPLETED,
            pausedRemainingSeconds = pausedRemainingSeconds()
        )
        return CompletedSprint(
            priorityLocalId = current.priorityLocalId,
            completedMinutes = completedMinutes
        )
    }

    /**
     * Stops the countdown, drops this priority's parked copy and returns to a blank idle state;
     * other parked sprints stay in the map.
     */
    fun reset() {
        tickerJob?.cancel()
        _state.value.priorityLocalId?.let { pausedSprints.remove(it) }
        // A completed session keeps its completion.
        if (_state.value.status != SprintTimerStatus.COMPLETED) cancelCurrentSession()
        _state.value = SprintTimerState(pausedRemainingSeconds = pausedRemainingSeconds())
    }

    /**
     * Returns the seconds of progress thrown away: total 900 with 600 remaining returns 300 and
     * restores 900. A completed sprint has its remaining time restored, keeps COMPLETED and
     * returns 0.
     */
    fun resetCurrentCountdown(): Int {
        if (_state.value.status == SprintTimerStatus.RUNNING) {
            syncRunningState()
        }

        val current = _state.value
        if (current.status == SprintTimerStatus.IDLE || current.totalSeconds <= 0) {
            return 0
        }

        // A completed sprint is already stored and credited, so resetting it loses nothing.
        val lostSeconds = if (current.status == SprintTimerStatus.COMPLETED) {
            0
        } else {
            (current.totalSeconds - current.remainingSeconds).coerceAtLeast(0)
        }
        val resetState = current.copy(remainingSeconds = current.totalSeconds)
        _state.value = resetState.copy(pausedRemainingSeconds = pausedRemainingSeconds())

        // A running sprint restarts its snapshot from the full total; a paused one replaces its
        // parked copy and rewrites the row with zero elapsed minutes.
        when (resetState.status) {
            SprintTimerStatus.RUNNING -> {
                runTicker()
            }
            SprintTimerStatus.PAUSED -> {
                resetState.priorityLocalId?.let { pausedSprints[it] = resetState }
                markSessionPaused(resetState.sessionId, resetState)
            }
            else -> Unit
        }
        return lostSeconds
    }

    /**
     * Changes the planned length while keeping elapsed time: a 15-minute sprint with 400 seconds
     * elapsed set to 10 minutes becomes 600 total with 200 remaining, and set to 5 minutes becomes
     * 0 remaining. Priorities that are neither visible nor parked are ignored.
     */
    fun updateCurrentDuration(priorityLocalId: Long, durationMinutes: Int) {
        val current = _state.value
        val pausedSprint = pausedSprints[priorityLocalId]
        if (current.priorityLocalId != priorityLocalId && pausedSprint == null) return
        val newTotalSeconds = durationMinutes.coerceAtLeast(1) * 60

        // When the visible sprint belongs to another priority or is idle, only the parked copy can
        // change.
        if (current.priorityLocalId != priorityLocalId || current.status == SprintTimerStatus.IDLE) {
            if (pausedSprint != null) {
                val elapsed = (pausedSprint.totalSeconds - pausedSprint.remainingSeconds).coerceAtLeast(0)
                val updatedPausedSprint = pausedSprint.copy(
                    totalSeconds = newTotalSeconds,
                    remainingSeconds = (newTotalSeconds - elapsed).coerceAtLeast(0)
                )
                pausedSprints[priorityLocalId] = updatedPausedSprint
                _state.update { it.copy(pausedRemainingSeconds = pausedRemainingSeconds()) }
                markSessionPaused(updatedPausedSprint.sessionId, updatedPausedSprint)
            }
            return
        }

        if (current.status == SprintTimerStatus.RUNNING) {
            syncRunningState()
        }
        val synced = _state.value
        val elapsed = (synced.totalSeconds - synced.remainingSeconds).coerceAtLeast(0)
        val updated = synced.copy(
            totalSeconds = newTotalSeconds,
            remainingSeconds = (newTotalSeconds - elapsed).coerceAtLeast(0)
        )
        _state.value = updated.copy(pausedRemainingSeconds = pausedRemainingSeconds())
        when (updated.status) {
            // If the new length leaves 0 seconds, the ticker's loop exits at once and the sprint
            // finishes.
            SprintTimerStatus.RUNNING -> runTicker()
            SprintTimerStatus.PAUSED -> {
                pausedSprints[priorityLocalId] = updated
                markSessionPaused(updated.sessionId, updated)
            }
            else -> Unit
        }
    }

    /**
     * Each start cancels the previous ticker and takes a new clock snapshot. Ticking every 250 ms
     * makes the shown second change within a quarter second of the real one.
     */
    private fun runTicker() {
        tickerJob?.cancel()
        runningStartedAtNanos = System.nanoTime()
        runningStartedRemainingSeconds = _state.value.remainingSeconds
        tickerJob = scope.launch {
            while (_state.value.status == SprintTimerStatus.RUNNING && _state.value.remainingSeconds > 0) {
                delay(TICK_MILLIS)
                syncRunningState()
            }
            // A loop ended by a pause, switch or reset does nothing here; only reaching zero while
            // still running finishes the session.
            if (_state.value.status == SprintTimerStatus.RUNNING && _state.value.remainingSeconds == 0) {
                finishCurrentSession()
            }
        }
    }

    /**
     * Parks the running sprint just as pause does; in any other status it only cancels a leftover
     * ticker.
     */
    private suspend fun pauseCurrentForSwitch() {
        if (_state.value.status == SprintTimerStatus.RUNNING) {
            syncRunningState()
            tickerJob?.cancel()
            val pausedState = _state.value.copy(status = SprintTimerStatus.PAUSED)
            pausedState.priorityLocalId?.let { pausedSprints[it] = pausedState }
            _state.value = pausedState.copy(pausedRemainingSeconds = pausedRemainingSeconds())
            markSessionPaused(pausedState.sessionId, pausedState)
        } else {
            tickerJob?.cancel()
        }
    }

    // Derives the remaining time from the monotonic clock since the ticker started.
    private fun syncRunningState() {
        val current = _state.value
        if (current.status != SprintTimerStatus.RUNNING) return

        val elapsedSeconds = ((System.nanoTime() - runningStartedAtNanos) / ONE_SECOND_NANOS)
            .toInt()
            .coerceAtLeast(0)
        // Example: snapshot 900 with 3.9 seconds elapsed gives 3 whole seconds, so 897.
        val remainingSeconds = (runningStartedRemainingSeconds - elapsedSeconds).coerceAtLeast(0)
        // Written only if the state is still the one read, so a tick racing a pause or switch on
        // another thread cannot put its stale running copy back.
        if (remainingSeconds != current.remainingSeconds) {
            _state.compareAndSet(current, current.copy(
                remainingSeconds = remainingSeconds,
                pausedRemainingSeconds = pausedRemainingSeconds()
            ))
        }
    }

    /**
     * Builds a fresh map from priority to remaining seconds, so each published state holds its own
     * copy.
     */
    private fun pausedRemainingSeconds(): Map<Long, Int> {
        return pausedSprints.mapValues { (_, pausedState) -> pausedState.remainingSeconds }
    }

    /**
     * The sprint that asked for this id may still be visible, running or paused, or may have been
     * parked by a switch. A paused sprint also gets its progress written, since its earlier PAUSED
     * write had no id. If neither case matches, the id is not kept.
     */
    private fun attachCreatedSession(priorityLocalId: Long, sessionId: Long) {
        val current = _state.value
        if (current.priorityLocalId == priorityLocalId && current.sessionId == null) {
            val updated = current.copy(sessionId = sessionId)
            _state.value = updated.copy(pausedRemainingSeconds = pausedRemainingSeconds())
            if (updated.status == SprintTimerStatus.PAUSED) {
                pausedSprints[priorityLocalId] = updated
                markSessionPaused(sessionId, updated)
            }
            return
        }

        val pausedSprint = pausedSprints[priorityLocalId]
        if (pausedSprint != null && pausedSprint.sessionId == null) {
            val updatedPausedSprint = pausedSprint.copy(sessionId = sessionId)
            pausedSprints[priorityLocalId] = updatedPausedSprint
            _state.update { it.copy(pausedRemainingSeconds = pausedRemainingSeconds()) }
            markSessionPaused(sessionId, updatedPausedSprint)
        }
    }

    /**
     * Rewrites only the status, so completed minutes keep the value of the last paused write. A
     * null id or missing row writes nothing.
     */
    private suspend fun markSessionRunning(sessionId: Long?): Unit = sessionWrites.withLock {
        val validSessionId = sessionId ?: return
        val active = repository.getById(validSessionId) ?: return
        repository.update(active.copy(status = SprintSessionStatus.RUNNING))
    }

    private fun markSessionRunningAsync(sessionId: Long?) {
        sessionId?.let { scope.launch(start = CoroutineStart.UNDISPATCHED) { markSessionRunning(it) } }
    }

    /**
     * Uses the state passed in, not the later one. Credits whole minutes between zero and planned:
     * total 900 with 750 remaining gives 2.
     */
    private fun markSessionPaused(sessionId: Long?, pausedState: SprintTimerState) {
        sessionId?.let {
            launchWrite {
                val active = repository.getById(it) ?: return@launchWrite
                val completedMinutes = ((pausedState.totalSeconds - pausedState.remainingSeconds) / 60)
                    .coerceAtLeast(0)
                    .coerceAtMost(active.plannedDurationMinutes)
                repository.update(
                    active.copy(
                        completedDurationMinutes = completedMinutes,
                        status = SprintSessionStatus.PAUSED
                    )
                )
            }
        }
    }

    // Started undispatched, so the write queues on the lock before the caller goes on.
    private fun launchWrite(write: suspend () -> Unit) =
        scope.launch(start = CoroutineStart.UNDISPATCHED) { sessionWrites.withLock { write() } }

    /**
     * Marks the row CANCELLED with an end time and leaves its completed minutes as last written.
     */
    private fun cancelCurrentSession() {
        val sessionId = _state.value.sessionId ?: return
        launchWrite {
            val active = repository.getById(sessionId) ?: return@launchWrite
            repository.update(
                active.copy(
                    endedAtEpochMillis = System.currentTimeMillis(),
                    status = SprintSessionStatus.CANCELLED
                )
            )
        }
    }

    /**
     * Returned only by complete; a finish reached by the ticker discards it.
     */
    data class CompletedSprint(
        val priorityLocalId: Long?,
        val completedMinutes: Int
    )

    companion object {
        /**
         * Used by start when no duration is given.
         */
        const val DEFAULT_DURATION_MINUTES = 15
        private const val TICK_MILLIS = 250L
        private const val ONE_SECOND_NANOS = 1_000_000_000L
    }
}
