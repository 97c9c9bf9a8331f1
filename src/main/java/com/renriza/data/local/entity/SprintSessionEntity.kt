/*
 * Defines the Room row for the sprint_sessions table, holding one sprint session.
 */
package com.renriza.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renriza.domain.model.SprintSessionStatus

/**
 * With autoGenerate, an insert whose id is 0 lets Room assign the next key.
 */
@Entity(tableName = "sprint_sessions")
data class SprintSessionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val title: String,
    val startedAtEpochMillis: Long,
    val endedAtEpochMillis: Long?,
    val plannedDurationMinutes: Int,
    val completedDurationMinutes: Int,
    val status: SprintSessionStatus,
    val notes: String?,
)
