/*
 * Room data access for the app_usage_events table. The three observe queries return Flows that
 * Room re-emits whenever the table changes, each sorted newest first, while the suspend calls
 * read, insert, update and delete single rows by primary key.
 */
package com.renriza.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renriza.data.local.entity.AppUsageEventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AppUsageEventDao {
    /**
     * The id DESC tie-break gives events with the same occurredAtEpochMillis a stable order across
     * emissions.
     */
    @Query(
        """
            SELECT * FROM app_usage_events
            ORDER BY occurredAtEpochMillis DESC, id DESC
            """,
    )
    fun observeAll(): Flow<List<AppUsageEventEntity>>

    @Query(
        """
            SELECT * FROM app_usage_events
            WHERE packageName = :packageName
            ORDER BY occurredAtEpochMillis DESC, id DESC
            """,
    )
    fun observeByPackage(packageName: String): Flow<List<AppUsageEventEntity>>

    @Query(
        """
            SELECT * FROM app_usage_events
            WHERE sprintSessionId = :sprintSessionId
            ORDER BY occurredAtEpochMillis DESC, id DESC
            """,
    )
    fun observeForSprintSession(sprintSessionId: Long): Flow<List<AppUsageEventEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM app_usage_events WHERE id = :id")
    suspend fun getById(id: Long): AppUsageEventEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(event: AppUsageEventEntity): Long

    @Update
    suspend fun update(event: AppUsageEventEntity)

    /**
     * Room matches the row to delete by the entity's primary key.
     */
    @Delete
    suspend fun delete(event: AppUsageEventEntity)

    /**
     * Deletes without loading the row first; an unknown id removes nothing.
     */
    @Query("DELETE FROM app_usage_events WHERE id = :id")
    suspend fun deleteById(id: Long)
}
