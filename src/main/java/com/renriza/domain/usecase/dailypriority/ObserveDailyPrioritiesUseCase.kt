/*
 * Exposes one day's priorities as a flow by passing the epoch day straight to the repository's
 * observeByDate, with no mapping or filtering.
 */
package com.renriza.domain.usecase.dailypriority

import com.renriza.domain.model.DailyPriority
import com.renriza.domain.repository.DailyPriorityRepository
import kotlinx.coroutines.flow.Flow

class ObserveDailyPrioritiesUseCase(
    private val repository: DailyPriorityRepository
) {
    operator fun invoke(priorityDateEpochDay: Long): Flow<List<DailyPriority>> =
        repository.observeByDate(priorityDateEpochDay)
}
