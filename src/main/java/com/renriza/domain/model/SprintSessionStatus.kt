/*
 * Lists the lifecycle states a sprint session's status can take; PLANNED is the default.
 */
package com.renriza.domain.model

enum class SprintSessionStatus {
    PLANNED,
    RUNNING,
    PAUSED,
    COMPLETED,
    CANCELLED
}
