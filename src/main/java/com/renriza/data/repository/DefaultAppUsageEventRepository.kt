package com.renriza.data.repository

import com.renriza.data.local.dao.AppUsageEventDao
import com.renriza.data.mapper.toDomain
import com.renriza.data.mapper.toEntity
import com.renriza.domain.model.AppUsageEvent
import com.renriza.domain.repository.AppUsageEventRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultAppUsageEventRepository(
    private val dao: AppUsageEventDao
) : AppUsageEventRepository {

    /**
     * Each list the DAO emits is mapped element by element, so subscribers get a new domain list
     * on every emission.
     */
    override fun observeAll(): Flow<List<AppUsageEvent>> =
        dao.observeAll().map { list -> list.map { it.toDomain() } }

    override fun observeByPackage(packageName: String): Flow<List<AppUsageEvent>> =
        dao.observeByPackage(packageName).map { list -> list.map { it.toDomain() } }

    override fun observeForSprintSession(sprintSessionId: Long): Flow<List<AppUsageEvent>> =
        dao.observeForSprintSession(sprintSessionId).map { list -> list.map { it.toDomain() } }

    /**
     * A null from the DAO stays null, so the mapper only runs on a found row.
     */
    override suspend fun getById(id: Long): AppUsageEvent? =
        dao.getById(id)?.toDomain()

    /**
     * Passes back the DAO's insert result unchanged.
     */
    override suspend fun create(event: AppUsageEvent): Long =
        dao.insert(event.toEntity())

    override suspend fun update(event: AppUsageEvent) {
        dao.update(event.toEntity())
    }

    override suspend fun delete(event: AppUsageEvent) {
        dao.delete(event.toEntity())
    }

    override suspend fun deleteById(id: Long) {
        dao.deleteById(id)
    }
}
