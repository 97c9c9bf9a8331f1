/*
 * Holds one priority for the day given as an epoch day, with its sort order, estimated minutes and
 * focus minutes done.
 */
package com.renriza.data.local.entity

data class DailyPriorityEntity(
    val id: Long = 0,
    val title: String,
    val notes: String?,
    val priorityDateEpochDay: Long,
    val sortOrder: Int,
    val estimatedDurationMinutes: Int,
    val completedFocusMinutes: Int,
    val isCompleted: Boolean,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
