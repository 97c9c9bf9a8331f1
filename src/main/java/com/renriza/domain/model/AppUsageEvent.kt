/*
 * Immutable record of one timestamped app usage event, optionally carrying a duration and a sprint
 * session id.
 */
package com.renriza.domain.model

data class AppUsageEvent(
    val id: Long = 0,
    val packageName: String,
    val appName: String? = null,
    val eventType: AppUsageEventType,
    val occurredAtEpochMillis: Long,
    val durationMillis: Long? = null,
    val sprintSessionId: Long? = null
)
