/*
 * Converts sprint sessions between the Room entity and the domain model, copying all eight fields
 * by name in both directions, including the nullable end time and notes.
 */
package com.renriza.data.mapper

import com.renriza.data.local.entity.SprintSessionEntity
import com.renriza.domain.model.SprintSession

fun SprintSessionEntity.toDomain(): SprintSession {
    return SprintSession(
        id = id,
        title = title,
        startedAtEpochMillis = startedAtEpochMillis,
        endedAtEpochMillis = endedAtEpochMillis,
        plannedDurationMinutes = plannedDurationMinutes,
        completedDurationMinutes = completedDurationMinutes,
        status = status,
        notes = notes,
    )
}

/**
 * The nullable endedAtEpochMillis and notes pass through as they are, so a null on either side
 * stays null in storage.
 */
fun SprintSession.toEntity(): SprintSessionEntity {
    return SprintSessionEntity(
        id = id,
        title = title,
        startedAtEpochMillis = startedAtEpochMillis,
        endedAtEpochMillis = endedAtEpochMillis,
        plannedDurationMinutes = plannedDurationMinutes,
        completedDurationMinutes = completedDurationMinutes,
        status = status,
        notes = notes,
    )
}
