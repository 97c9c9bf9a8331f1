/*
 * Stores and reads app usage events in the app_usage_events table through Room. Three entity
 * adapters are built once in init: insert and update share one binder of all seven columns, and
 * delete binds only the id. Every query shares one row reader that maps columns by name. Writes
 * run in a transaction through performSuspending, and the one-shot read runs outside one. The
 * observe methods return Flows that Room re-runs whenever app_usage_events changes. Lists come
 * newest first, and equal timestamps are ordered by higher id.
 */
package com.renriza.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.renriza.data.local.Converters
import com.renriza.data.local.entity.AppUsageEventEntity
import com.renriza.domain.model.AppUsageEventType

import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppUsageEventDao_Impl(
  __db: RoomDatabase,
) : AppUsageEventDao {
  /**
   * The database that every statement in this class runs on, through performSuspending or
   * createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Inserts a full row and reports its new row id. It is built once in init and reused by every
   * insert call.
   */
  private val __insertAdapterOfAppUsageEventEntity: EntityInsertAdapter<AppUsageEventEntity>

  /**
   * eventType is written and read as the enum name through this instance.
   */
  private val __converters: Converters = Converters()

  /**
   * Deletes by primary key only. Just entity.id is bound, so the other fields of the passed entity
   * do not matter.
   */
  private val __deleteAdapterOfAppUsageEventEntity: EntityDeleteOrUpdateAdapter<AppUsageEventEntity>

  /**
   * Rewrites every column of the row whose id equals entity.id. If no row has that id, the
   * statement changes nothing.
   */
  private val __updateAdapterOfAppUsageEventEntity: EntityDeleteOrUpdateAdapter<AppUsageEventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAppUsageEventEntity = object : EntityInsertAdapter<AppUsageEventEntity>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns a new key instead of storing 0.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `app_usage_events` (`id`,`packageName`,`appName`,`eventType`,`occurredAtEpochMillis`,`durationMillis`,`sprintSessionId`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppUsageEventEntity) {
        __bindAppUsageEventEntity(statement, entity)
      }
    }
    this.__deleteAdapterOfAppUsageEventEntity = object :
        EntityDeleteOrUpdateAdapter<AppUsageEventEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `app_usage_events` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppUsageEventEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfAppUsageEventEntity = object :
        EntityDeleteOrUpdateAdapter<AppUsageEventEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `app_usage_events` SET `id` = ?,`packageName` = ?,`appName` = ?,`eventType` = ?,`occurredAtEpochMillis` = ?,`durationMillis` = ?,`sprintSessionId` = ? WHERE `id` = ?"

      // Parameters 1 to 7 come from the shared binder, and parameter 8 is the WHERE id. Because
      // the SET writes the same id back, the row keeps its key.
      protected override fun bind(statement: SQLiteStatement, entity: AppUsageEventEntity) {
        __bindAppUsageEventEntity(statement, entity)
        statement.bindLong(8, entity.id)
      }
    }
  }

  /**
   * Runs as a write inside a transaction (read-only false, transaction true). It returns the id
   * SQLite gave the row, for example 42 for an entity passed with id 0. A constraint conflict
   * aborts the insert, and the call fails with an exception.
   */
  public override suspend fun insert(event: AppUsageEventEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfAppUsageEventEntity.insertAndReturnId(_connection, event)
    _result
  }

  /**
   * The affected-row count from handle is dropped into Unit, so updating an id that has no row
   * passes silently.
   */
  public override suspend fun update(event: AppUsageEventEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfAppUsageEventEntity.handle(_connection, event)
  }

  /**
   * Removes the row with event.id. As with update, a missing id is not reported.
   */
  public override suspend fun delete(event: AppUsageEventEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfAppUsageEventEntity.handle(_connection, event)
  }

  /**
   * Emits the whole table as a new list each time app_usage_events is written, because createFlow
   * watches that table name. The second sort key keeps ties stable: two events at the same
   * millisecond with ids 5 and 7 come out as 7, then 5.
   */
  public override fun observeAll(): Flow<List<AppUsageEventEntity>> {
    val _sql: String =
        "SELECT * FROM app_usage_events ORDER BY occurredAtEpochMillis DESC, id DESC"
    return createFlow(__db, false, arrayOf("app_usage_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<AppUsageEventEntity> = __readAppUsageEventEntityList(_stmt)
        _result
      } finally {
        // Closed in finally, so the statement is released even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same ordering and change tracking as observeAll, limited to rows whose packageName equals the
   * bound parameter.
   */
  public override fun observeByPackage(packageName: String): Flow<List<AppUsageEventEntity>> {
    val _sql: String =
        "SELECT * FROM app_usage_events WHERE packageName = ? ORDER BY occurredAtEpochMillis DESC, id DESC"
    return createFlow(__db, false, arrayOf("app_usage_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, packageName)
        val _result: MutableList<AppUsageEventEntity> = __readAppUsageEventEntityList(_stmt)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the events tied to one sprint session. Rows whose sprintSessionId is NULL never match,
   * because = against NULL is not true in SQL.
   */
  public override fun observeForSprintSession(sprintSessionId: Long):
      Flow<List<AppUsageEventEntity>> {
    val _sql: String =
        "SELECT * FROM app_usage_events WHERE sprintSessionId = ? ORDER BY occurredAtEpochMillis DESC, id DESC"
    return createFlow(__db, false, arrayOf("app_usage_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sprintSessionId)
        val _result: MutableList<AppUsageEventEntity> = __readAppUsageEventEntityList(_stmt)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read outside a transaction. firstOrNull turns an empty result into null.
   */
  public override suspend fun getById(id: Long): AppUsageEventEntity? {
    val _sql: String = "SELECT * FROM app_usage_events WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: AppUsageEventEntity? = __readAppUsageEventEntityList(_stmt).firstOrNull()
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by key without loading the row first. step runs the DELETE once, and a missing id
   * removes nothing.
   */
  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM app_usage_events WHERE id = ?"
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
   * Binds the seven columns of app_usage_events, in table order, to parameters 1 to 7.
   */
  private fun __bindAppUsageEventEntity(statement: SQLiteStatement, entity: AppUsageEventEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.packageName)
    // appName, durationMillis and sprintSessionId may be null and then get an explicit NULL,
    // because bindText and bindLong take only non-null values.
    val _tmpAppName: String? = entity.appName
    if (_tmpAppName == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpAppName)
    }
    val _tmp: String = __converters.appUsageEventTypeToString(entity.eventType)
    statement.bindText(4, _tmp)
    statement.bindLong(5, entity.occurredAtEpochMillis)
    val _tmpDurationMillis: Long? = entity.durationMillis
    if (_tmpDurationMillis == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpDurationMillis)
    }
    val _tmpSprintSessionId: Long? = entity.sprintSessionId
    if (_tmpSprintSessionId == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpSprintSessionId)
    }
  }

  /**
   * Reads every row of _stmt, which selects all columns of app_usage_events.
   */
  private fun __readAppUsageEventEntityList(_stmt: SQLiteStatement):
      MutableList<AppUsageEventEntity> {
    // Column positions are resolved by name once, before the loop. getColumnIndexOrThrow fails if
    // the SELECT lacks one of these columns, so the query must keep returning every mapped column.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
    val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
    val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
    val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
        "occurredAtEpochMillis")
    val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
    val _columnIndexOfSprintSessionId: Int = getColumnIndexOrThrow(_stmt, "sprintSessionId")
    val _result: MutableList<AppUsageEventEntity> = mutableListOf()
    // Each step moves to the next row and returns false after the last one. With no rows the
    // result is an empty list, not null.
    while (_stmt.step()) {
      val _item: AppUsageEventEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpPackageName: String
      _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
      // isNull is checked before reading, so a SQL NULL becomes Kotlin null for each of the three
      // nullable fields.
      val _tmpAppName: String?
      if (_stmt.isNull(_columnIndexOfAppName)) {
        _tmpAppName = null
      } else {
        _tmpAppName = _stmt.getText(_columnIndexOfAppName)
      }
      val _tmpEventType: AppUsageEventType
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfEventType)
      _tmpEventType = __converters.stringToAppUsageEventType(_tmp)
      val _tmpOccurredAtEpochMillis: Long
      _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
      val _tmpDurationMillis: Long?
      if (_stmt.isNull(_columnIndexOfDurationMillis)) {
        _tmpDurationMillis = null
      } else {
        _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
      }
      val _tmpSprintSessionId: Long?
      if (_stmt.isNull(_columnIndexOfSprintSessionId)) {
        _tmpSprintSessionId = null
      } else {
        _tmpSprintSessionId = _stmt.getLong(_columnIndexOfSprintSessionId)
      }
      // Constructor arguments are positional, so their order must follow the entity's constructor.
      _item =
          AppUsageEventEntity(_tmpId,_tmpPackageName,_tmpAppName,_tmpEventType,_tmpOccurredAtEpochMillis,_tmpDurationMillis,_tmpSprintSessionId)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Empty because Converters is built here directly. Listing it would make the database demand
     * an instance from the builder, which never adds one.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
