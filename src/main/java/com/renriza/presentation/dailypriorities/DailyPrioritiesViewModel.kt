/*
 * Keeps one editable day of priorities, plus sleep times, obligations, commitments and templates,
 * in a single MutableStateFlow, and works out sleep, leisure and start-window figures from it.
 * Four coroutines started in init feed it: the stored priorities for todayEpochDay, the saved
 * templates, the sprint timer state, and a tick once per second. Every user edit replaces the
 * state through copy. Most edits then pass the result through withTimeSummary so the derived
 * fields match the new inputs, and they set hasLocalEdits until save or copyYesterday clears it.
 * Sprint start, pause and reset also move a leisure-protection clock whose credit feeds back into
 * the leisure figure.
 */
package com.renriza.presentation.dailypriorities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renriza.domain.model.DailyPriority
import com.renriza.domain.model.PriorityTemplate
import com.renriza.domain.model.PriorityTemplateItem
import com.renriza.domain.model.SprintTimerStatus
import com.renriza.domain.usecase.dailypriority.CopyYesterdayPrioritiesUseCase
import com.renriza.domain.usecase.dailypriority.ObserveDailyPrioritiesUseCase
import com.renriza.domain.usecase.dailypriority.ObservePriorityTemplatesUseCase
import com.renriza.domain.usecase.dailypriority.SaveDailyPrioritiesUseCase
import com.renriza.domain.usecase.dailypriority.SavePriorityTemplateUseCase
import com.renriza.domain.usecase.sprinttimer.SprintTimerManager
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * All loads, saves and copies use the todayEpochDay fixed here, so the instance keeps working on
 * that day even after the clock passes midnight.
 */
