/*
 * Stores each day's ordered priorities in daily_priorities, keyed by an epoch-day number.
 * Observers and one-shot reads return a day's rows sorted by sortOrder. replaceByDate swaps a
 * whole day's list inside one transaction, so the delete and the inserts commit or roll back
 * together.
 */
package com.renriza.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.renriza.data.local.entity.DailyPriorityEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DailyPriorityDao {
    @Query(
        """
            SELECT * FROM daily_priorities
            WHERE priorityDateEpochDay = :priorityDateEpochDay
            ORDER BY sortOrder ASC
            """,
    )
    fun observeByDate(priorityDateEpochDay: Long): Flow<List<DailyPriorityEntity>>

    /**
     * Sorting newest day first and then by sortOrder keeps each day's rows grouped and in display
     * order.
     */
    @Query(
        """
            SELECT * FROM daily_priorities
            ORDER BY priorityDateEpochDay DESC, sortOrder ASC
            """,
    )
    fun observeAll(): Flow<List<DailyPriorityEntity>>

    /**
     * One-shot counterpart of observeByDate; returns an empty list when the day has no rows.
     */
    @Query(
        """
            SELECT * FROM daily_priorities
            WHERE priorityDateEpochDay = :priorityDateEpochDay
            ORDER BY sortOrder ASC
            """,
    )
    suspend fun getByDate(priorityDateEpochDay: Long): List<DailyPriorityEntity>

    @Query("SELECT * FROM daily_priorities WHERE id = :id")
    suspend fun getById(id: Long): DailyPriorityEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(priority: DailyPriorityEntity): Long

    /**
     * With ABORT, a conflicting row fails the whole call. Inside replaceByDate, that failure also
     * rolls back the preceding delete.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAll(priorities: List<DailyPriorityEntity>): List<Long>

    @Transaction
    suspend fun replaceByDate(priorityDateEpochDay: Long, priorities: List<DailyPriorityEntity>) {
        // Deleting first makes the result an exact replacement. For example, a day with three rows
        // given two new ones ends with exactly those two.
        deleteByDate(priorityDateEpochDay)
        // An empty list therefore just clears the day.
        if (priorities.isNotEmpty()) {
            insertAll(priorities)
        }
    }

    @Update
    suspend fun update(priority: DailyPriorityEntity)

    @Delete
    suspend fun delete(priority: DailyPriorityEntity)

    /**
     * replaceByDate calls this as its first step.
     */
    @Query("DELETE FROM daily_priorities WHERE priorityDateEpochDay = :priorityDateEpochDay")
    suspend fun deleteByDate(priorityDateEpochDay: Long)

    @Query("DELETE FROM daily_priorities WHERE id = :id")
    suspend fun deleteById(id: Long)
}
