package com.renriza.data.repository

import com.renriza.data.local.dao.DailyPriorityDao
import com.renriza.data.mapper.toDomain
import com.renriza.data.mapper.toEntity
import com.renriza.domain.model.DailyPriority
import com.renriza.domain.repository.DailyPriorityRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultDailyPriorityRepository(
    private val dao: DailyPriorityDao
) : DailyPriorityRepository {

    override fun observeAll(): Flow<List<DailyPriority>> {
        // Mapping sits inside the flow, so every new DAO emission reaches collectors as a fresh
        // domain list.
        return dao.observeAll().map { entities -> entities.map { it.toDomain() } }
    }

    override fun observeByDate(priorityDateEpochDay: Long): Flow<List<DailyPriority>> {
        return dao.observeByDate(priorityDateEpochDay).map { entities -> entities.map { it.toDomain() } }
    }

    override suspend fun getById(id: Long): DailyPriority? {
        // A null from the DAO, meaning no row has that id, is returned as null rather than mapped.
        return dao.getById(id)?.toDomain()
    }

    override suspend fun getByDate(priorityDateEpochDay: Long): List<DailyPriority> {
        return dao.getByDate(priorityDateEpochDay).map { it.toDomain() }
    }

    override suspend fun create(priority: DailyPriority): Long {
        // The returned Long is whatever the DAO's insert yields for the new row.
        return dao.insert(priority.toEntity())
    }

    override suspend fun update(priority: DailyPriority) {
        dao.update(priority.toEntity())
    }

    override suspend fun replaceByDate(priorityDateEpochDay: Long, priorities: List<DailyPriority>) {
        // The whole replacement for one date goes to the DAO in a single call. An empty list is
        // passed through as an empty entity list.
        dao.replaceByDate(priorityDateEpochDay, priorities.map { it.toEntity() })
    }

    override suspend fun delete(priority: DailyPriority) {
        dao.delete(priority.toEntity())
    }

    override suspend fun deleteById(id: Long) {
        dao.deleteById(id)
    }

    override suspend fun deleteByDate(priorityDateEpochDay: Long) {
        dao.deleteByDate(priorityDateEpochDay)
    }
}