class DailyPrioritiesViewModel(
    private val todayEpochDay: Long,
    private val observeDailyPrioritiesUseCase: ObserveDailyPrioritiesUseCase,
    private val observePriorityTemplatesUseCase: ObservePriorityTemplatesUseCase,
    private val saveDailyPrioritiesUseCase: SaveDailyPrioritiesUseCase,
    private val savePriorityTemplateUseCase: SavePriorityTemplateUseCase,
    private val copyYesterdayPrioritiesUseCase: CopyYesterdayPrioritiesUseCase,
    private val sprintTimerManager: SprintTimerManager,
) : ViewModel() {
    /**
     * The initial state goes through withTimeSummary, so the derived sleep and leisure fields are
     * filled in before the first one-second tick.
     */
    internal val _uiState = MutableStateFlow(DailyPrioritiesUiState().withTimeSummary())
    /**
     * Counts down from -1, so each unsaved row gets a distinct negative id: -1, -2, -3 and so on.
     * Rows built by DailyPriority.toEditable keep their stored id instead.
     */
    private var nextLocalId = -1L
    /**
     * Source of the numeric suffix in custom obligation keys: "custom-1", "custom-2" and so on.
     */
    private var nextObligationId = 1
    /**
     * Source of the numeric suffix in added commitment keys: "commitment-1", "commitment-2" and so
     * on.
     */
    private var nextCommitmentId = 1
    /**
     * Incremented on every showMessage, so showing the same text twice still produces a different
     * messageId.
     */
    private var nextMessageId = 1L
    /**
     * Incremented on every countdown reset that loses time, giving each loss its own
     * resetLossEventId even when resetLossSeconds repeats.
     */
    private var nextResetLossEventId = 1L
    /**
     * Set to true by every editing method. save and copyYesterday clear it before their write and
     * restore it when the write fails or copies nothing.
     */
    internal var hasLocalEdits = false

    /**
     * Written only through setScrollInProgress, which returns early when the value does not
     * change.
     */
    internal var isUserScrolling = false
    /**
     * Set back to null just before each sprint start.
     */
    internal var creditedSprintSessionId: Long? = null
    /**
     * Wall-clock millis at which leisure protection began. It is null while no protection runs,
     * which makes releaseProtectedLeisure a no-op.
     */
    private var leisureProtectionStartedAtMillis: Long? = null
    /**
     * Whole seconds added to the leisure figure in withTimeSummary. releaseProtectedLeisure raises
     * it, and a reset while the timer is not running lowers it, possibly below zero.
     */
    private var leisureProtectionCreditSeconds = 0L

    val uiState: StateFlow<DailyPrioritiesUiState> = _uiState

    /**
     * Each coroutine runs in viewModelScope, so all four stop when the ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            // Only the rows for todayEpochDay are observed.
            observeDailyPrioritiesUseCase(todayEpochDay).collect(PrioritiesCollector(this@DailyPrioritiesViewModel))
        }

        viewModelScope.launch {
            // Templates are not tied to a day, so the use case takes no argument.
            observePriorityTemplatesUseCase().collect(TemplatesCollector(this@DailyPrioritiesViewModel))
        }

        viewModelScope.launch {
            // Timer state arrives here and is also copied in directly by setScrollInProgress.
            sprintTimerManager.state.collect(TimerStateCollector(this@DailyPrioritiesViewModel))
        }

        // Refreshes the time-based summary once per second.
        viewModelScope.launch {
            // The figures depend on the current time, not only on input, so they are recomputed
            // even when nothing is edited. The loop ends only when viewModelScope is cancelled.
            while (true) {
                _uiState.update { it.withTimeSummary() }
                delay(1000)
            }
        }
    }

    /**
     * When scrolling ends, the current timer state is copied straight from sprintTimerManager and
     * the summary is recomputed. Starting a scroll changes only the flag.
     */
    fun setScrollInProgress(isScrolling: Boolean) {
        if (isUserScrolling == isScrolling) return
        isUserScrolling = isScrolling
        if (!isScrolling) {
            _uiState.update {
                it.copy(sprintTimerState = sprintTimerManager.state.value).withTimeSummary()
            }
        }
    }

    /**
     * At MAX_PRIORITIES rows, a message is shown and the list is left unchanged.
     */
    fun addPriority() {
        val current = _uiState.value.priorities
        if (current.size >= MAX_PRIORITIES) {
            showMessage("Maximum 7 priorities")
            return
        }
        hasLocalEdits = true
        // The post-decrement hands the current id to the new row, then moves the counter one lower
        // for the next row.
        setPriorities(current + EditableDailyPriority(localId = nextLocalId--))
    }

    fun updateTitle(localId: Long, title: String) {
        updatePriority(localId) { it.copy(title = title) }
    }

    fun updateNotes(localId: Long, notes: String) {
        updatePriority(localId) { it.copy(notes = notes) }
    }

    /**
     * Non-digits are dropped first, so "1h30" becomes 130. Empty input falls back to 15 without a
     * warning. "5" warns and is stored as 15. "2000" is capped at 999. A digit string too long for
     * Int fails toIntOrNull and also becomes 15 without a warning.
     */
    fun updateEstimatedMinutes(localId: Long, rawMinutes: String) {
        val digits = rawMinutes.filter(Char::isDigit)
        val nextMinutes = digits.toIntOrNull() ?: MIN_ESTIMATED_MINUTES
        val shouldWarn = nextMinutes < MIN_ESTIMATED_MINUTES
        val minutes = nextMinutes.coerceIn(MIN_ESTIMATED_MINUTES, 999)
        updatePriority(localId) { it.copy(estimatedDurationMinutes = minutes) }
        // Keeps a running sprint for this row in line with the new estimate minus the minutes
        // already done.
        updateActiveSprintDuration(localId, minutes)
        if (shouldWarn) {
            showMessage("no way less than 15mins")
        }
    }

    /**
     * Empty or non-numeric input gives 0, and values are capped at 999.
     */
    fun updateCompletedFocusMinutes(localId: Long, rawMinutes: String) {
        val digits = rawMinutes.filter(Char::isDigit)
        val minutes = digits.toIntOrNull() ?: 0
        updatePriority(localId) { it.copy(completedFocusMinutes = minutes.coerceAtMost(999)) }
    }

    /**
     * An unknown localId opens the editor at 0 minutes, and negative stored values are shown as 0.
     */
    fun openCompletedFocusEditor(localId: Long) {
        val minutes = _uiState.value.priorities
            .firstOrNull { it.localId == localId }
            ?.completedFocusMinutes
            ?.coerceAtLeast(0)
            ?: 0
        openTimeEditor(
            localId = localId,
            target = TimeEditTarget.Completed,
            totalMinutes = minutes,
        )
    }

    /**
     * Both an unknown localId and a stored value under 15 open the editor at 15 minutes.
     */
    fun openEstimatedTimeEditor(localId: Long) {
        val minutes = _uiState.value.priorities
            .firstOrNull { it.localId == localId }
            ?.estimatedDurationMinutes
            ?.coerceAtLeast(MIN_ESTIMATED_MINUTES)
            ?: MIN_ESTIMATED_MINUTES
        openTimeEditor(
            localId = localId,
            target = TimeEditTarget.Estimated,
            totalMinutes = minutes,
        )
    }

    /**
     * Raw text up to three digits is kept, and it is parsed only in confirmTimeEditor. With no
     * dialog open, the state is returned unchanged.
     */
    fun updateTimeEditorHours(rawHours: String) {
        _uiState.update { state ->
            val dialog = state.timeEditDialog ?: return@update state
            state.copy(
                timeEditDialog = dialog.copy(
                    hours = rawHours.filter(Char::isDigit).take(3),
                ),
            )
        }
    }

    /**
     * Up to two digits are kept, and range checks wait for confirmTimeEditor.
     */
    fun updateTimeEditorMinutes(rawMinutes: String) {
        _uiState.update { state ->
            val dialog = state.timeEditDialog ?: return@update state
            state.copy(
                timeEditDialog = dialog.copy(
                    minutes = rawMinutes.filter(Char::isDigit).take(2),
                ),
            )
        }
    }

    fun dismissTimeEditor() {
        _uiState.update { it.copy(timeEditDialog = null) }
    }

    /**
     * Blank or unparsable fields count as 0. Hours are clamped to 0..99 and minutes to 0..59, then
     * the total is capped at 999. For example, "120" and "75" become 99*60 + 59 = 5999, which is
     * saved as 999. "0" and "10" give 10.
     */
    fun confirmTimeEditor() {
        val dialog = _uiState.value.timeEditDialog ?: return
        val hours = dialog.hours.toIntOrNull()?.coerceIn(0, 99) ?: 0
        val minutes = dialog.minutes.toIntOrNull()?.coerceIn(0, 59) ?: 0
        val totalMinutes = ((hours * 60) + minutes).coerceAtMost(999)
        when (dialog.target) {
            TimeEditTarget.Completed -> {
                updatePriority(dialog.localId) {
                    it.copy(completedFocusMinutes = totalMinutes.coerceAtLeast(0))
                }
            }
            // An estimate under 15 is saved as 15 with a warning, so "0" and "10" store 15. The
            // running sprint duration follows the saved value.
            TimeEditTarget.Estimated -> {
                val shouldWarn = totalMinutes < MIN_ESTIMATED_MINUTES
                val minutesToSave = totalMinutes.coerceAtLeast(MIN_ESTIMATED_MINUTES)
                updatePriority(dialog.localId) { it.copy(estimatedDurationMinutes = minutesToSave) }
                updateActiveSprintDuration(dialog.localId, minutesToSave)
                if (shouldWarn) {
                    showMessage("no way less than 15mins")
                }
            }
        }
        // The dialog closes after either target, even if localId no longer matches any row.
        _uiState.update { it.copy(timeEditDialog = null) }
    }

    fun toggleNotes(localId: Long) {
        updatePriority(localId) { it.copy(areNotesExpanded = !it.areNotesExpanded) }
    }

    /**
     * The given value is stored as it is, so calling this twice with true leaves the row completed
     * rather than flipping it back.
     */
    fun toggleCompleted(localId: Long, isCompleted: Boolean) {
        updatePriority(localId) { it.copy(isCompleted = isCompleted) }
    }

    /**
     * setPriorities pads the result back to three rows. Removing one of three rows therefore
     * leaves two rows plus a new blank row with a fresh negative id.
     */
    fun removePriority(localId: Long) {
        hasLocalEdits = true
        setPriorities(_uiState.value.priorities.filterNot { it.localId == localId })
    }

    /**
     * An index outside the list does nothing. The item is removed first and then inserted at
     * toIndex in the shorter list. For example, [A, B, C] moved from 0 to 2 becomes [B, C, A].
     */
    fun movePriority(fromIndex: Int, toIndex: Int) {
        val current = _uiState.value.priorities
        if (fromIndex !in current.indices || toIndex !in current.indices) return
        hasLocalEdits = true
        val reordered = current.toMutableList()
        val item = reordered.removeAt(fromIndex)
        reordered.add(toIndex, item)
        setPriorities(reordered)
    }

    /**
     * Out-of-range input is clamped rather than rejected. For example, (25, 70) is stored as
     * 23:59.
     */
    fun updateSleepAt(hour: Int, minute: Int) {
        hasLocalEdits = true
        _uiState.update {
            it.copy(
                sleepAtHour = hour.coerceIn(0, 23),
                sleepAtMinute = minute.coerceIn(0, 59),
                message = null,
            ).withTimeSummary()
        }
    }

    fun updateWakeAt(hour: Int, minute: Int) {
        hasLocalEdits = true
        _uiState.update {
            it.copy(
                wakeAtHour = hour.coerceIn(0, 23),
                wakeAtMinute = minute.coerceIn(0, 59),
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * Unlike the obligation and commitment toggles, this does not set hasLocalEdits.
     */
    fun toggleSleepSchedule() {
        _uiState.update {
            it.copy(
                isSleepScheduleExpanded = !it.isSleepScheduleExpanded,
                message = null,
            ).withTimeSummary()
        }
    }

    fun toggleObligations() {
        hasLocalEdits = true
        _uiState.update {
            it.copy(
                areObligationsExpanded = !it.areObligationsExpanded,
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * Minutes can change on any obligation, built-in or custom. Empty input gives 0, capped at
     * 999.
     */
    fun updateObligationMinutes(key: String, rawMinutes: String) {
        val minutes = rawMinutes.filter(Char::isDigit).toIntOrNull() ?: 0
        hasLocalEdits = true
        _uiState.update { state ->
            state.copy(
                obligations = state.obligations.map { obligation ->
                    if (obligation.key == key) {
                        obligation.copy(minutes = minutes.coerceAtMost(999))
                    } else {
                        obligation
                    }
                },
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * Only custom obligations accept a label, cut to MAX_BUDGET_LABEL_LENGTH characters. For other
     * keys, the list is left as it is.
     */
    fun updateObligationLabel(key: String, label: String) {
        hasLocalEdits = true
        _uiState.update { state ->
            state.copy(
                obligations = state.obligations.map { obligation ->
                    if (obligation.key == key && obligation.isCustom) {
                        obligation.copy(label = label.take(MAX_BUDGET_LABEL_LENGTH))
                    } else {
                        obligation
                    }
                },
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * Only custom obligations accept a description, and it is stored without trimming or length
     * limits.
     */
    fun updateObligationDescription(key: String, description: String) {
        hasLocalEdits = true
        _uiState.update { state ->
            state.copy(
                obligations = state.obligations.map { obligation ->
                    if (obligation.key == key && obligation.isCustom) {
                        obligation.copy(description = description)
                    } else {
                        obligation
                    }
                },
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * The new obligation starts empty with 0 minutes, and the section is expanded so the new row
     * is visible.
     */
    fun addObligation() {
        hasLocalEdits = true
        _uiState.update {
            it.copy(
                obligations = it.obligations + EditableObligation(
                    key = "custom-${nextObligationId++}",
                    label = "",
                    minutes = 0,
                    isCustom = true,
                ),
                areObligationsExpanded = true,
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * Only custom obligations can be removed. A built-in key leaves the list unchanged.
     */
    fun removeObligation(key: String) {
        hasLocalEdits = true
        _uiState.update {
            it.copy(
                obligations = it.obligations.filterNot { obligation ->
                    obligation.key == key && obligation.isCustom
                },
                message = null,
            ).withTimeSummary()
        }
    }

    fun toggleCommitments() {
        hasLocalEdits = true
        _uiState.update {
            it.copy(
                areCommitmentsExpanded = !it.areCommitmentsExpanded,
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * The same rules as obligation minutes apply, to any commitment key.
     */
    fun updateCommitmentMinutes(key: String, rawMinutes: String) {
        val minutes = rawMinutes.filter(Char::isDigit).toIntOrNull() ?: 0
        hasLocalEdits = true
        _uiState.update { state ->
            state.copy(
                commitments = state.commitments.map { commitment ->
                    if (commitment.key == key) {
                        commitment.copy(minutes = minutes.coerceAtMost(999))
                    } else {
                        commitment
                    }
                },
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * Unlike obligations, any matching commitment accepts a label, not only custom ones. The label
     * is still cut to MAX_BUDGET_LABEL_LENGTH.
     */
    fun updateCommitmentLabel(key: String, label: String) {
        hasLocalEdits = true
        _uiState.update { state ->
            state.copy(
                commitments = state.commitments.map { commitment ->
                    if (commitment.key == key) {
                        commitment.copy(label = label.take(MAX_BUDGET_LABEL_LENGTH))
                    } else {
                        commitment
                    }
                },
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * Only custom commitments accept a description.
     */
    fun updateCommitmentDescription(key: String, description: String) {
        hasLocalEdits = true
        _uiState.update { state ->
            state.copy(
                commitments = state.commitments.map { commitment ->
                    if (commitment.key == key && commitment.isCustom) {
                        commitment.copy(description = description)
                    } else {
                        commitment
                    }
                },
                message = null,
            ).withTimeSummary()
        }
    }

    fun addCommitment() {
        hasLocalEdits = true
        _uiState.update {
            it.copy(
                commitments = it.commitments + EditableObligation(
                    key = "commitment-${nextCommitmentId++}",
                    label = "",
                    minutes = 0,
                    isCustom = true,
                ),
                areCommitmentsExpanded = true,
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * Unlike removeObligation, any commitment with a matching key is removed, whether custom or
     * not.
     */
    fun removeCommitment(key: String) {
        hasLocalEdits = true
        _uiState.update {
            it.copy(
                commitments = it.commitments.filterNot { commitment -> commitment.key == key },
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * Only isBusy, the message and hasLocalEdits change here. The priorities list in the state is
     * not touched by this method.
     */
    fun copyYesterday() {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, message = null) }
            // Cleared before the write, as in save, and given back when nothing was copied.
            val hadLocalEdits = hasLocalEdits
            hasLocalEdits = false
            runCatching { copyYesterdayPrioritiesUseCase(todayEpochDay) }
                .onSuccess { copiedCount ->
                    if (copiedCount == 0) hasLocalEdits = hadLocalEdits
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            message = if (copiedCount == 0) {
                                "No priorities found for yesterday"
                            } else {
                                "Copied $copiedCount from yesterday"
                            },
                        )
                    }
                }
                .onFailure { throwable ->
                    hasLocalEdits = hadLocalEdits
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            message = throwable.message ?: "Could not copy yesterday",
                        )
                    }
                }
        }
    }

    /**
     * Opens the template dialog with a default name of "Template " followed by today's ISO date.
     * Nothing is saved until confirmSaveTemplate.
     */
    fun requestSave() {
        _uiState.update {
            it.copy(
                isTemplateDialogOpen = true,
                templateName = defaultTemplateName(),
                message = null,
            )
        }
    }

    fun updateTemplateName(name: String) {
        _uiState.update { it.copy(templateName = name) }
    }

    fun dismissTemplateDialog() {
        _uiState.update { it.copy(isTemplateDialogOpen = false) }
    }

    fun toggleTemplatePicker() {
        _uiState.update {
            it.copy(
                isTemplatePickerExpanded = !it.isTemplatePickerExpanded,
                message = null,
            )
        }
    }

    /**
     * An unknown templateId does nothing. Items are sorted by sortOrder and cut to seven. Each
     * gets a fresh negative id, an estimate of at least 15, zero completed minutes and one shared
     * creation time, and the list is padded to three rows. The existing rows are replaced rather
     * than merged.
     */
    fun applyTemplate(templateId: Long) {
        val template = _uiState.value.templates.firstOrNull { it.id == templateId } ?: return
        hasLocalEdits = true
        val createdAt = System.currentTimeMillis()
        val priorities = template.items
            .sortedBy(EditablePriorityTemplateItem::sortOrder)
            .take(MAX_PRIORITIES)
            .map { item ->
                EditableDailyPriority(
                    localId = nextLocalId--,
                    title = item.title,
                    notes = item.notes,
                    estimatedDurationMinutes = item.estimatedDurationMinutes.coerceAtLeast(MIN_ESTIMATED_MINUTES),
                    completedFocusMinutes = 0,
                    createdAtEpochMillis = createdAt,
                )
            }
            .ensureMinimumRows()

        // The state is written directly instead of through setPriorities, so the message is
        // "Template applied" rather than cleared. messageId is not incremented here.
        _uiState.update {
            it.copy(
                priorities = priorities,
                canAddPriority = priorities.size < MAX_PRIORITIES,
                isTemplatePickerExpanded = false,
                message = "Template applied",
            ).withTimeSummary()
        }
    }

    /**
     * A blank or whitespace-only name saves only the priorities, and the message then reads
     * "Saved".
     */
    fun confirmSaveTemplate() {
        save(_uiState.value.templateName)
    }

    /**
     * The rows are snapshotted into domain objects when the coroutine starts, with sortOrder equal
     * to their list position. The template items, by contrast, are read from the state again after
     * the priority write. On failure, hasLocalEdits is set back to true so the edits stay marked
     * unsaved.
     */
    fun save(templateName: String? = null) {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, message = null) }
            val dailyPriorities = _uiState.value.priorities.mapIndexed { index, priority ->
                priority.toDomain(priorityDateEpochDay = todayEpochDay, sortOrder = index)
            }

            runCatching {
                // Cleared before the write: the reload that the write sets off can reach
                // PrioritiesCollector before this coroutine resumes.
                hasLocalEdits = false
                saveDailyPrioritiesUseCase(todayEpochDay, dailyPriorities)
                // Surrounding whitespace is trimmed from the template name, and null becomes
                // empty, which skips the template write.
                val trimmedName = templateName?.trim().orEmpty()
                if (trimmedName.isNotBlank()) {
                    savePriorityTemplateUseCase(
                        name = trimmedName,
                        items = _uiState.value.priorities.toTemplateItems(),
                    )
                }
            }.onSuccess {
                // Cleared again, in case an edit made during the write set it back to true.
                hasLocalEdits = false
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        isTemplateDialogOpen = false,
                        message = if (templateName.isNullOrBlank()) "Saved" else "Template saved",
                    )
                }
            }.onFailure { throwable ->
                hasLocalEdits = true
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        message = throwable.message ?: "Could not save priorities",
                    )
                }
            }
        }
    }

    /**
     * The title falls back to "Focus sprint" when the row is missing or its title is blank. The
     * duration is the estimate minus completed minutes, at least 1. For example, 45 and 30 give
     * 15, and 15 and 20 give 1. An unknown localId uses the manager's default duration.
     */
    fun startSprintTimer(localId: Long) {
        val priority = _uiState.value.priorities.firstOrNull { it.localId == localId }
        val title = priority?.title?.takeIf(String::isNotBlank) ?: "Focus sprint"
        val durationMinutes = priority?.let {
            (it.estimatedDurationMinutes - it.completedFocusMinutes).coerceAtLeast(1)
        } ?: SprintTimerManager.DEFAULT_DURATION_MINUTES
        // Leisure is frozen at its current value before the timer starts, so the shown leisure
        // stops shrinking while the sprint runs.
        protectCurrentLeisure()
        viewModelScope.launch {
            creditedSprintSessionId = null
            sprintTimerManager.start(title, localId, durationMinutes)
        }
    }

    /**
     * The protected time is credited before pausing, so leisure starts counting down again from
     * the credited value.
     */
    fun pauseSprintTimer() {
        releaseProtectedLeisure()
        sprintTimerManager.pause()
    }

    /**
     * Starts a new protection interval, freezing whatever leisure is shown at this moment.
     */
    fun resumeSprintTimer() {
        protectCurrentLeisure()
        sprintTimerManager.resume()
    }

    /**
     * The RUNNING status is read before the reset, because the reset is what decides the lost
     * seconds and may change the state.
     */
    fun resetSprintTimer() {
        val wasRunning = _uiState.value.sprintTimerState.status == SprintTimerStatus.RUNNING
        val lostSeconds = sprintTimerManager.resetCurrentCountdown()
        applyCountdownResetLoss(lostSeconds = lostSeconds.toLong(), wasRunning = wasRunning)
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    fun showLeisureInfo() {
        showMessage(
            "Every minute you postpone before starting a priority reduces this free time. " +
                "Start a task to protect it.",
        )
    }

    /**
     * An unknown localId leaves the rows unchanged, but still sets hasLocalEdits and clears the
     * message through setPriorities.
     */
    private fun updatePriority(
        localId: Long,
        transform: (EditableDailyPriority) -> EditableDailyPriority,
    ) {
        hasLocalEdits = true
        val priorities = _uiState.value.priorities.map { priority ->
            if (priority.localId == localId) transform(priority) else priority
        }
        setPriorities(priorities)
    }

    /**
     * A null localId does nothing. The minutes are added with no 999 cap, unlike the text-entry
     * path. When persist is true, a save without a template name is launched.
     */
    internal fun addCompletedFocusMinutes(localId: Long?, minutes: Int, persist: Boolean) {
        if (localId == null) return
        hasLocalEdits = true
        val priorities = _uiState.value.priorities.map { priority ->
            if (priority.localId != localId) priority
            else priority.copy(completedFocusMinutes = priority.completedFocusMinutes + minutes)
        }
        setPriorities(priorities)
        if (persist) {
            save()
        }
    }

    /**
     * Every list write goes through here: cut to seven rows, padded to three, canAddPriority
     * recomputed, any message cleared and the summary refreshed.
     */
    private fun setPriorities(priorities: List<EditableDailyPriority>) {
        _uiState.update {
            val safePriorities = priorities.take(MAX_PRIORITIES).ensureMinimumRows()
            it.copy(
                priorities = safePriorities,
                canAddPriority = safePriorities.size < MAX_PRIORITIES,
                message = null,
            ).withTimeSummary()
        }
    }

    /**
     * A new messageId comes with every call, even for repeated text.
     */
    private fun showMessage(message: String) {
        _uiState.update {
            it.copy(
                message = message,
                messageId = nextMessageId++,
            )
        }
    }

    /**
     * The start time is stored and the current freeSecondsUntilSleep is frozen into
     * protectedLeisureSeconds. withTimeSummary shows that frozen value while the timer is RUNNING.
     */
    private fun protectCurrentLeisure() {
        _uiState.update {
            leisureProtectionStartedAtMillis = System.currentTimeMillis()
            it.copy(
                protectedLeisureSeconds = it.freeSecondsUntilSleep,
            )
        }
    }

    /**
     * Whole elapsed seconds are added to the credit; for example, 90.7 s adds 90. Clearing the
     * start time makes a second call a no-op until protection starts again.
     */
    internal fun releaseProtectedLeisure() {
        val startedAt = leisureProtectionStartedAtMillis ?: return
        val elapsedSeconds = ((System.currentTimeMillis() - startedAt) / 1000)
            .coerceAtLeast(0)
        leisureProtectionCreditSeconds += elapsedSeconds
        leisureProtectionStartedAtMillis = null
        _uiState.update { it.copy(protectedLeisureSeconds = null) }
    }

    /**
     * Zero or negative losses are ignored. With the timer running, the protection clock restarts
     * and the lost seconds come off the frozen leisure, or off the live value if none is frozen,
     * floored at 0. For example, 3600 minus 300 gives 3300. With the timer stopped, the loss is
     * taken from the credit instead.
     */
    private fun applyCountdownResetLoss(lostSeconds: Long, wasRunning: Boolean) {
        if (lostSeconds <= 0) return
        if (wasRunning) {
            leisureProtectionStartedAtMillis = System.currentTimeMillis()
            _uiState.update { state ->
                val protectedLeisure = state.protectedLeisureSeconds
                    ?: state.freeSecondsUntilSleep
                state.copy(
                    protectedLeisureSeconds = (protectedLeisure - lostSeconds).coerceAtLeast(0),
                    resetLossEventId = nextResetLossEventId++,
                    resetLossSeconds = lostSeconds,
                ).withTimeSummary()
            }
        } else {
            leisureProtectionCreditSeconds -= lostSeconds
            _uiState.update { state ->
                state.copy(
                    resetLossEventId = nextResetLossEventId++,
                    resetLossSeconds = lostSeconds,
                ).withTimeSummary()
            }
        }
    }

    /**
     * The total is split for the dialog fields. For example, 135 becomes "2" and "15", and 0
     * becomes "0" and "0".
     */
    private fun openTimeEditor(
        localId: Long,
        target: TimeEditTarget,
        totalMinutes: Int,
    ) {
        _uiState.update {
            it.copy(
                timeEditDialog = TimeEditDialogState(
                    localId = localId,
                    target = target,
                    hours = (totalMinutes / 60).toString(),
                    minutes = (totalMinutes % 60).toString(),
                ),
                message = null,
            )
        }
    }

    /**
     * The manager gets the row's remaining minutes, at least 1. For example, a 60 minute target
     * with 50 minutes done gives 10, and with 70 done gives 1. A row that is not found counts as
     * having 0 minutes done.
     */
    private fun updateActiveSprintDuration(localId: Long, targetMinutes: Int) {
        val completedMinutes = _uiState.value.priorities
            .firstOrNull { it.localId == localId }
            ?.completedFocusMinutes
            ?: 0
        sprintTimerManager.updateCurrentDuration(
            priorityLocalId = localId,
            durationMinutes = (targetMinutes - completedMinutes).coerceAtLeast(1),
        )
    }

    /**
     * The stored id becomes localId. Null notes become empty, and estimates under 15 are raised to
     * 15.
     */
    internal fun DailyPriority.toEditable(): EditableDailyPriority {
        return EditableDailyPriority(
            localId = id,
            title = title,
            notes = notes.orEmpty(),
            estimatedDurationMinutes = estimatedDurationMinutes.coerceAtLeast(MIN_ESTIMATED_MINUTES),
            completedFocusMinutes = completedFocusMinutes,
            isCompleted = isCompleted,
            createdAtEpochMillis = createdAtEpochMillis,
        )
    }

    /**
     * Item estimates are copied without the 15-minute floor. applyTemplate applies that floor when
     * the template is used.
     */
    internal fun PriorityTemplate.toEditable(): EditablePriorityTemplate {
        return EditablePriorityTemplate(
            id = id,
            name = name,
            items = items.map { item ->
                EditablePriorityTemplateItem(
                    title = item.title,
                    notes = item.notes.orEmpty(),
                    estimatedDurationMinutes = item.estimatedDurationMinutes,
                    sortOrder = item.sortOrder,
                )
            },
        )
    }

    /**
     * localId is not carried into DailyPriority. A non-positive creation time is replaced by the
     * current millis, and updatedAt is always set to the current millis.
     */
    private fun EditableDailyPriority.toDomain(
        priorityDateEpochDay: Long,
        sortOrder: Int,
    ): DailyPriority {
        val now = System.currentTimeMillis()
        return DailyPriority(
            title = title,
            notes = notes,
            priorityDateEpochDay = priorityDateEpochDay,
            sortOrder = sortOrder,
            estimatedDurationMinutes = estimatedDurationMinutes.coerceAtLeast(MIN_ESTIMATED_MINUTES),
            completedFocusMinutes = completedFocusMinutes,
            isCompleted = isCompleted,
            createdAtEpochMillis = createdAtEpochMillis.takeIf { it > 0 } ?: now,
            updatedAtEpochMillis = now,
        )
    }

    /**
     * Appends blank rows until there are three. For example, one row gets two new rows with the
     * next two negative ids. Lists of three or more come back unchanged.
     */
    internal fun List<EditableDailyPriority>.ensureMinimumRows(): List<EditableDailyPriority> {
        if (size >= MIN_VISIBLE_PRIORITIES) return this
        val missing = MIN_VISIBLE_PRIORITIES - size
        return this + List(missing) { EditableDailyPriority(localId = nextLocalId--) }
    }

    /**
     * Rows with both title and notes blank are skipped. A blank title with notes becomes "Priority
     * N", where N counts every row, including skipped ones. sortOrder is that same full-list
     * index, so gaps can appear. For example, [empty, notes-only] gives one item, "Priority 2",
     * with sortOrder 1.
     */
    private fun List<EditableDailyPriority>.toTemplateItems(): List<PriorityTemplateItem> {
        return mapIndexedNotNull { index, priority ->
            if (priority.title.isBlank() && priority.notes.isBlank()) {
                null
            } else {
                PriorityTemplateItem(
                    title = priority.title.ifBlank { "Priority ${index + 1}" },
                    notes = priority.notes.takeIf(String::isNotBlank),
                    sortOrder = index,
                    estimatedDurationMinutes = priority.estimatedDurationMinutes.coerceAtLeast(MIN_ESTIMATED_MINUTES),
                )
            }
        }
    }

    private fun defaultTemplateName(): String = "Template ${LocalDate.now()}"

    // Recomputes the sleep, leisure and priority start-window figures for the current time.
    internal fun DailyPrioritiesUiState.withTimeSummary(): DailyPrioritiesUiState {
        // Every figure below is based on this single LocalDateTime.now() reading, so a recompute
        // uses one consistent instant.
        val now = LocalDateTime.now()
        val sleepStart = LocalDateTime.of(now.toLocalDate(), LocalTime.of(sleepAtHour, sleepAtMinute))
        // Times become minutes of the day. A wake time at or before the sleep time is moved to the
        // next day. For example, 23:00 to 07:00 gives 1380 and 420+1440 = 1860, so sleep lasts 480
        // minutes. Equal times give a full 1440-minute sleep.
        val sleepStartMinuteOfDay = (sleepAtHour * 60) + sleepAtMinute
        var wakeMinuteOfDay = (wakeAtHour * 60) + wakeAtMinute
        if (wakeMinuteOfDay <= sleepStartMinuteOfDay) {
            wakeMinuteOfDay += 24 * 60
        }
        val sleepMinutes = (wakeMinuteOfDay - sleepStartMinuteOfDay).toLong().coerceAtLeast(0)
        // This may fall on the next calendar day when sleep crosses midnight.
        val wakeTimeToday = sleepStart.plusMinutes(sleepMinutes)
        val previousSleepStart = sleepStart.minusDays(1)
        val previousWakeTime = wakeTimeToday.minusDays(1)
        // The window that started yesterday is checked too. For example, at 02:00 with 23:00 to
        // 07:00, yesterday's 23:00 start is active until today's 07:00.
        val previousSleepActive = !now.isBefore(previousSleepStart) && now.isBefore(previousWakeTime)
        val sleepActive = !now.isBefore(sleepStart) && now.isBefore(wakeTimeToday)
        val activeSleepStart = when {
            sleepActive -> sleepStart
            previousSleepActive -> previousSleepStart
            else -> null
        }
        val activeWakeTime = activeSleepStart?.plusMinutes(sleepMinutes)
        val isSleeping = activeSleepStart != null && activeWakeTime != null
        // Once today's sleep time has passed, the next sleep is tomorrow's.
        val nextSleep = if (sleepStart.isAfter(now)) sleepStart else sleepStart.plusDays(1)
        // While asleep, there are no seconds left until sleep, so the budget below collapses to 0.
        val secondsUntilSleep = if (isSleeping) {
            0L
        } else {
            ChronoUnit.SECONDS.between(now, nextSleep).coerceAtLeast(0)
        }
        val sleepRemainingSeconds = activeWakeTime?.let {
            ChronoUnit.SECONDS.between(now, it).coerceAtLeast(0)
        } ?: 0L
        val sleepElapsedSeconds = activeSleepStart?.let {
            ChronoUnit.SECONDS.between(it, now).coerceAtLeast(0)
        } ?: 0L
        // The floor of 1 guards the division. Because of the wrap above, sleepMinutes is already
        // at least 1.
        val sleepTotalSeconds = (sleepMinutes * 60).coerceAtLeast(1)
        val sleepProgressPercent = if (isSleeping) {
            (sleepElapsedSeconds.toDouble() / sleepTotalSeconds.toDouble()).coerceIn(0.0, 1.0)
        } else {
            0.0
        }
        // Under 7 h (420 minutes) and over 9 h warn, as the messages say.
        val sleepWarning = when {
            sleepMinutes < 420 -> "Sleep is under 7h. 7-9h is recommended."
            sleepMinutes > 540 -> "Sleep is over 9h. 7-9h is recommended."
            else -> null
        }
        // The budget is the time until sleep minus all obligation and commitment minutes, floored
        // at 0. For example, 18000 s until sleep with 60 + 30 minutes booked gives 18000 - 5400 =
        // 12600 s.
        val obligationMinutes = obligations.sumOf(EditableObligation::minutes)
        val commitmentMinutes = commitments.sumOf(EditableObligation::minutes)
        val totalBudgetSeconds = secondsUntilSleep -
            ((obligationMinutes + commitmentMinutes) * 60L)
        val availableSeconds = totalBudgetSeconds.coerceAtLeast(0)
        var cumulativeSeconds = 0L
        var remainingPrioritySeconds = 0L
        var nextTitle: String? = null
        var nextWindow: Long? = null
        val blockedIds = mutableSetOf<Long>()
        val windows = mutableMapOf<Long, Long>()
        // Each unfinished row needs its remaining minutes, at least 15 if none are done yet, and a
        // completed row needs 0. A row's window is what stays of the budget after it and every
        // earlier row. For example, with 3600 s available and rows of 30 and 45 minutes, the
        // windows are 1800 and -900, so the second row is blocked.
        priorities.forEach { priority ->
            val remainingMinutes = (
                priority.estimatedDurationMinutes - priority.completedFocusMinutes
                ).coerceAtLeast(0)
            val displayMinutes = remainingMinutes.coerceAtLeast(
                if (priority.completedFocusMinutes > 0) 0 else MIN_ESTIMATED_MINUTES,
            )
            val priorityNeededSeconds = if (priority.isCompleted) {
                0L
            } else {
                displayMinutes.toLong() * 60L
            }
            remainingPrioritySeconds += priorityNeededSeconds
            cumulativeSeconds += priorityNeededSeconds
            val windowSeconds = availableSeconds - cumulativeSeconds
            windows[priority.localId] = windowSeconds
            if (priorityNeededSeconds > 0L && windowSeconds < 0L) {
                blockedIds += priority.localId
            }
            // The first unfinished row with a title or a positive estimate becomes the next
            // priority. indexOf relies on equality, so an unnamed row is numbered after the first
            // row equal to it.
            if (nextTitle == null && !priority.isCompleted) {
                val hasContent = priority.title.isNotBlank() || priority.estimatedDurationMinutes > 0
                if (hasContent) {
                    nextTitle = priority.title.ifBlank { "Priority ${priorities.indexOf(priority) + 1}" }
                    nextWindow = windowSeconds
                }
            }
        }
        // Leisure is the budget minus all remaining priority time plus the protection credit,
        // floored at 0. A negative credit after a stopped-timer reset lowers it.
        val leisureSeconds = (
            availableSeconds - remainingPrioritySeconds + leisureProtectionCreditSeconds
            ).coerceAtLeast(0)
        // While a sprint is RUNNING and a frozen value exists, that value is shown instead of the
        // live figure, which keeps the display from dropping during the sprint.
        val displayedLeisureSeconds = if (
            sprintTimerState.status == SprintTimerStatus.RUNNING &&
            protectedLeisureSeconds != null
        ) {
            protectedLeisureSeconds
        } else {
            leisureSeconds
        }

        // totalEstimatedMinutes counts completed rows as well, each at 15 minutes or more.
        return copy(
            sleepDurationMinutes = sleepMinutes,
            sleepWarning = sleepWarning,
            isSleeping = isSleeping,
            sleepRemainingSeconds = sleepRemainingSeconds,
            sleepProgressPercent = sleepProgressPercent,
            minutesUntilSleep = secondsUntilSleep / 60,
            freeMinutesUntilSleep = displayedLeisureSeconds / 60,
            freeSecondsUntilSleep = displayedLeisureSeconds,
            totalEstimatedMinutes = priorities.sumOf { it.estimatedDurationMinutes.coerceAtLeast(MIN_ESTIMATED_MINUTES) },
            blockedPriorityLocalIds = blockedIds,
            priorityStartWindowsSeconds = windows,
            nextPriorityTitle = nextTitle,
            nextPriorityStartWindowSeconds = nextWindow,
        )
    }

    /**
     * The default todayEpochDay is read once, when the factory is constructed, and every ViewModel
     * it creates shares that day.
     */
    class Factory(
        private val observeDailyPrioritiesUseCase: ObserveDailyPrioritiesUseCase,
        private val observePriorityTemplatesUseCase: ObservePriorityTemplatesUseCase,
        private val saveDailyPrioritiesUseCase: SaveDailyPrioritiesUseCase,
        private val savePriorityTemplateUseCase: SavePriorityTemplateUseCase,
        private val copyYesterdayPrioritiesUseCase: CopyYesterdayPrioritiesUseCase,
        private val sprintTimerManager: SprintTimerManager,
        private val todayEpochDay: Long = LocalDate.now().toEpochDay(),
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any class that DailyPrioritiesViewModel cannot be assigned to fails with
            // IllegalArgumentException before anything is built.
            require(modelClass.isAssignableFrom(DailyPrioritiesViewModel::class.java))
            return DailyPrioritiesViewModel(
                todayEpochDay = todayEpochDay,
                observeDailyPrioritiesUseCase = observeDailyPrioritiesUseCase,
                observePriorityTemplatesUseCase = observePriorityTemplatesUseCase,
                saveDailyPrioritiesUseCase = saveDailyPrioritiesUseCase,
                savePriorityTemplateUseCase = savePriorityTemplateUseCase,
                copyYesterdayPrioritiesUseCase = copyYesterdayPrioritiesUseCase,
                sprintTimerManager = sprintTimerManager,
            ) as T
        }
    }

    /**
     * MAX_PRIORITIES caps both the row list and the rows taken from a template.
     * MIN_VISIBLE_PRIORITIES is the padding target of ensureMinimumRows. MIN_ESTIMATED_MINUTES is
     * the floor for estimates and for unstarted rows in the time budget.
     */
    companion object {
        internal const val MAX_PRIORITIES = 7
        private const val MAX_BUDGET_LABEL_LENGTH = 21
        private const val MIN_VISIBLE_PRIORITIES = 3
        private const val MIN_ESTIMATED_MINUTES = 15
    }
}
