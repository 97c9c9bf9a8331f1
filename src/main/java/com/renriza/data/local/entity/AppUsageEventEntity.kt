/*
 * Records one usage event of an app package at an epoch-millisecond time; duration and sprint link
 * are nullable.
 */
package com.renriza.data.local.entity

import com.renriza.domain.model.AppUsageEventType

data class AppUsageEventEntity(
    val id: Long = 0,
    val packageName: String,
    val appName: String?,
    val eventType: AppUsageEventType,
    val occurredAtEpochMillis: Long,
    val durationMillis: Long?,
    val sprintSessionId: Long?,
)
