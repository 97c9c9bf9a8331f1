/*
 * Implements SprintSessionDao on Room. The init block builds one insert, one update and one delete
 * adapter for whole entities, while the query methods prepare, bind, step and close their own
 * statements. Writes run through performSuspending as non-read-only work inside a transaction, and
 * getById runs read-only outside one. The two observe methods wrap their SELECT in createFlow on
 * the sprint_sessions table, so Room reruns it after writes to that table.
 * __bindSprintSessionEntity and __readSprintSessionEntityList are shared, so the column list in
 * the INSERT and UPDATE text must keep the order of parameters 1 to 8.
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
import com.renriza.data.local.entity.SprintSessionEntity
import com.renriza.domain.model.SprintSessionStatus

import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SprintSessionDao_Impl(
  __db: RoomDatabase,
) : SprintSessionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSprintSessionEntity: EntityInsertAdapter<SprintSessionEntity>

  /**
   * status is written and read as the enum name through this instance.
   */
  private val __converters: Converters = Converters()

  private val __deleteAdapterOfSprintSessionEntity: EntityDeleteOrUpdateAdapter<SprintSessionEntity>

  private val __updateAdapterOfSprintSessionEntity: EntityDeleteOrUpdateAdapter<SprintSessionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSprintSessionEntity = object : EntityInsertAdapter<SprintSessionEntity>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns a new key instead of storing 0.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sprint_sessions` (`id`,`title`,`startedAtEpochMillis`,`endedAtEpochMillis`,`plannedDurationMinutes`,`completedDurationMinutes`,`status`,`notes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // The id goes to parameter 1. With the query's nullif, an entity with id 0 gets a new key,
      // while any other id is stored as given and a clash with an existing row aborts the insert.
      protected override fun bind(statement: SQLiteStatement, entity: SprintSessionEntity) {
        __bindSprintSessionEntity(statement, entity)
      }
    }
    this.__deleteAdapterOfSprintSessionEntity = object :
        EntityDeleteOrUpdateAdapter<SprintSessionEntity>() {
      // A row that no longer exists matches nothing, so the delete changes no row and raises no
      // error.
      protected override fun createQuery(): String = "DELETE FROM `sprint_sessions` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SprintSessionEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfSprintSessionEntity = object :
        EntityDeleteOrUpdateAdapter<SprintSessionEntity>() {
      // The same id is written by SET and matched by WHERE, so an update never moves a row to
      // another key; an id with no row updates nothing.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `sprint_sessions` SET `id` = ?,`title` = ?,`startedAtEpochMillis` = ?,`endedAtEpochMillis` = ?,`plannedDurationMinutes` = ?,`completedDurationMinutes` = ?,`status` = ?,`notes` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SprintSessionEntity) {
        __bindSprintSessionEntity(statement, entity)
        // The shared binder fills parameters 1 to 8, so the WHERE id takes parameter 9.
        statement.bindLong(9, entity.id)
      }
    }
  }

  /**
   * Returns the new row's id, which is the key later passed to getById, update or delete.
   */
  public override suspend fun insert(session: SprintSessionEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfSprintSessionEntity.insertAndReturnId(_connection, session)
    _result
  }

  public override suspend fun update(session: SprintSessionEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfSprintSessionEntity.handle(_connection, session)
  }

  public override suspend fun delete(session: SprintSessionEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfSprintSessionEntity.handle(_connection, session)
  }

  public override fun observeAll(): Flow<List<SprintSessionEntity>> {
    // The id tie-break fixes the order of sessions started in the same millisecond: ids 4 and 5
    // both starting at 100 come out 5, then 4.
    val _sql: String = "SELECT * FROM sprint_sessions ORDER BY startedAtEpochMillis DESC, id DESC"
    // Room reruns the block and emits a new list after writes to sprint_sessions; finally closes
    // the statement on each run, even when reading a row throws.
    return createFlow(__db, false, arrayOf("sprint_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<SprintSessionEntity> = __readSprintSessionEntityList(_stmt)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActive(): Flow<List<SprintSessionEntity>> {
    // The literal must equal the name the converter writes for the running status. There is no id
    // tie-break here, so sessions with equal start times have no fixed order.
    val _sql: String =
        "SELECT * FROM sprint_sessions WHERE status = 'RUNNING' ORDER BY startedAtEpochMillis DESC"
    return createFlow(__db, false, arrayOf("sprint_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<SprintSessionEntity> = __readSprintSessionEntityList(_stmt)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: Long): SprintSessionEntity? {
    val _sql: String = "SELECT * FROM sprint_sessions WHERE id = ?"
    // Runs read-only and outside a transaction; firstOrNull turns an id with no row into null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: SprintSessionEntity? = __readSprintSessionEntityList(_stmt).firstOrNull()
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM sprint_sessions WHERE id = ?"
    // One step runs the delete; an id with no row deletes nothing and does not throw.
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
   * Binds the eight columns of sprint_sessions, in table order, to parameters 1 to 8.
   */
  private fun __bindSprintSessionEntity(statement: SQLiteStatement, entity: SprintSessionEntity) {
    // For an insert, an id of 0 becomes NULL through the query's nullif; for an update, the id is
    // written back unchanged.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.title)
    statement.bindLong(3, entity.startedAtEpochMillis)
    val _tmpEndedAtEpochMillis: Long? = entity.endedAtEpochMillis
    if (_tmpEndedAtEpochMillis == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmpEndedAtEpochMillis)
    }
    // The Int durations are widened because SQLiteStatement binds integers only as Long.
    statement.bindLong(5, entity.plannedDurationMinutes.toLong())
    statement.bindLong(6, entity.completedDurationMinutes.toLong())
    val _tmp: String = __converters.sprintSessionStatusToString(entity.status)
    statement.bindText(7, _tmp)
    val _tmpNotes: String? = entity.notes
    if (_tmpNotes == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpNotes)
    }
  }

  /**
   * Reads every row of _stmt, which selects all columns of sprint_sessions.
   */
  private fun __readSprintSessionEntityList(_stmt: SQLiteStatement):
      MutableList<SprintSessionEntity> {
    // Columns are found by name once, before the loop, so SELECT * works whatever the column order
    // is; a missing column throws here.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
        "startedAtEpochMillis")
    val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
        "endedAtEpochMillis")
    val _columnIndexOfPlannedDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
        "plannedDurationMinutes")
    val _columnIndexOfCompletedDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
        "completedDurationMinutes")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
    val _result: MutableList<SprintSessionEntity> = mutableListOf()
    // step returns false after the last row, so a query that matches nothing yields an empty list,
    // not null.
    while (_stmt.step()) {
      val _item: SprintSessionEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpStartedAtEpochMillis: Long
      _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
      // isNull is checked before getLong because SQLite reads a NULL integer as 0, which would
      // turn an unfinished session into one that ended at epoch 0.
      val _tmpEndedAtEpochMillis: Long?
      if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
        _tmpEndedAtEpochMillis = null
      } else {
        _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
      }
      val _tmpPlannedDurationMinutes: Int
      _tmpPlannedDurationMinutes = _stmt.getLong(_columnIndexOfPlannedDurationMinutes).toInt()
      val _tmpCompletedDurationMinutes: Int
      _tmpCompletedDurationMinutes = _stmt.getLong(_columnIndexOfCompletedDurationMinutes).toInt()
      val _tmpStatus: SprintSessionStatus
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfStatus)
      _tmpStatus = __converters.stringToSprintSessionStatus(_tmp)
      val _tmpNotes: String?
      if (_stmt.isNull(_columnIndexOfNotes)) {
        _tmpNotes = null
      } else {
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
      }
      // Arguments are positional, so they must follow the constructor's parameter order.
      _item =
          SprintSessionEntity(_tmpId,_tmpTitle,_tmpStartedAtEpochMillis,_tmpEndedAtEpochMillis,_tmpPlannedDurationMinutes,_tmpCompletedDurationMinutes,_tmpStatus,_tmpNotes)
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
