/*
 * Holds the whole screen state for daily priorities: editable rows, the template dialog and
 * picker, the sleep schedule, obligation and commitment lists, derived time budgets, the sprint
 * timer snapshot, and message and reset-loss values paired with ids. Every field has a default, so
 * a no-argument instance is a usable starting state. The default obligation and commitment lists
 * come from the two factory functions below.
 */
package com.renriza.presentation.dailypriorities

import com.renriza.domain.model.SprintTimerState

/**
 * Immutable snapshot that is replaced through copy. Defaults put sleep at 23:30 and wake at 07:00.
 * Time summary counters start at zero, and protectedLeisureSeconds and the next-priority fields
 * start as null. The blocked set and the start-window map use Long keys.
 */
data class DailyPrioritiesUiState(
    val priorities: List<EditableDailyPriority> = emptyList(),
    val canAddPriority: Boolean = true,
    val isBusy: Boolean = false,
    val isTemplateDialogOpen: Boolean = false,
    val isTemplatePickerExpanded: Boolean = false,
    val templateName: String = "",
    val templates: List<EditablePriorityTemplate> = emptyList(),
    val sleepAtHour: Int = 23,
    val sleepAtMinute: Int = 30,
    val wakeAtHour: Int = 7,
    val wakeAtMinute: Int = 0,
    val isSleepScheduleExpanded: Boolean = false,
    val sleepDurationMinutes: Long = 0,
    val sleepWarning: String? = null,
    val isSleeping: Boolean = false,
    val sleepRemainingSeconds: Long = 0,
    val sleepProgressPercent: Double = 0.0,
    val obligations: List<EditableObligation> = defaultObligations(),
    val areObligationsExpanded: Boolean = false,
    val commitments: List<EditableObligation> = defaultCommitments(),
    val areCommitmentsExpanded: Boolean = false,
    val minutesUntilSleep: Long = 0,
    val freeMinutesUntilSleep: Long = 0,
    val freeSecondsUntilSleep: Long = 0,
    val protectedLeisureSeconds: Long? = null,
    val totalEstimatedMinutes: Int = 0,
    val blockedPriorityLocalIds: Set<Long> = emptySet(),
    val priorityStartWindowsSeconds: Map<Long, Long> = emptyMap(),
    val nextPriorityTitle: String? = null,
    val nextPriorityStartWindowSeconds: Long? = null,
    val timeEditDialog: TimeEditDialogState? = null,
    val sprintTimerState: SprintTimerState = SprintTimerState(),
    val resetLossEventId: Long = 0,
    val resetLossSeconds: Long = 0,
    val messageId: Long = 0,
    val message: String? = null
)

/**
 * Builds a fresh list of eight default obligations on each call. Each has a stable string key, a
 * label, a numeric value and a description, and the value is zero for Work and Errands.
 */
fun defaultObligations(): List<EditableObligation> =
    listOf(
        EditableObligation("eating", "Eating", 90, description = "Meals, prep, cleanup."),
        EditableObligation("personal-care", "Personal care", 45, description = "Bathroom, shower, getting ready."),
        EditableObligation("work", "Work", 0, description = "Job, classes, fixed commitments."),
        EditableObligation("transportation", "Transportation", 30, description = "Driving, walking, waiting."),
        EditableObligation("household-chores", "Household chores", 30, description = "Cleaning, laundry, dishes."),
        EditableObligation("errands", "Errands", 0, description = "Shopping, admin, appointments."),
        EditableObligation("socializing", "Socializing", 30, description = "Messages, calls, people time."),
        EditableObligation("messaging", "WhatsApp / messaging", 15, description = "Texts, voice notes, calls."),
    )

/**
 * Three commitment defaults built the same way, but flagged with isCommitment = true and passing
 * no description.
 */
fun defaultCommitments(): List<EditableObligation> =
    listOf(
        EditableObligation("shopping", "Shopping / errands", 30, isCommitment = true),
        EditableObligation("appointment", "Appointment / cita", 60, isCommitment = true),
        EditableObligation("meeting", "Meeting / friends", 60, isCommitment = true),
    )
