/*
 * Holds one priority row as edited on screen, with a default 15-minute estimate, zero focus
 * minutes and collapsed notes.
 */
package com.renriza.presentation.dailypriorities

data class EditableDailyPriority(
    val localId: Long,
    val title: String = "",
    val notes: String = "",
    val estimatedDurationMinutes: Int = 15,
    val completedFocusMinutes: Int = 0,
    val isCompleted: Boolean = false,
    val createdAtEpochMillis: Long = 0L,
    val areNotesExpanded: Boolean = false,
)
