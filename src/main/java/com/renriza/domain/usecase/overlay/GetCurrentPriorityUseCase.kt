/*
 * Watches one day's priorities and reduces each emitted list to the single priority to display.
 */
package com.renriza.domain.usecase.overlay

import com.renriza.domain.model.DailyPriority
import com.renriza.domain.repository.DailyPriorityRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class GetCurrentPriorityUseCase(
    private val repository: DailyPriorityRepository,
) {
    /**
     * The first unfinished item wins; if all are completed the first item is used, and an empty
     * list gives null.
     */
    operator fun invoke(todayEpochDay: Long): Flow<DailyPriority?> =
        repository.observeByDate(todayEpochDay).map { priorities ->
            priorities.firstOrNull { !it.isCompleted } ?: priorities.firstOrNull()
        }
}
