/*
 * Converts daily priorities between the Room entity and the domain model, copying each field one
 * to one in both directions.
 */
package com.renriza.data.mapper

import com.renriza.data.local.entity.DailyPriorityEntity
import com.renriza.domain.model.DailyPriority

/**
 * If a field with a default value is added to the domain model and not listed here, it takes that
 * default without warning instead of the stored value.
 */
fun DailyPriorityEntity.toDomain(): DailyPriority {
    return DailyPriority(
        id = id,
        title = title,
        notes = notes,
        priorityDateEpochDay = priorityDateEpochDay,
        sortOrder = sortOrder,
        estimatedDurationMinutes = estimatedDurationMinutes,
        completedFocusMinutes = completedFocusMinutes,
        isCompleted = isCompleted,
        createdAtEpochMillis = createdAtEpochMillis,
        updatedAtEpochMillis = updatedAtEpochMillis,
    )
}

/**
 * The stored timestamps are passed through unchanged. Any update to updatedAtEpochMillis has to
 * happen before this call.
 */
fun DailyPriority.toEntity(): DailyPriorityEntity {
    return DailyPriorityEntity(
        id = id,
        title = title,
        notes = notes,
        priorityDateEpochDay = priorityDateEpochDay,
        sortOrder = sortOrder,
        estimatedDurationMinutes = estimatedDurationMinutes,
        completedFocusMinutes = completedFocusMinutes,
        isCompleted = isCompleted,
        createdAtEpochMillis = createdAtEpochMillis,
        updatedAtEpochMillis = updatedAtEpochMillis,
    )
}
