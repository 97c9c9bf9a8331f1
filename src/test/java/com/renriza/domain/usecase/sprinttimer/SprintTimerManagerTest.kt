/*
 * Exercises SprintTimerManager over the session repository that DefaultRepositoryContainer builds
 * for the Robolectric application, checking both the in-memory state flow and the stored session
 * rows. Each test starts from emptied tables and ends with reset so no countdown outlives it. The
 * suspend calls start and complete run through runBlocking. Stored status is checked by polling in
 * awaitStatus, not right after each call.
 */
package com.renriza.domain.usecase.sprinttimer

import com.renriza.data.DefaultRepositoryContainer
import com.renriza.data.local.RenriZaDatabase
import com.renriza.domain.model.SprintSessionStatus
import com.renriza.domain.model.SprintSessionStatus.CANCELLED
import com.renriza.domain.model.SprintSessionStatus.COMPLETED
import com.renriza.domain.model.SprintSessionStatus.PAUSED
import com.renriza.domain.model.SprintSessionStatus.RUNNING
import com.renriza.domain.model.SprintTimerStatus
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The manager over the app's Room-backed session repository. */
@RunWith(RobolectricTestRunner::class)
class SprintTimerManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = DefaultRepositoryContainer(app).sprintSessionRepository
    private val timer = SprintTimerManager(repo)
    /**
     * A getter, so each use reads the current state value rather than a snapshot taken at
     * construction.
     */
    private val st get() = timer.state.value

    @Before
    fun clearDatabase() = thread { RenriZaDatabase.getInstance(app).clearAllTables() }.join()

    @After
    fun stopTicker() = timer.reset()

    private fun start(title: String, priority: Long, minutes: Int = 15) = runBlocking { timer.start(title, priority, minutes) }
    /**
     * A null id or a missing row fails here with a NullPointerException instead of a later, less
     * clear assertion.
     */
    private fun session(id: Long?) = runBlocking { repo.getById(id!!) }!!
    /**
     * Counts rows from the first list emitted by observeAll.
     */
    private fun sessionCount() = runBlocking { repo.observeAll().first().size }
    /** Waits until the stored session has [status], then checks that no late write changes it. */
    private fun awaitStatus(id: Long?, status: SprintSessionStatus) {
        // Polls every 10 ms for up to 5 seconds, then sleeps 150 ms and reads again, so a write
        // landing after the first match would still fail the test.
        val end = System.currentTimeMillis() + 5000
        while (session(id).status != status) {
            assertTrue("session $id never became $status", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        Thread.sleep(150)
        assertEquals(status, session(id).status)
    }

    @Test
    fun startStoresARunningSessionAndAnotherStartOfThatPriorityIsIgnored() {
        // A blank title and 0 minutes yield the default title "Focus sprint" and a one-minute
        // sprint: 60 seconds in state, 1 planned minute stored.
        start(" ", 1, minutes = 0)
        val id = st.sessionId
        assertEquals(Triple("Focus sprint", 60, SprintTimerStatus.RUNNING), Triple(st.title, st.totalSeconds, st.status))
        assertEquals(Triple("Focus sprint", 1, RUNNING), session(id).let { Triple(it.title, it.plannedDurationMinutes, it.status) })
        // Priority 1 is already running, so this start keeps the same session and the table still
        // holds one row.
        start("Again", 1)
        assertEquals(id to 1, st.sessionId to sessionCount())
    }

    @Test
    fun pauseAndResumeAreStoredAndStartingThePausedPriorityResumesIt() {
        start("A", 1)
        val id = st.sessionId
        timer.pause()
        assertEquals(SprintTimerStatus.PAUSED, st.status)
        // Pausing parks the remaining seconds under priority key 1.
        assertEquals(mapOf(1L to st.remainingSeconds), st.pausedRemainingSeconds)
        awaitStatus(id, PAUSED)
        assertEquals(0, session(id).completedDurationMinutes)
        timer.resume()
        assertEquals(SprintTimerStatus.RUNNING to emptyMap<Long, Int>(), st.status to st.pausedRemainingSeconds)
        awaitStatus(id, RUNNING)
        timer.pause()
        // Starting a paused priority resumes its session instead of inserting a new row.
        start("A", 1)
        assertEquals(Triple(id, SprintTimerStatus.RUNNING, 1), Triple(st.sessionId, st.status, sessionCount()))
        awaitStatus(id, RUNNING)
    }

    @Test
    fun switchingParksTheRunningSprintWhichItsNextStartResumes() {
        start("A", 1)
        val a = st.sessionId
        // Starting priority 2 while 1 runs parks 1 and opens a second session.
        start("B", 2)
        val b = st.sessionId
        assertNotEquals(a, b)
        awaitStatus(a, PAUSED)
        val parked = st.pausedRemainingSeconds.getValue(1L)
        // Raising parked priority 1 from 15 to 30 minutes adds the 15-minute difference, 900
        // seconds, to its parked remainder.
        timer.updateCurrentDuration(1, 30)
        assertEquals(mapOf(1L to parked + 15 * 60), st.pausedRemainingSeconds)
        start("A", 1)
        // Resuming A takes the new 30-minute total and leaves only B parked.
        assertEquals(Triple(a, 30 * 60, setOf(2L)), Triple(st.sessionId, st.totalSeconds, st.pausedRemainingSeconds.keys))
        awaitStatus(a, RUNNING)
        awaitStatus(b, PAUSED)
        assertEquals(2, sessionCount())
    }

    @Test
    fun completeStoresTheSessionCompletedWithAtLeastOneMinuteWhichAResetKeeps() {
        // With nothing started, complete returns null.
        assertNull(runBlocking { timer.complete() })
        start("A", 1)
        val id = st.sessionId
        timer.pause()
        // The sprint ran for almost no time, yet the result is CompletedSprint(1, 1), matching the
        // at-least-one-minute rule in the test name.
        assertEquals(SprintTimerManager.CompletedSprint(1, 1), runBlocking { timer.complete() })
        assertEquals(SprintTimerStatus.COMPLETED to 0, st.status to st.remainingSeconds)
        assertEquals(emptyMap<Long, Int>(), st.pausedRemainingSeconds)
        // After completion there is no countdown left to reset, so 0 is reported.
        assertEquals(0, timer.resetCurrentCountdown())
        timer.reset()
        awaitStatus(id, COMPLETED)
        assertEquals(1, session(id).completedDurationMinutes)
        assertNotNull(session(id).endedAtEpochMillis)
        // A completed session is not resumed: starting the same priority opens a new session and
        // leaves the old row COMPLETED.
        start("A", 1)
        assertNotEquals(id, st.sessionId)
        assertEquals(COMPLETED, session(id).status)
    }

    @Test
    fun resetCancelsTheSessionAndKeepsOtherParkedSprints() {
        // Resetting with nothing started reports 0.
        assertEquals(0, timer.resetCurrentCountdown())
        start("A", 1)
        start("B", 2)
        val b = st.sessionId
        timer.pause()
        // Reset cancels only the current sprint B; A stays parked and the status returns to IDLE.
        timer.reset()
        assertEquals(SprintTimerStatus.IDLE to setOf(1L), st.status to st.pausedRemainingSeconds.keys)
        awaitStatus(b, CANCELLED)
        assertNotNull(session(b).endedAtEpochMillis)
    }
}
