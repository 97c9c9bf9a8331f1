/*
 * Stores named priority templates in priority_templates and their items in
 * priority_template_items, and reads them back as templates paired with item lists. Writes go
 * through entity adapters built in init, and upsertWithItems wraps the interface's default body in
 * one outer transaction. Each read works in steps: it loads template rows, seeds a map from
 * template id to an empty list, and fills the map with one batched IN query over
 * priority_template_items. That query is chunked above 999 keys. Finally each template is paired
 * with its list.
 */
package com.renriza.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.renriza.data.local.entity.PriorityTemplateEntity
import com.renriza.data.local.entity.PriorityTemplateItemEntity
import com.renriza.data.local.entity.PriorityTemplateWithItems

import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class PriorityTemplateDao_Impl(
  __db: RoomDatabase,
) : PriorityTemplateDao {
  /**
   * The database every statement runs on. The three adapters are built once against it.
   */
  private val __db: RoomDatabase

  /**
   * Inserts a template row and hands back its new id to insert.
   */
  private val __insertAdapterOfPriorityTemplateEntity: EntityInsertAdapter<PriorityTemplateEntity>

  /**
   * Batch insert for items. The insertItems path does not return the new ids.
   */
  private val __insertAdapterOfPriorityTemplateItemEntity:
      EntityInsertAdapter<PriorityTemplateItemEntity>

  /**
   * Rewrites a template row by id. Its items are not touched by this adapter.
   */
  private val __updateAdapterOfPriorityTemplateEntity:
      EntityDeleteOrUpdateAdapter<PriorityTemplateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPriorityTemplateEntity = object :
        EntityInsertAdapter<PriorityTemplateEntity>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns a new key instead of storing 0.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `priority_templates` (`id`,`name`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PriorityTemplateEntity) {
        __bindPriorityTemplateEntity(statement, entity)
      }
    }
    this.__insertAdapterOfPriorityTemplateItemEntity = object :
        EntityInsertAdapter<PriorityTemplateItemEntity>() {
      // Item ids follow the same nullif rule as template ids. templateId ties each item to its
      // template, and the relation loader filters on it.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `priority_template_items` (`id`,`templateId`,`title`,`notes`,`sortOrder`,`estimatedDurationMinutes`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PriorityTemplateItemEntity) {
        // Items bind their eight columns inline, in table order. notes is the one nullable column.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.templateId)
        statement.bindText(3, entity.title)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNotes)
        }
        statement.bindLong(5, entity.sortOrder.toLong())
        statement.bindLong(6, entity.estimatedDurationMinutes.toLong())
        statement.bindLong(7, entity.createdAtEpochMillis)
        statement.bindLong(8, entity.updatedAtEpochMillis)
      }
    }
    this.__updateAdapterOfPriorityTemplateEntity = object :
        EntityDeleteOrUpdateAdapter<PriorityTemplateEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `priority_templates` SET `id` = ?,`name` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PriorityTemplateEntity) {
        __bindPriorityTemplateEntity(statement, entity)
        // Parameter 5 is the WHERE id. The SET writes the same id back, so the key stays fixed.
        statement.bindLong(5, entity.id)
      }
    }
  }

  /**
   * Returns the new template id; with an id of 0, SQLite assigns one. Items point at a template
   * through templateId, so a new template's id comes from this result.
   */
  public override suspend fun insert(template: PriorityTemplateEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPriorityTemplateEntity.insertAndReturnId(_connection,
        template)
    _result
  }

  /**
   * All items go in one transaction, so a failing row rolls back the whole list. No ids are
   * returned.
   */
  public override suspend fun insertItems(items: List<PriorityTemplateItemEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPriorityTemplateItemEntity.insert(_connection, items)
  }

  /**
   * Changes only the template row. The affected-row count is dropped, so an unknown id passes
   * silently.
   */
  public override suspend fun update(template: PriorityTemplateEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPriorityTemplateEntity.handle(_connection, template)
  }

  /**
   * Runs the interface's default body inside one transaction, so the lookup, the template write
   * and the item replacement commit or roll back together.
   */
  public override suspend fun upsertWithItems(template: PriorityTemplateEntity,
      items: List<PriorityTemplateItemEntity>): Unit = performInTransactionSuspending(__db) {
    super@PriorityTemplateDao_Impl.upsertWithItems(template, items)
  }

  /**
   * The templates and their items are read in one transaction, so an emission never pairs a
   * template with items from a later write. Writes to either table re-run the query.
   */
  public override fun observeAll(): Flow<List<PriorityTemplateWithItems>> {
    val _sql: String = "SELECT * FROM priority_templates ORDER BY updatedAtEpochMillis DESC, id DESC"
    return createFlow(__db, true, arrayOf("priority_template_items", "priority_templates")) {
        _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _templates: MutableList<PriorityTemplateEntity> =
            __readPriorityTemplateEntityList(_stmt)
        // LinkedHashMap keeps template order. Every template id gets an empty list first, so
        // templates without items still get a list, and checkNotNull below cannot fail.
        val _collectionItems: MutableMap<Long, MutableList<PriorityTemplateItemEntity>> =
            LinkedHashMap()
        for (_tmpTemplate in _templates) {
          // containsKey keeps one list per id, even if the same id were read twice.
          if (!_collectionItems.containsKey(_tmpTemplate.id)) {
            _collectionItems.put(_tmpTemplate.id, mutableListOf())
          }
        }
        // One extra query loads the items for all seeded ids at once, instead of one query per
        // template.
        __fetchRelationshipPriorityTemplateItems(_connection, _collectionItems)
        val _result: MutableList<PriorityTemplateWithItems> = mutableListOf()
        // The result follows the order of _templates: newest updatedAtEpochMillis first, with the
        // higher id first on ties.
        for (_tmpTemplate in _templates) {
          val _item: PriorityTemplateWithItems
          val _tmpItemsCollection: MutableList<PriorityTemplateItemEntity> =
              checkNotNull(_collectionItems.get(_tmpTemplate.id))
          _item = PriorityTemplateWithItems(_tmpTemplate,_tmpItemsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * LIMIT 1 keeps at most one template, and with no ORDER BY any one of several same-named rows
   * may be the one. The read runs in a transaction (third argument true), so the template and its
   * items come from the same state.
   */
  public override suspend fun getByName(name: String): PriorityTemplateWithItems? {
    val _sql: String = "SELECT * FROM priority_templates WHERE name = ? LIMIT 1"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _tmpTemplate: PriorityTemplateEntity? =
            __readPriorityTemplateEntityList(_stmt).firstOrNull()
        // When no template has the name, the items query is skipped and the result is null.
        val _result: PriorityTemplateWithItems?
        if (_tmpTemplate != null) {
          val _collectionItems: MutableMap<Long, MutableList<PriorityTemplateItemEntity>> =
              LinkedHashMap()
          _collectionItems.put(_tmpTemplate.id, mutableListOf())
          __fetchRelationshipPriorityTemplateItems(_connection, _collectionItems)
          val _tmpItemsCollection: MutableList<PriorityTemplateItemEntity> =
              checkNotNull(_collectionItems.get(_tmpTemplate.id))
          _result = PriorityTemplateWithItems(_tmpTemplate,_tmpItemsCollection)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every item of one template and leaves the template row in place. A template with no
   * items deletes nothing.
   */
  public override suspend fun deleteItems(templateId: Long) {
    val _sql: String = "DELETE FROM priority_template_items WHERE templateId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, templateId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the four columns of priority_templates, in table order, to parameters 1 to 4.
   */
  private fun __bindPriorityTemplateEntity(statement: SQLiteStatement,
      entity: PriorityTemplateEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindLong(3, entity.createdAtEpochMillis)
    statement.bindLong(4, entity.updatedAtEpochMillis)
  }

  /**
   * Reads every row of _stmt, which selects all columns of priority_templates.
   */
  private fun __readPriorityTemplateEntityList(_stmt: SQLiteStatement):
      MutableList<PriorityTemplateEntity> {
    // Column positions are resolved by name once, before reading rows. A missing column throws.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
        "createdAtEpochMillis")
    val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
        "updatedAtEpochMillis")
    val _result: MutableList<PriorityTemplateEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: PriorityTemplateEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpCreatedAtEpochMillis: Long
      _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
      val _tmpUpdatedAtEpochMillis: Long
      _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
      _item =
          PriorityTemplateEntity(_tmpId,_tmpName,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
      _result.add(_item)
    }
    return _result
  }

  /**
   * Fills each list in _map with the items whose templateId is its key, using one query with a
   * bound IN list. Keys with no items keep their empty list.
   */
  private fun __fetchRelationshipPriorityTemplateItems(_connection: SQLiteConnection,
      _map: MutableMap<Long, MutableList<PriorityTemplateItemEntity>>) {
    // The map's keys are the template ids to load, and the lists they map to are filled in place.
    val __mapKeySet: Set<Long> = _map.keys
    // An empty key set returns at once, which also avoids building an IN () with no placeholders.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // Older SQLite builds accept at most 999 bound parameters per statement. Larger key sets are
    // loaded in chunks of that size, the same way Room's own relation loader does.
    if (_map.size > 999) {
      recursiveFetchMap(_map, true) { _tmpMap ->
        __fetchRelationshipPriorityTemplateItems(_connection, _tmpMap)
      }
      return
    }
    // Builds the IN list with one placeholder per key. For example, keys 4 and 9 give IN (?,?),
    // with 4 bound to parameter 1 and 9 to parameter 2, following key-set order.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`templateId`,`title`,`notes`,`sortOrder`,`estimatedDurationMinutes`,`createdAtEpochMillis`,`updatedAtEpochMillis` FROM `priority_template_items` WHERE `templateId` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_key: Long in __mapKeySet) {
        _stmt.bindLong(_argIndex, _key)
        _argIndex++
      }
      // The key column is located by name as well. It is read twice per row: once to pick the list
      // and once as the item's templateId.
      val _itemKeyIndex: Int = getColumnIndexOrThrow(_stmt, "templateId")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfEstimatedDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
          "estimatedDurationMinutes")
      val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "createdAtEpochMillis")
      val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "updatedAtEpochMillis")
      // Items are appended in the order SQLite returns them. This query sets no ORDER BY, so a
      // list is not guaranteed to follow sortOrder.
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        val _tmpRelation: MutableList<PriorityTemplateItemEntity>? = _map.get(_tmpKey)
        // A row whose key has no list in the map is skipped rather than creating a new entry.
        if (_tmpRelation != null) {
          val _item: PriorityTemplateItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTemplateId: Long
          _tmpTemplateId = _stmt.getLong(_itemKeyIndex)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpSortOrder: Int
          // sortOrder and estimatedDurationMinutes are read as Long and narrowed with toInt,
          // matching how the adapter widened them on insert.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpEstimatedDurationMinutes: Int
          _tmpEstimatedDurationMinutes = _stmt.getLong(_columnIndexOfEstimatedDurationMinutes).toInt()
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // Arguments are positional, in PriorityTemplateItemEntity's constructor order.
          _item =
              PriorityTemplateItemEntity(_tmpId,_tmpTemplateId,_tmpTitle,_tmpNotes,_tmpSortOrder,_tmpEstimatedDurationMinutes,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _tmpRelation.add(_item)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because no column of these two tables goes through a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
