/*
 * Keeps each day's priorities in the daily_priorities table, keyed by an epoch-day number, through
 * Room. Insert, update and delete go through entity adapters built in init; insert and update
 * share one binder of all ten columns. Queries share one reader that maps rows back to entities.
 * Every write runs in a transaction via performSuspending, and replaceByDate wraps the interface's
 * default body in a single outer transaction. Reads order a day's rows by sortOrder ascending, and
 * the Flows re-query whenever daily_priorities changes.
 */
package com.renriza.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.renriza.data.local.entity.DailyPriorityEntity

import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class DailyPriorityDao_Impl(
  __db: RoomDatabase,
) : DailyPriorityDao {
  /**
   * The database each statement runs on. The adapters below are built once against it in init.
   */
  private val __db: RoomDatabase

  /**
   * Used by both insert and insertAll, so single and batch inserts bind rows the same way.
   */
  private val __insertAdapterOfDailyPriorityEntity: EntityInsertAdapter<DailyPriorityEntity>

  /**
   * Matches rows by id alone. The other fields of the passed entity are not bound.
   */
  private val __deleteAdapterOfDailyPriorityEntity: EntityDeleteOrUpdateAdapter<DailyPriorityEntity>

  /**
   * Sets all ten columns from the entity on the row with the same id.
   */
  private val __updateAdapterOfDailyPriorityEntity: EntityDeleteOrUpdateAdapter<DailyPriorityEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDailyPriorityEntity = object : EntityInsertAdapter<DailyPriorityEntity>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns a new key instead of storing 0.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `daily_priorities` (`id`,`title`,`notes`,`priorityDateEpochDay`,`sortOrder`,`estimatedDurationMinutes`,`completedFocusMinutes`,`isCompleted`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DailyPriorityEntity) {
        __bindDailyPriorityEntity(statement, entity)
      }
    }
    this.__deleteAdapterOfDailyPriorityEntity = object :
        EntityDeleteOrUpdateAdapter<DailyPriorityEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `daily_priorities` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DailyPriorityEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfDailyPriorityEntity = object :
        EntityDeleteOrUpdateAdapter<DailyPriorityEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `daily_priorities` SET `id` = ?,`title` = ?,`notes` = ?,`priorityDateEpochDay` = ?,`sortOrder` = ?,`estimatedDurationMinutes` = ?,`completedFocusMinutes` = ?,`isCompleted` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DailyPriorityEntity) {
        __bindDailyPriorityEntity(statement, entity)
        // Parameter 11 is the WHERE id. The SET also writes the id back, so an update never
        // changes the key.
        statement.bindLong(11, entity.id)
      }
    }
  }

  /**
   * Returns the new row id. With an id of 0, SQLite picks the key; a nonzero id is stored as
   * given. A clash with an existing row aborts and throws.
   */
  public override suspend fun insert(priority: DailyPriorityEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfDailyPriorityEntity.insertAndReturnId(_connection, priority)
    _result
  }

  /**
   * All rows go in one transaction, so a failure on any row rolls back the whole batch. The ids
   * come back in input order: three rows give three ids matching priorities[0], [1] and [2].
   */
  public override suspend fun insertAll(priorities: List<DailyPriorityEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> =
        __insertAdapterOfDailyPriorityEntity.insertAndReturnIdsList(_connection, priorities)
    _result
  }

  /**
   * The affected-row count is discarded, so updating an id that has no row does nothing and
   * reports nothing.
   */
  public override suspend fun update(priority: DailyPriorityEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfDailyPriorityEntity.handle(_connection, priority)
  }

  /**
   * Deletes the row with priority.id. A missing id is not reported.
   */
  public override suspend fun delete(priority: DailyPriorityEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfDailyPriorityEntity.handle(_connection, priority)
  }

  /**
   * Runs the interface's default body inside one transaction, so its deleteByDate and insertAll
   * calls join it and commit or roll back together.
   */
  public override suspend fun replaceByDate(priorityDateEpochDay: Long,
      priorities: List<DailyPriorityEntity>): Unit = performInTransactionSuspending(__db) {
    super@DailyPriorityDao_Impl.replaceByDate(priorityDateEpochDay, priorities)
  }

  /**
   * Emits a fresh list for one day each time daily_priorities changes, even when only other days'
   * rows change, because Room tracks changes per table.
   */
  public override fun observeByDate(priorityDateEpochDay: Long): Flow<List<DailyPriorityEntity>> {
    val _sql: String =
        "SELECT * FROM daily_priorities WHERE priorityDateEpochDay = ? ORDER BY sortOrder ASC"
    return createFlow(__db, false, arrayOf("daily_priorities")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, priorityDateEpochDay)
        val _result: MutableList<DailyPriorityEntity> = __readDailyPriorityEntityList(_stmt)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every day's rows, newest day first and then by sortOrder within a day. For example,
   * the rows for day 19001 come before those for day 19000.
   */
  public override fun observeAll(): Flow<List<DailyPriorityEntity>> {
    val _sql: String =
        "SELECT * FROM daily_priorities ORDER BY priorityDateEpochDay DESC, sortOrder ASC"
    return createFlow(__db, false, arrayOf("daily_priorities")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<DailyPriorityEntity> = __readDailyPriorityEntityList(_stmt)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The one-shot form of observeByDate with the same SQL, read outside a transaction. A day with
   * no rows gives an empty list.
   */
  public override suspend fun getByDate(priorityDateEpochDay: Long): List<DailyPriorityEntity> {
    val _sql: String =
        "SELECT * FROM daily_priorities WHERE priorityDateEpochDay = ? ORDER BY sortOrder ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, priorityDateEpochDay)
        val _result: MutableList<DailyPriorityEntity> = __readDailyPriorityEntityList(_stmt)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * firstOrNull makes a missing id return null rather than throw.
   */
  public override suspend fun getById(id: Long): DailyPriorityEntity? {
    val _sql: String = "SELECT * FROM daily_priorities WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: DailyPriorityEntity? = __readDailyPriorityEntityList(_stmt).firstOrNull()
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every priority of the given day in a single statement. A day with no rows deletes
   * nothing.
   */
  public override suspend fun deleteByDate(priorityDateEpochDay: Long) {
    val _sql: String = "DELETE FROM daily_priorities WHERE priorityDateEpochDay = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, priorityDateEpochDay)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one row by key without reading it first. A missing id is a no-op.
   */
  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM daily_priorities WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the ten columns of daily_priorities, in table order, to parameters 1 to 10.
   */
  private fun __bindDailyPriorityEntity(statement: SQLiteStatement, entity: DailyPriorityEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.title)
    // notes is the only nullable column in this table and gets an explicit NULL when absent.
    val _tmpNotes: String? = entity.notes
    if (_tmpNotes == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpNotes)
    }
    statement.bindLong(4, entity.priorityDateEpochDay)
    // Int fields are widened to Long for binding, so no value is lost on the way in.
    statement.bindLong(5, entity.sortOrder.toLong())
    statement.bindLong(6, entity.estimatedDurationMinutes.toLong())
    statement.bindLong(7, entity.completedFocusMinutes.toLong())
    // Stored as INTEGER 1 or 0.
    val _tmp: Int = if (entity.isCompleted) 1 else 0
    statement.bindLong(8, _tmp.toLong())
    statement.bindLong(9, entity.createdAtEpochMillis)
    statement.bindLong(10, entity.updatedAtEpochMillis)
  }

  /**
   * Reads every row of _stmt, which selects all columns of daily_priorities.
   */
  private fun __readDailyPriorityEntityList(_stmt: SQLiteStatement):
      MutableList<DailyPriorityEntity> {
    // Column positions are looked up by name once per query. A missing column throws before any
    // row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
    val _columnIndexOfPriorityDateEpochDay: Int = getColumnIndexOrThrow(_stmt,
        "priorityDateEpochDay")
    val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
    val _columnIndexOfEstimatedDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
        "estimatedDurationMinutes")
    val _columnIndexOfCompletedFocusMinutes: Int = getColumnIndexOrThrow(_stmt,
        "completedFocusMinutes")
    val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
    val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
        "createdAtEpochMillis")
    val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
        "updatedAtEpochMillis")
    val _result: MutableList<DailyPriorityEntity> = mutableListOf()
    // The loop ends when step returns false, so no matching rows leaves the list empty.
    while (_stmt.step()) {
      val _item: DailyPriorityEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpNotes: String?
      if (_stmt.isNull(_columnIndexOfNotes)) {
        _tmpNotes = null
      } else {
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
      }
      val _tmpPriorityDateEpochDay: Long
      _tmpPriorityDateEpochDay = _stmt.getLong(_columnIndexOfPriorityDateEpochDay)
      val _tmpSortOrder: Int
      // Int columns are read as Long and narrowed with toInt, which keeps only the low 32 bits.
      // Values written by this class came from Int, so they round-trip unchanged.
      _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
      val _tmpEstimatedDurationMinutes: Int
      _tmpEstimatedDurationMinutes = _stmt.getLong(_columnIndexOfEstimatedDurationMinutes).toInt()
      val _tmpCompletedFocusMinutes: Int
      _tmpCompletedFocusMinutes = _stmt.getLong(_columnIndexOfCompletedFocusMinutes).toInt()
      val _tmpIsCompleted: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
      // Any nonzero stored value reads as true. For example, 2 gives true, and only 0 gives false.
      _tmpIsCompleted = _tmp != 0
      val _tmpCreatedAtEpochMillis: Long
      _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
      val _tmpUpdatedAtEpochMillis: Long
      _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
      // Arguments are positional and must follow DailyPriorityEntity's constructor order.
      _item =
          DailyPriorityEntity(_tmpId,_tmpTitle,_tmpNotes,_tmpPriorityDateEpochDay,_tmpSortOrder,_tmpEstimatedDurationMinutes,_tmpCompletedFocusMinutes,_tmpIsCompleted,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Empty because no column of daily_priorities goes through a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
