/*
 * Lists the states a timer snapshot can hold; IDLE is its default.
 */
package com.renriza.domain.model

enum class SprintTimerStatus {
    IDLE,
    RUNNING,
    PAUSED,
    COMPLETED
}
