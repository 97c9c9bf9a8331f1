/*
 * Declares storage for sprint sessions: suspend calls create, update, delete and fetch a session
 * by id, and flows observe either all sessions or only the active ones.
 */
package com.renriza.domain.repository

import com.renriza.domain.model.SprintSession
import kotlinx.coroutines.flow.Flow

interface SprintSessionRepository {
    suspend fun create(session: SprintSession): Long
    suspend fun update(session: SprintSession)
    suspend fun delete(session: SprintSession)
    suspend fun deleteById(id: Long)
    suspend fun getById(id: Long): SprintSession?
    fun observeAll(): Flow<List<SprintSession>>
    fun observeActive(): Flow<List<SprintSession>>
}
