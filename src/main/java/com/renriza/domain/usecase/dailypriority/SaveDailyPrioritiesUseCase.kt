/*
 * Validates and normalizes a day's priority list, then replaces that day's stored priorities with
 * the result in a single repository call.
 */
package com.renriza.domain.usecase.dailypriority

import com.renriza.domain.model.DailyPriority
import com.renriza.domain.repository.DailyPriorityRepository

class SaveDailyPrioritiesUseCase(
    private val repository: DailyPriorityRepository
) {
    suspend operator fun invoke(
        priorityDateEpochDay: Long,
        priorities: List<DailyPriority>
    ) {
        // A list longer than MAX_PRIORITIES throws IllegalArgumentException before anything is
        // written.
        require(priorities.size <= MAX_PRIORITIES) {
            "Daily priorities are limited to $MAX_PRIORITIES items."
        }
        val now = System.currentTimeMillis()
        // Blank titles are dropped after the size check, and sortOrder follows position among the
        // remaining items, so titles "A", " ", "B" get orders 0 and 1. Notes that are blank after
        // trimming become null, negative minutes become 0, and a createdAt of 0 or less is
        // replaced with now.
        val normalizedPriorities = priorities
            .take(MAX_PRIORITIES)
            .filter { it.title.isNotBlank() }
            .mapIndexed { index, priority ->
                priority.copy(
                    id = 0L,
                    priorityDateEpochDay = priorityDateEpochDay,
                    sortOrder = index,
                    title = priority.title.trim(),
                    notes = priority.notes?.trim()?.takeIf { it.isNotBlank() },
                    estimatedDurationMinutes = priority.estimatedDurationMinutes.coerceAtLeast(0),
                    completedFocusMinutes = priority.completedFocusMinutes.coerceAtLeast(0),
                    createdAtEpochMillis = priority.createdAtEpochMillis.takeIf { it > 0L } ?: now,
                    updatedAtEpochMillis = now
                )
            }
        repository.replaceByDate(priorityDateEpochDay, normalizedPriorities)
    }

    companion object {
        const val MAX_PRIORITIES = 7
    }
}
