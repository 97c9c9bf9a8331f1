/*
 * Immutable day-scoped task, keyed by epoch day and sortOrder, comparing estimated minutes with
 * the focus minutes completed so far.
 */
package com.renriza.domain.model

data class DailyPriority(
    val id: Long = 0,
    val title: String,
    val notes: String? = null,
    val priorityDateEpochDay: Long,
    val sortOrder: Int,
    val estimatedDurationMinutes: Int = 0,
    val completedFocusMinutes: Int = 0,
    val isCompleted: Boolean = false,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long
)
