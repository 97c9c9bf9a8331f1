/*
 * Drives DailyPrioritiesViewModel as its Factory builds it from use cases over real Room
 * repositories, sharing one SprintTimerManager so tests can also act on the timer directly. setUp
 * empties the tables, creates the ViewModel in a ViewModelStore and waits for its three starting
 * rows. State is read through the s and timerUi getters, while asynchronous work is advanced by
 * idling Robolectric's main looper in idleUntil. tearDown resets the timer before clearing the
 * store.
 */
package com.renriza.presentation.dailypriorities

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.renriza.data.DefaultRepositoryContainer
import com.renriza.data.local.RenriZaDatabase
import com.renriza.domain.model.DailyPriority
import com.renriza.domain.model.PriorityTemplate
import com.renriza.domain.model.PriorityTemplateItem
import com.renriza.domain.model.SprintSessionStatus
import com.renriza.domain.model.SprintTimerStatus
import com.renriza.domain.usecase.dailypriority.CopyYesterdayPrioritiesUseCase
import com.renriza.domain.usecase.dailypriority.ObserveDailyPrioritiesUseCase
import com.renriza.domain.usecase.dailypriority.ObservePriorityTemplatesUseCase
import com.renriza.domain.usecase.dailypriority.SaveDailyPrioritiesUseCase
import com.renriza.domain.usecase.dailypriority.SavePriorityTemplateUseCase
import com.renriza.domain.usecase.sprinttimer.SprintTimerManager
import java.time.LocalDate
import java.time.LocalTime
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the ViewModel as MainActivity's factory builds it, down to the Room database. */
@RunWith(RobolectricTestRunner::class)
class DailyPrioritiesViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val container = DefaultRepositoryContainer(app)
    /**
     * Today's epoch day, fixed at construction; it is the key for rows read and written directly
     * in the repository.
     */
    private val today = LocalDate.now().toEpochDay()
    private val store = ViewModelStore()
    private lateinit var timer: SprintTimerManager
    /**
     * lateinit because the ViewModel is built in setUp only after the tables are cleared.
     */
    private lateinit var vm: DailyPrioritiesViewModel
    private val s get() = vm.uiState.value
    private val timerUi get() = s.sprintTimerState

    @Before
    fun setUp() {
        // Room refuses clearAllTables on the main thread, so a joined worker thread runs it.
        thread { RenriZaDatabase.getInstance(app).clearAllTables() }.join()
        val repo = container.dailyPriorityRepository
        val save = SaveDailyPrioritiesUseCase(repo)
        val templates = container.priorityTemplateRepository
        timer = SprintTimerManager(container.sprintSessionRepository)
        // Obtained through the store so that store.clear() in tearDown clears this ViewModel.
        vm = ViewModelProvider(
            store,
            DailyPrioritiesViewModel.Factory(
                ObserveDailyPrioritiesUseCase(repo), ObservePriorityTemplatesUseCase(templates), save,
                SavePriorityTemplateUseCase(templates), CopyYesterdayPrioritiesUseCase(repo, save), timer,
            ),
        )[DailyPrioritiesViewModel::class.java]
        // A fresh list always begins with three rows, so setup waits for them before any test
        // edits.
        await { s.priorities.size == 3 }
    }

    @After
    fun tearDown() {
        timer.reset()
        store.clear()
    }

    /** Idles the main looper until [cond] holds or [ms] pass; returns whether it held. */
    private fun idleUntil(ms: Long = 5000, cond: () -> Boolean): Boolean {
        // Each pass idles the main looper so posted main-thread work runs, then checks the
        // condition; the deadline is tested only after a check, so the condition is always checked
        // at least once.
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    private fun await(cond: () -> Boolean) {
        // The failure text carries the stored rows, the current rows and the message to show what
        // state was reached.
        if (!idleUntil(cond = cond)) fail("timed out: ${stored()} ${s.priorities} ${s.message}")
    }
    private fun id(i: Int) = s.priorities[i].localId
    private fun titles() = s.priorities.map { it.title }
    private fun stored() = runBlocking { container.dailyPriorityRepository.getByDate(today) }
    private fun session(id: Long?) = runBlocking { container.sprintSessionRepository.getById(id!!) }!!
    /**
     * Adds a row whenever the index passes the current list end, then titles it; rows past the
     * given titles are left as they are.
     */
    private fun titled(vararg titles: String) = titles.forEachIndexed { i, t ->
        if (i >= s.priorities.size) vm.addPriority()
        vm.updateTitle(id(i), t)
    }
    private fun put(day: Long, vararg titles: String) = runBlocking {
        // Writes a day's rows straight to the repository, bypassing the ViewModel; each row is 20
        // minutes estimated, 20 done and completed.
        container.dailyPriorityRepository.replaceByDate(day, titles.mapIndexed { i, t ->
            DailyPriority(title = t, priorityDateEpochDay = day, sortOrder = i, estimatedDurationMinutes = 20,
                completedFocusMinutes = 20, isCompleted = true, createdAtEpochMillis = 1, updatedAtEpochMillis = 1)
        })
    }
    private fun setSleep(sleep: LocalTime, wake: LocalTime) {
        vm.updateSleepAt(sleep.hour, sleep.minute)
        vm.updateWakeAt(wake.hour, wake.minute)
    }
    /** A one-minute sleep that began an hour ago: about 23 h until the next one. */
    private fun awake() = LocalTime.now().minusHours(1).let { setSleep(it, it.plusMinutes(1)) }
    /**
     * Allows a difference of 3, since free seconds follow the wall clock and a few seconds may
     * pass between reads.
     */
    private fun assertNear(expected: Long, actual: Long) = assertEquals(expected.toDouble(), actual.toDouble(), 3.0)
    private fun startSprint(localId: Long) {
        vm.startSprintTimer(localId)
        // The sprint counts as started only once the UI timer names this row and carries a session
        // id.
        await { timerUi.priorityLocalId == localId && timerUi.sessionId != null }
    }

    @Test
    fun addsRowsUpToSevenThenRefusesWithAMessage() {
        repeat(4) { vm.addPriority() }
        // Three starting rows plus four added make seven distinct ids, the limit.
        assertEquals(7, s.priorities.map { it.localId }.toSet().size)
        assertFalse(s.canAddPriority)
        vm.addPriority()
        assertEquals(7, s.priorities.size)
        assertEquals("Maximum 7 priorities", s.message)
    }

    @Test
    fun editsTitleNotesDoneMinutesDoneFlagAndNotesToggleOfOneRowOnly() {
        val before = s.priorities
        val id = id(1)
        vm.updateTitle(id, "Write")
        vm.updateNotes(id, "draft")
        // Non-digits are dropped, so "1x2" becomes 12 minutes.
        vm.updateCompletedFocusMinutes(id, "1x2")
        vm.toggleCompleted(id, true)
        vm.toggleNotes(id)
        val edited = before[1].copy(title = "Write", notes = "draft", completedFocusMinutes = 12, isCompleted = true, areNotesExpanded = true)
        assertEquals(listOf(before[0], edited, before[2]), s.priorities)
        // 5000 is capped at 999 done minutes.
        vm.updateCompletedFocusMinutes(id, "5000")
        vm.toggleNotes(id)
        assertEquals(edited.copy(completedFocusMinutes = 999, areNotesExpanded = false), s.priorities[1])
    }

    @Test
    fun estimateIsRaisedTo15WithAWarningAndCappedAt999() {
        vm.updateEstimatedMinutes(id(0), "5")
        assertEquals(15 to "no way less than 15mins", s.priorities[0].estimatedDurationMinutes to s.message)
        vm.updateEstimatedMinutes(id(0), "12345")
        // 12345 is capped at 999, and the earlier warning is cleared.
        assertEquals(999 to null, s.priorities[0].estimatedDurationMinutes to s.message)
    }

    @Test
    fun timeDialogEditsDoneOrEstimatedMinutesOnConfirmOnly() {
        val id = id(0)
        vm.updateCompletedFocusMinutes(id, "75")
        vm.openCompletedFocusEditor(id)
        // 75 done minutes open the editor as hours "1" and minutes "15".
        assertEquals(TimeEditDialogState(id, TimeEditTarget.Completed, "1", "15"), s.timeEditDialog)
        vm.updateTimeEditorHours("2h")
        vm.updateTimeEditorMinutes("07m")
        // "2h" and "07m" are read as 2 hours 7 minutes, saved as 127.
        vm.confirmTimeEditor()
        assertNull(s.timeEditDialog)
        assertEquals(127, s.priorities[0].completedFocusMinutes)

        vm.openEstimatedTimeEditor(id)
        // The default 15-minute estimate opens as "0" hours "15" minutes.
        assertEquals(TimeEditDialogState(id, TimeEditTarget.Estimated, "0", "15"), s.timeEditDialog)
        vm.updateTimeEditorMinutes("5")
        vm.confirmTimeEditor()
        assertEquals(15 to "no way less than 15mins", s.priorities[0].estimatedDurationMinutes to s.message)
        vm.openEstimatedTimeEditor(id)
        vm.updateTimeEditorHours("16")
        vm.updateTimeEditorMinutes("50")
        // 16 h 50 m is 1010 minutes, capped at 999.
        vm.confirmTimeEditor()
        assertEquals(999, s.priorities[0].estimatedDurationMinutes)
        vm.openEstimatedTimeEditor(id)
        vm.updateTimeEditorHours("1")
        // Dismissing discards the edited hours, so the estimate stays 999.
        vm.dismissTimeEditor()
        assertNull(s.timeEditDialog)
        assertEquals(999, s.priorities[0].estimatedDurationMinutes)
    }

    @Test
    fun removeKeepsAtLeastThreeRowsAndMoveReorders() {
        titled("A", "B", "C", "D")
        vm.removePriority(id(0))
        // Removing B would leave two rows, so a blank row is added to keep three.
        vm.removePriority(id(0))
        assertEquals(listOf("C", "D", ""), titles())
        vm.movePriority(0, 2)
        // Moving C from 0 to 2 gives D, "", C; moving to index 9 is out of range and changes
        // nothing.
        vm.movePriority(0, 9)
        assertEquals(listOf("D", "", "C"), titles())
    }

    @Test
    fun saveStoresTitledRowsInListOrderAndReloadsThem() {
        titled("P0", "P1", "", "P3", "P4", "P5", "P6")
        // P6 moves to the top; the blank third row is not saved, and the six stored rows get
        // sortOrder 0 to 5 in list order.
        vm.movePriority(6, 0)
        vm.save()
        await { s.message == "Saved" }
        assertEquals(listOf("P6", "P0", "P1", "P3", "P4", "P5"), stored().map { it.title })
        assertEquals((0..5).toList(), stored().map { it.sortOrder })
        // After the reload, each row's local id is its stored id.
        await { s.priorities.map { it.localId } == stored().map { it.id } }
    }

    @Test
    fun reloadsTodayFromTheDatabaseOnlyWhileNothingIsEditedLocally() {
        put(today, "X", "Y")
        // Two stored rows load, padded with one blank row to three.
        await { titles() == listOf("X", "Y", "") }
        vm.updateTitle(id(2), "Z")
        put(today, "W")
        // Once a row is edited locally, a newer database write is not applied within 300 ms.
        assertFalse(idleUntil(300) { titles()[0] == "W" })
        assertEquals(listOf("X", "Y", "Z"), titles())
    }

    @Test
    fun copyYesterdayCopiesItsRowsUndoneOrSaysThereAreNone() {
        vm.copyYesterday()
        await { s.message == "No priorities found for yesterday" }
        put(today - 1, "Y1", "Y2")
        vm.copyYesterday()
        await { s.message == "Copied 2 from yesterday" }
        assertEquals(listOf(Triple("Y1", 0, false), Triple("Y2", 0, false)),
            stored().map { Triple(it.title, it.completedFocusMinutes, it.isCompleted) })
        await { titles() == listOf("Y1", "Y2", "") }
    }

    @Test
    fun confirmSaveTemplateSavesTheListAndOneTemplatePerName() {
        titled("A", "B")
        vm.requestSave()
        assertTrue(s.isTemplateDialogOpen)
        // The dialog suggests the name "Template " followed by today's date.
        assertEquals("Template ${LocalDate.now()}", s.templateName)
        vm.confirmSaveTemplate()
        await { s.message == "Template saved" && s.templates.isNotEmpty() }
        assertFalse(s.isTemplateDialogOpen)
        assertEquals(listOf("A", "B"), stored().map { it.title })
        titled("C")
        vm.requestSave()
        vm.confirmSaveTemplate()
        // titled("C") retitles row 0, and saving under the same name replaces the template rather
        // than adding one.
        await { s.templates.singleOrNull()?.items?.map { it.title } == listOf("C", "B") }
        assertEquals("Template ${LocalDate.now()}", s.templates.single().name)
    }

    @Test
    fun applyTemplateFillsTheListFromItsItemsInOrder() {
        runBlocking {
            // Items are given out of sortOrder; applying sorts them, raises the 5-minute estimate
            // to 15, shows null notes as "" and pads a blank third row.
            container.priorityTemplateRepository.save(PriorityTemplate(name = "T", createdAtEpochMillis = 1, updatedAtEpochMillis = 1,
                items = listOf(PriorityTemplateItem("second", null, 1, 40), PriorityTemplateItem("first", "n", 0, 5))))
        }
        await { s.templates.size == 1 }
        vm.toggleTemplatePicker()
        assertTrue(s.isTemplatePickerExpanded)
        vm.applyTemplate(s.templates.single().id)
        assertFalse(s.isTemplatePickerExpanded)
        assertEquals("Template applied", s.message)
        assertEquals(listOf(Triple("first", "n", 15), Triple("second", "", 40), Triple("", "", 15)),
            s.priorities.map { Triple(it.title, it.notes, it.estimatedDurationMinutes) })
    }

    @Test
    fun sleepLengthCrossesMidnightAndWarnsOutsideSevenToNineHours() {
        setSleep(LocalTime.of(23, 0), LocalTime.of(7, 0))
        // 23:00 to 07:00 crosses midnight: 60 + 420 = 480 minutes, inside 7 to 9 hours, so no
        // warning.
        assertEquals(480L to null, s.sleepDurationMinutes to s.sleepWarning)
        setSleep(LocalTime.of(23, 0), LocalTime.of(5, 30))
        assertEquals(390L to "Sleep is under 7h. 7-9h is recommended.", s.sleepDurationMinutes to s.sleepWarning)
        setSleep(LocalTime.of(22, 0), LocalTime.of(22, 0))
        // Equal sleep and wake times count as a full day, 1440 minutes.
        assertEquals(1440L to "Sleep is over 9h. 7-9h is recommended.", s.sleepDurationMinutes to s.sleepWarning)
    }

    @Test
    fun whileAsleepNoTimeIsLeftAndEveryUnfinishedRowIsBlocked() {
        vm.toggleCompleted(id(1), true)
        // Row 1 is done and row 2 has 15 done minutes against its default 15-minute estimate, so
        // while asleep only row 0 is blocked.
        vm.updateCompletedFocusMinutes(id(2), "15")
        val now = LocalTime.now()
        setSleep(now.minusHours(1), now.plusHours(1))
        assertTrue(s.isSleeping)
        assertEquals(0L to 0L, s.minutesUntilSleep to s.freeSecondsUntilSleep)
        assertEquals(setOf(id(0)), s.blockedPriorityLocalIds)
        awake()
        assertFalse(s.isSleeping)
        // awake() placed the next sleep 23 hours ahead, 1380 minutes; the range allows a minute
        // boundary passing between reads.
        assertTrue(s.minutesUntilSleep in 1379L..1380L)
        assertEquals(emptySet<Long>(), s.blockedPriorityLocalIds)
    }

    @Test
    fun obligationsAndCommitmentsComeOffTheFreeTime() {
        awake()
        val free = s.freeSecondsUntilSleep
        vm.addObligation()
        val key = s.obligations.last().key
        // "6o0" keeps its digits, 60 minutes, so 3600 seconds come off free time.
        vm.updateObligationMinutes(key, "6o0")
        assertNear(free - 3600, s.freeSecondsUntilSleep)
        vm.updateObligationLabel(key, "x".repeat(30))
        vm.updateObligationDescription(key, "d")
        // The label is cut to 21 characters, and an added obligation is marked custom.
        assertEquals(EditableObligation(key, "x".repeat(21), 60, isCustom = true, description = "d"), s.obligations.last())
        vm.updateObligationLabel("eating", "Food")
        vm.removeObligation("eating")
        vm.removeObligation(key)
        // The two calls on key "eating" leave no trace, since the list ends equal to
        // defaultObligations().
        assertEquals(defaultObligations(), s.obligations)
        vm.addCommitment()
        vm.updateCommitmentMinutes(s.commitments.last().key, "30")
        vm.updateCommitmentMinutes("meeting", "120")
        // free already counted meeting's starting minutes: 30 new minutes plus meeting raised to
        // 120 cost 90 more, so meeting started at 60.
        assertNear(free - 90 * 60, s.freeSecondsUntilSleep)
        vm.removeCommitment(s.commitments.last().key)
        // Without the 30-minute commitment, only meeting's 60 extra minutes remain off free time.
        assertNear(free - 3600, s.freeSecondsUntilSleep)
        vm.updateCommitmentMinutes("meeting", "5000")
        assertEquals(999, s.commitments.single { it.key == "meeting" }.minutes)
    }

    @Test
    fun startWindowsFollowTheListAndNameTheNextPriority() {
        awake()
        // Row 0 keeps a blank title, which is shown below as "Priority 1".
        titled("", "B", "C")
        vm.updateEstimatedMinutes(id(1), "60")
        vm.updateCompletedFocusMinutes(id(1), "20")
        vm.toggleCompleted(id(2), true)
        val w = s.priorityStartWindowsSeconds
        val budget = (s.obligations + s.commitments).sumOf { it.minutes }
        // Row 0's window is the minutes until sleep less obligations, commitments and its own
        // default 15-minute estimate.
        assertEquals(s.minutesUntilSleep - budget - 15, w[id(0)]!! / 60)
        // Row 1 has 60 estimated and 20 done, so the next window is 40 minutes earlier.
        assertEquals(w[id(0)]!! - 40 * 60, w[id(1)])
        // Completed row 2 adds no work, so its window equals row 1's.
        assertEquals(w[id(1)], w[id(2)])
        assertEquals("Priority 1" to w[id(0)], s.nextPriorityTitle to s.nextPriorityStartWindowSeconds)
        vm.toggleCompleted(id(0), true)
        assertEquals("B", s.nextPriorityTitle)
        assertEquals(s.priorityStartWindowsSeconds[id(2)], s.freeSecondsUntilSleep)
    }

    @Test
    fun sprintRunsForTheMissingMinutesIsStoredAndFreezesTheFreeTime() {
        awake()
        titled("A")
        vm.updateEstimatedMinutes(id(0), "40")
        vm.updateCompletedFocusMinutes(id(0), "15")
        startSprint(id(0))
        val sid = timerUi.sessionId
        // Estimate 40 less 15 done gives a 25-minute sprint, 1500 seconds.
        assertEquals("A" to 25 * 60, timerUi.title to timerUi.totalSeconds)
        assertEquals(SprintSessionStatus.RUNNING to 25, session(sid).let { it.status to it.plannedDurationMinutes })
        val frozen = s.freeSecondsUntilSleep
        vm.updateObligationMinutes("work", "60")
        // While the sprint runs, free time stays frozen despite the obligation change.
        assertEquals(frozen, s.freeSecondsUntilSleep)
        vm.pauseSprintTimer()
        await { timerUi.status == SprintTimerStatus.PAUSED && session(sid).status == SprintSessionStatus.PAUSED }
        // Once paused, the deferred 60-minute change comes off free time.
        assertNear(frozen - 3600, s.freeSecondsUntilSleep)
        vm.resumeSprintTimer()
        await { timerUi.status == SprintTimerStatus.RUNNING && session(sid).status == SprintSessionStatus.RUNNING }
    }

    @Test
    fun estimateResizesTheRunningSprintWhoseTicksScrollingHides() {
        val a = id(0) // taken once: a late first load from the database may renumber the blank rows
        startSprint(a)
        vm.setScrollInProgress(true)
        vm.updateEstimatedMinutes(a, "30")
        shadowOf(Looper.getMainLooper()).idle()
        // While scrolling, the manager already has the new 30-minute total, but the UI copy keeps
        // the old 15 minutes.
        assertEquals(30 * 60 to 15 * 60, timer.state.value.totalSeconds to timerUi.totalSeconds)
        vm.setScrollInProgress(false)
        // Ending the scroll publishes the held timer state.
        assertEquals(30 * 60, timerUi.totalSeconds)
        vm.setScrollInProgress(true)
        vm.pauseSprintTimer()
        // Pausing during a scroll still reaches the UI status.
        await { timerUi.status == SprintTimerStatus.PAUSED }
    }

    @Test
    fun startingAnotherPriorityParksTheSprintAndStartingItAgainResumesIt() {
        val (a, b) = id(0) to id(1)
        startSprint(a)
        val sa = timerUi.sessionId
        startSprint(b)
        val sb = timerUi.sessionId
        // Starting b parks a, the only entry in the parked map.
        assertEquals(setOf(a), timerUi.pausedRemainingSeconds.keys)
        await { session(sa).status == SprintSessionStatus.PAUSED }
        vm.startSprintTimer(a)
        await { timerUi.priorityLocalId == a && timerUi.status == SprintTimerStatus.RUNNING }
        // Restarting a resumes its own session and parks b in turn.
        assertEquals(sa to setOf(b), timerUi.sessionId to timerUi.pausedRemainingSeconds.keys)
        await { session(sa).status == SprintSessionStatus.RUNNING && session(sb).status == SprintSessionStatus.PAUSED }
    }

    @Test
    fun aCompletedSprintCreditsItsMinutesOnceAndSavesThem() {
        titled("A")
        val a = id(0)
        startSprint(a)
        val sid = timerUi.sessionId
        runBlocking { timer.complete() }
        // The sprint ran for the default 15-minute estimate, and completion credits those minutes
        // to the row.
        await { s.priorities[0].completedFocusMinutes == 15 }
        // The same session is emitted COMPLETED again, before the save has reloaded the list.
        timer.updateCurrentDuration(a, 20)
        await { stored().singleOrNull()?.completedFocusMinutes == 15 }
        // For 300 ms neither the list nor the stored row moves off 15, so the repeat emission
        // credits nothing twice.
        assertFalse(idleUntil(300) { s.priorities[0].completedFocusMinutes != 15 || stored()[0].completedFocusMinutes != 15 })
        assertEquals(SprintSessionStatus.COMPLETED, session(sid).status)
    }

    @Test
    fun resettingARunningSprintReportsTheLostSecondsAndTakesThemOffTheFrozenFreeTime() {
        awake()
        startSprint(id(0))
        val frozen = s.freeSecondsUntilSleep
        // Sleeps over a second so the reset loses at least one whole second.
        Thread.sleep(1100)
        vm.resetSprintTimer()
        // The first reset loss gets event id 1.
        assertEquals(1L, s.resetLossEventId)
        assertTrue(s.resetLossSeconds >= 1)
        assertEquals(frozen - s.resetLossSeconds, s.freeSecondsUntilSleep)
        // Reset refills the countdown to its full total.
        assertEquals(timer.state.value.totalSeconds, timer.state.value.remainingSeconds)
    }

    @Test
    fun leisureInfoShowsAFreshMessageThatClearMessageRemoves() {
        vm.showLeisureInfo()
        val first = s.messageId
        vm.showLeisureInfo()
        // Each call bumps messageId, so the same text counts as a fresh message.
        assertEquals(first + 1, s.messageId)
        assertTrue(s.message!!.startsWith("Every minute you postpone"))
        vm.clearMessage()
        assertNull(s.message)
    }
}
