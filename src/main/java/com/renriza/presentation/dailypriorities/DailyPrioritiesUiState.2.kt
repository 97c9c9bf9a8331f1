package com.renriza.presentation.dailypriorities

import com.renriza.domain.model.SprintTimerState

/**
 * Every field has a default, so DailyPrioritiesUiState() is a complete starting state, and a data
 * class lets each field change through copy(). The default sleep window runs 23:30 to 07:00 and
 * crosses midnight: 30 + 420 = 450 minutes. Duration fields carry their unit in the name, so
 * convert before comparing.
 */
data class DailyPrioritiesUiState(
    val priorities: List<EditableDailyPriority> = emptyList(),
    val canAddMore: Boolean = true,
    val isSaving: Boolean = false,
    val isTemplateDialogVisible: Boolean = false,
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
