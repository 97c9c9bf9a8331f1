/*
 * Declares storage for app usage events: suspend calls create, update, delete and fetch single
 * events by id, while the observe methods return flows of event lists, either all events or those
 * for one package or one sprint session.
 */
package com.renriza.domain.repository

import com.renriza.domain.model.AppUsageEvent
import kotlinx.coroutines.flow.Flow

interface AppUsageEventRepository {
    suspend fun create(event: AppUsageEvent): Long
    suspend fun update(event: AppUsageEvent)
    suspend fun delete(event: AppUsageEvent)
    suspend fun deleteById(id: Long)
    suspend fun getById(id: Long): AppUsageEvent?
    fun observeAll(): Flow<List<AppUsageEvent>>
    fun observeByPackage(packageName: String): Flow<List<AppUsageEvent>>
    fun observeForSprintSession(sprintSessionId: Long): Flow<List<AppUsageEvent>>
}
