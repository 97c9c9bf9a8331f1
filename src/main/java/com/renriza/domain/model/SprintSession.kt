/*
 * Holds one sprint session as an immutable value: title, start time, optional end time, planned
 * and completed minutes, lifecycle status and optional notes.
 */
package com.renriza.domain.model

data class SprintSession(
    val id: Long = 0,
    val title: String,
    val startedAtEpochMillis: Long,
    val endedAtEpochMillis: Long? = null,
    val plannedDurationMinutes: Int,
    val completedDurationMinutes: Int = 0,
    val status: SprintSessionStatus = SprintSessionStatus.PLANNED,
    val notes: String? = null
)
