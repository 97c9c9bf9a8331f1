/*
 * Stores a new running sprint session that starts at the current time and returns the Long given
 * back by the repository's create call.
 */
package com.renriza.domain.usecase.overlay

import com.renriza.domain.model.SprintSession
import com.renriza.domain.model.SprintSessionStatus
import com.renriza.domain.repository.SprintSessionRepository

class StartSprintSessionUseCase(
    private val repository: SprintSessionRepository,
) {
    /**
     * A blank or whitespace-only title becomes "Focus sprint"; the end time starts null and
     * completed minutes start at zero.
     */
    suspend operator fun invoke(
        title: String,
        durationMinutes: Int = DEFAULT_DURATION_MINUTES,
    ): Long {
        val now = System.currentTimeMillis()
        return repository.create(
            SprintSession(
                title = title.ifBlank { "Focus sprint" },
                startedAtEpochMillis = now,
                endedAtEpochMillis = null,
                plannedDurationMinutes = durationMinutes,
                completedDurationMinutes = 0,
                status = SprintSessionStatus.RUNNING,
            ),
        )
    }

    companion object {
        /**
         * Planned length used when callers omit durationMinutes.
         */
        const val DEFAULT_DURATION_MINUTES = 15
    }
}
