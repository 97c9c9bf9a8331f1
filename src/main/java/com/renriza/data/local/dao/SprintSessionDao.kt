package com.renriza.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renriza.data.local.entity.SprintSessionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SprintSessionDao {
    @Query("SELECT * FROM sprint_sessions ORDER BY startedAtEpochMillis DESC, id DESC")
    fun observeAll(): Flow<List<SprintSessionEntity>>

    /**
     * Keeps sessions whose status is RUNNING, the active state. With no id tie-break, sessions
     * sharing a start time come in no fixed order.
     */
    @Query("SELECT * FROM sprint_sessions WHERE status = 'RUNNING' ORDER BY startedAtEpochMillis DESC")
    fun observeActive(): Flow<List<SprintSessionEntity>>

    @Query("SELECT * FROM sprint_sessions WHERE id = :id")
    suspend fun getById(id: Long): SprintSessionEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(session: SprintSessionEntity): Long

    /**
     * Matches by primary key. An unknown id updates nothing.
     */
    @Update
    suspend fun update(session: SprintSessionEntity)

    @Delete
    suspend fun delete(session: SprintSessionEntity)

    @Query("DELETE FROM sprint_sessions WHERE id = :id")
    suspend fun deleteById(id: Long)
}
