package com.renriza.data.repository

import com.renriza.data.local.dao.SprintSessionDao
import com.renriza.data.mapper.toDomain
import com.renriza.data.mapper.toEntity
import com.renriza.domain.model.SprintSession
import com.renriza.domain.repository.SprintSessionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultSprintSessionRepository(
    private val dao: SprintSessionDao
) : SprintSessionRepository {

    /**
     * Maps the whole list on each DAO emission.
     */
    override fun observeAll(): Flow<List<SprintSession>> =
        dao.observeAll().map { list -> list.map { it.toDomain() } }

    /**
     * Emits every RUNNING session, newest start first, as the DAO query selects them.
     */
    override fun observeActive(): Flow<List<SprintSession>> =
        dao.observeActive().map { list -> list.map { it.toDomain() } }

    /**
     * Yields null when the DAO returns no row.
     */
    override suspend fun getById(id: Long): SprintSession? =
        dao.getById(id)?.toDomain()

    /**
     * Returns the DAO's insert result unchanged.
     */
    override suspend fun create(session: SprintSession): Long =
        dao.insert(session.toEntity())

    override suspend fun update(session: SprintSession) {
        dao.update(session.toEntity())
    }

    override suspend fun delete(session: SprintSession) {
        dao.delete(session.toEntity())
    }

    /**
     * Passes only the id, with no mapping.
     */
    override suspend fun deleteById(id: Long) {
        dao.deleteById(id)
    }
}
