/*
 * Converts app usage events between the Room entity and the domain model, copying every field by
 * name in both directions so higher layers can work without storage types.
 */
package com.renriza.data.mapper

import com.renriza.data.local.entity.AppUsageEventEntity
import com.renriza.domain.model.AppUsageEvent

fun AppUsageEventEntity.toDomain(): AppUsageEvent {
    return AppUsageEvent(
        id = id,
        packageName = packageName,
        appName = appName,
        eventType = eventType,
        occurredAtEpochMillis = occurredAtEpochMillis,
        durationMillis = durationMillis,
        sprintSessionId = sprintSessionId,
    )
}

/**
 * The id is kept as is, so the entity points at the same row the event was read from.
 */
fun AppUsageEvent.toEntity(): AppUsageEventEntity {
    return AppUsageEventEntity(
        id = id,
        packageName = packageName,
        appName = appName,
        eventType = eventType,
        occurredAtEpochMillis = occurredAtEpochMillis,
        durationMillis = durationMillis,
        sprintSessionId = sprintSessionId,
    )
}
