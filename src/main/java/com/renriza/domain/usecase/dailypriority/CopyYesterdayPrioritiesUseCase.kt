/*
 * Copies the previous day's priorities onto a given day by reading them from the repository,
 * resetting them and passing them to SaveDailyPrioritiesUseCase, then returns how many were
 * copied.
 */
package com.renriza.domain.usecase.dailypriority

import com.renriza.domain.model.DailyPriority
import com.renriza.domain.repository.DailyPriorityRepository

class CopyYesterdayPrioritiesUseCase(
    private val repository: DailyPriorityRepository,
    private val saveDailyPrioritiesUseCase: SaveDailyPrioritiesUseCase
) {
    suspend operator fun invoke(todayEpochDay: Long): Int {
        // Reads day todayEpochDay - 1 (today 19000 reads 18999) and keeps at most MAX_PRIORITIES.
        // Progress and completion are cleared, and the zeroed timestamps make the save stamp the
        // current time.
        val yesterdayPriorities = repository.getByDate(todayEpochDay - 1L)
            .take(SaveDailyPrioritiesUseCase.MAX_PRIORITIES)
            .map { priority ->
                priority.copy(
                    id = 0L,
                    priorityDateEpochDay = todayEpochDay,
                    completedFocusMinutes = 0,
                    isCompleted = false,
                    createdAtEpochMillis = 0L,
                    updatedAtEpochMillis = 0L
                )
            }

        // Returns 0 without saving, so an existing list for today is left as it is when yesterday
        // had none.
        if (yesterdayPriorities.isEmpty()) return 0

        saveDailyPrioritiesUseCase(priorityDateEpochDay = todayEpochDay, priorities = yesterdayPriorities)
        return yesterdayPriorities.size
    }
}
