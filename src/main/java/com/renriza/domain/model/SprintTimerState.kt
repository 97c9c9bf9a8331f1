/*
 * Snapshot of a countdown timer; with every default it is IDLE, with no session, zero seconds and
 * no saved paused times.
 */
package com.renriza.domain.model

data class SprintTimerState(
    val sessionId: Long? = null,
    val priorityLocalId: Long? = null,
    val title: String = "",
    val totalSeconds: Int = 0,
    val remainingSeconds: Int = 0,
    val status: SprintTimerStatus = SprintTimerStatus.IDLE,
    val pausedRemainingSeconds: Map<Long, Int> = emptyMap()
)
