/*
 * Declares storage for daily priorities grouped by epoch day, with single-item suspend calls,
 * date-scoped reads, replaces and deletes, and flows that observe either every priority or one
 * day's list.
 */
package com.renriza.domain.repository

import com.renriza.domain.model.DailyPriority
import kotlinx.coroutines.flow.Flow

interface DailyPriorityRepository {
    suspend fun create(priority: DailyPriority): Long
    suspend fun update(priority: DailyPriority)
    suspend fun delete(priority: DailyPriority)
    suspend fun deleteById(id: Long)
    suspend fun getById(id: Long): DailyPriority?
    suspend fun getByDate(priorityDateEpochDay: Long): List<DailyPriority>
    /**
     * SaveDailyPrioritiesUseCase hands its whole normalized list for the day to this call, with
     * every id already reset to 0L.
     */
    suspend fun replaceByDate(priorityDateEpochDay: Long, priorities: List<DailyPriority>)
    suspend fun deleteByDate(priorityDateEpochDay: Long)
    fun observeAll(): Flow<List<DailyPriority>>
    fun observeByDate(priorityDateEpochDay: Long): Flow<List<DailyPriority>>
}
