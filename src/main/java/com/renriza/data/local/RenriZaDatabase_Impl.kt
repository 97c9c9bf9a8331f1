/*
 * Implements the Room database for five tables: it creates them with their indexes and foreign
 * keys, checks on open that an existing file matches that same schema, and lazily hands out four
 * DAO implementations. Room gets a RoomOpenDelegate from createOpenDelegate and calls
 * createAllTables on a new file, onOpen on every open, and onValidateSchema to compare expected
 * and actual table definitions. The SQL in createAllTables and the TableInfo objects in
 * onValidateSchema describe the same schema, so a change to one without the other makes validation
 * fail. The five table names also appear in dropAllTables, createInvalidationTracker and
 * clearAllTables, and these lists must agree.
 */
package com.renriza.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.renriza.data.local.dao.AppUsageEventDao
import com.renriza.data.local.dao.AppUsageEventDao_Impl
import com.renriza.data.local.dao.DailyPriorityDao
import com.renriza.data.local.dao.DailyPriorityDao_Impl
import com.renriza.data.local.dao.PriorityTemplateDao
import com.renriza.data.local.dao.PriorityTemplateDao_Impl
import com.renriza.data.local.dao.SprintSessionDao
import com.renriza.data.local.dao.SprintSessionDao_Impl

import kotlin.reflect.KClass

/**
 * Unchecked-cast and deprecation warnings are silenced for the whole class, so new warnings of
 * those kinds in this file will not be reported either.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class RenriZaDatabase_Impl : RenriZaDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so one DailyPriorityDao_Impl is built on first
   * access and shared by every later caller and thread. Each DAO gets this database instance.
   */
  private val dailyPriorityDaoLazy: Lazy<DailyPriorityDao> = lazy {
    DailyPriorityDao_Impl(this)
  }

  /**
   * Built on first call to priorityTemplateDao and then reused, like the other DAO fields.
   */
  private val priorityTemplateDaoLazy: Lazy<PriorityTemplateDao> = lazy {
    PriorityTemplateDao_Impl(this)
  }

  /**
   * Built on first call to sprintSessionDao and then reused.
   */
  private val sprintSessionDaoLazy: Lazy<SprintSessionDao> = lazy {
    SprintSessionDao_Impl(this)
  }

  /**
   * Built on first call to appUsageEventDao and then reused.
   */
  private val appUsageEventDaoLazy: Lazy<AppUsageEventDao> = lazy {
    AppUsageEventDao_Impl(this)
  }

  /**
   * Room calls this once to get the object that creates, opens and validates the schema. The
   * version passed is 4. The first of the two hash strings is the same value that createAllTables
   * writes into room_master_table, which lets Room tell whether an existing file was built from
   * this schema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "354666f2b07d7e4fe4d1366a4681bbf9", "6dae853c700f10cd0c55e34810fc01a3") {
      // Every statement uses IF NOT EXISTS, so running it again on a file that already has these
      // objects changes nothing. AUTOINCREMENT on each id means SQLite does not hand out an id
      // again after its row is deleted. Referenced tables are created before the tables that point
      // at them: sprint_sessions before app_usage_events, and priority_templates before
      // priority_template_items.
      public override fun createAllTables(connection: SQLiteConnection) {
        // isCompleted is stored as an INTEGER. Dates are stored as epoch-day counts and times as
        // epoch milliseconds, all in INTEGER columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_priorities` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `notes` TEXT, `priorityDateEpochDay` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `estimatedDurationMinutes` INTEGER NOT NULL, `completedFocusMinutes` INTEGER NOT NULL, `isCompleted` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL)")
        // Indexes priorityDateEpochDay so rows for one day can be found without a full table scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_daily_priorities_priorityDateEpochDay` ON `daily_priorities` (`priorityDateEpochDay`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sprint_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `startedAtEpochMillis` INTEGER NOT NULL, `endedAtEpochMillis` INTEGER, `plannedDurationMinutes` INTEGER NOT NULL, `completedDurationMinutes` INTEGER NOT NULL, `status` TEXT NOT NULL, `notes` TEXT)")
        // ON DELETE SET NULL keeps usage events when their sprint session is deleted and clears
        // their sprintSessionId. The action only runs when foreign_keys is on, which onOpen sets.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_usage_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageName` TEXT NOT NULL, `appName` TEXT, `eventType` TEXT NOT NULL, `occurredAtEpochMillis` INTEGER NOT NULL, `durationMillis` INTEGER, `sprintSessionId` INTEGER, FOREIGN KEY(`sprintSessionId`) REFERENCES `sprint_sessions`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // The three indexes below cover lookups by package, by session and by time. Each one must
        // also appear in the matching TableInfo.Index set in onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_usage_events_packageName` ON `app_usage_events` (`packageName`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_usage_events_sprintSessionId` ON `app_usage_events` (`sprintSessionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_usage_events_occurredAtEpochMillis` ON `app_usage_events` (`occurredAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `priority_templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL)")
        // Because this index is unique, inserting a second template with an existing name breaks
        // the constraint. What happens next depends on the DAO's conflict handling.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_priority_templates_name` ON `priority_templates` (`name`)")
        // ON DELETE CASCADE removes a template's items when the template row is deleted, provided
        // foreign_keys is on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `priority_template_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `templateId` INTEGER NOT NULL, `title` TEXT NOT NULL, `notes` TEXT, `sortOrder` INTEGER NOT NULL, `estimatedDurationMinutes` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, FOREIGN KEY(`templateId`) REFERENCES `priority_templates`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_priority_template_items_templateId` ON `priority_template_items` (`templateId`)")
        // Room's bookkeeping table holds the schema identity string. INSERT OR REPLACE on the
        // fixed id 42 keeps it to a single row, however often this runs.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '354666f2b07d7e4fe4d1366a4681bbf9')")
      }

      // Drops the five data tables but leaves room_master_table in place. Room calls this when it
      // rebuilds the schema, for example in a destructive migration, and then calls
      // createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `daily_priorities`")
        connection.execSQL("DROP TABLE IF EXISTS `sprint_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `app_usage_events`")
        connection.execSQL("DROP TABLE IF EXISTS `priority_templates`")
        connection.execSQL("DROP TABLE IF EXISTS `priority_template_items`")
      }

      // No rows are seeded when the file is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration and removes full-text-search sync triggers through Room's
      // helper, so a migration does not run into stale triggers.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing is done after a migration.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, builds the expected TableInfo, reads the live definition with
      // read, and returns a failure for the first table that differs. The result only succeeds if
      // all five match. For example, a file that lacks index_daily_priorities_priorityDateEpochDay
      // has a different index set, so the result is false and names daily_priorities with both
      // definitions.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsDailyPriorities: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, notNull, position in the primary key (1
        // means the first key column, 0 means not part of the key), default value, and where the
        // definition came from.
        _columnsDailyPriorities.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyPriorities.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyPriorities.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyPriorities.put("priorityDateEpochDay", TableInfo.Column("priorityDateEpochDay",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyPriorities.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyPriorities.put("estimatedDurationMinutes",
            TableInfo.Column("estimatedDurationMinutes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyPriorities.put("completedFocusMinutes",
            TableInfo.Column("completedFocusMinutes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyPriorities.put("isCompleted", TableInfo.Column("isCompleted", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyPriorities.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyPriorities.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // An empty set means the table must have no foreign keys at all to match.
        val _foreignKeysDailyPriorities: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailyPriorities: MutableSet<TableInfo.Index> = mutableSetOf()
        // The Index arguments are name, unique flag, columns and their sort orders. Here it is
        // non-unique and ascending, which matches the CREATE INDEX statement.
        _indicesDailyPriorities.add(TableInfo.Index("index_daily_priorities_priorityDateEpochDay",
            false, listOf("priorityDateEpochDay"), listOf("ASC")))
        val _infoDailyPriorities: TableInfo = TableInfo("daily_priorities", _columnsDailyPriorities,
            _foreignKeysDailyPriorities, _indicesDailyPriorities)
        // read takes columns, foreign keys and indexes from the actual file, so this shows the
        // real state whatever the app version expects.
        val _existingDailyPriorities: TableInfo = read(connection, "daily_priorities")
        // TableInfo equality compares the table name, columns, foreign keys and indexes, so a
        // change to any one of them counts as a mismatch.
        if (!_infoDailyPriorities.equals(_existingDailyPriorities)) {
          // The message holds the table, its entity class, the expected definition and the found
          // definition. Room reports it when validation fails.
          return RoomOpenDelegate.ValidationResult(false, """
              |daily_priorities(com.renriza.data.local.entity.DailyPriorityEntity).
              | Expected:
              |""".trimMargin() + _infoDailyPriorities + """
              |
              | Found:
              |""".trimMargin() + _existingDailyPriorities)
        }
        // sprint_sessions has no indexes and no outgoing foreign keys. It is only the parent
        // referenced by app_usage_events.
        val _columnsSprintSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSprintSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSprintSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSprintSessions.put("startedAtEpochMillis",
            TableInfo.Column("startedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSprintSessions.put("endedAtEpochMillis", TableInfo.Column("endedAtEpochMillis",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSprintSessions.put("plannedDurationMinutes",
            TableInfo.Column("plannedDurationMinutes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSprintSessions.put("completedDurationMinutes",
            TableInfo.Column("completedDurationMinutes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSprintSessions.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSprintSessions.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSprintSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSprintSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSprintSessions: TableInfo = TableInfo("sprint_sessions", _columnsSprintSessions,
            _foreignKeysSprintSessions, _indicesSprintSessions)
        val _existingSprintSessions: TableInfo = read(connection, "sprint_sessions")
        if (!_infoSprintSessions.equals(_existingSprintSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sprint_sessions(com.renriza.data.local.entity.SprintSessionEntity).
              | Expected:
              |""".trimMargin() + _infoSprintSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSprintSessions)
        }
        val _columnsAppUsageEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppUsageEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageEvents.put("packageName", TableInfo.Column("packageName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageEvents.put("appName", TableInfo.Column("appName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageEvents.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageEvents.put("occurredAtEpochMillis",
            TableInfo.Column("occurredAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageEvents.put("durationMillis", TableInfo.Column("durationMillis", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageEvents.put("sprintSessionId", TableInfo.Column("sprintSessionId",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppUsageEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The ForeignKey arguments are the referenced table, onDelete, onUpdate, local columns and
        // referenced columns. These must mirror the SET NULL and NO ACTION clauses in
        // createAllTables.
        _foreignKeysAppUsageEvents.add(TableInfo.ForeignKey("sprint_sessions", "SET NULL", "NO ACTION",
            listOf("sprintSessionId"), listOf("id")))
        val _indicesAppUsageEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAppUsageEvents.add(TableInfo.Index("index_app_usage_events_packageName", false,
            listOf("packageName"), listOf("ASC")))
        _indicesAppUsageEvents.add(TableInfo.Index("index_app_usage_events_sprintSessionId", false,
            listOf("sprintSessionId"), listOf("ASC")))
        // Together with the two indexes above, this set must hold exactly the three indexes
        // created for this table.
        _indicesAppUsageEvents.add(TableInfo.Index("index_app_usage_events_occurredAtEpochMillis",
            false, listOf("occurredAtEpochMillis"), listOf("ASC")))
        val _infoAppUsageEvents: TableInfo = TableInfo("app_usage_events", _columnsAppUsageEvents,
            _foreignKeysAppUsageEvents, _indicesAppUsageEvents)
        val _existingAppUsageEvents: TableInfo = read(connection, "app_usage_events")
        if (!_infoAppUsageEvents.equals(_existingAppUsageEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_usage_events(com.renriza.data.local.entity.AppUsageEventEntity).
              | Expected:
              |""".trimMargin() + _infoAppUsageEvents + """
              |
              | Found:
              |""".trimMargin() + _existingAppUsageEvents)
        }
        val _columnsPriorityTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPriorityTemplates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPriorityTemplates.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPriorityTemplates.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPriorityTemplates.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPriorityTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPriorityTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique flag is true to match the CREATE UNIQUE INDEX statement. With a non-unique
        // index of the same name, validation would fail.
        _indicesPriorityTemplates.add(TableInfo.Index("index_priority_templates_name", true,
            listOf("name"), listOf("ASC")))
        val _infoPriorityTemplates: TableInfo = TableInfo("priority_templates",
            _columnsPriorityTemplates, _foreignKeysPriorityTemplates, _indicesPriorityTemplates)
        val _existingPriorityTemplates: TableInfo = read(connection, "priority_templates")
        if (!_infoPriorityTemplates.equals(_existingPriorityTemplates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |priority_templates(com.renriza.data.local.entity.PriorityTemplateEntity).
              | Expected:
              |""".trimMargin() + _infoPriorityTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingPriorityTemplates)
        }
        val _columnsPriorityTemplateItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPriorityTemplateItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPriorityTemplateItems.put("templateId", TableInfo.Column("templateId", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPriorityTemplateItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPriorityTemplateItems.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPriorityTemplateItems.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPriorityTemplateItems.put("estimatedDurationMinutes",
            TableInfo.Column("estimatedDurationMinutes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPriorityTemplateItems.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPriorityTemplateItems.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPriorityTemplateItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // CASCADE here matches ON DELETE CASCADE in the CREATE TABLE statement for
        // priority_template_items.
        _foreignKeysPriorityTemplateItems.add(TableInfo.ForeignKey("priority_templates", "CASCADE",
            "NO ACTION", listOf("templateId"), listOf("id")))
        val _indicesPriorityTemplateItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPriorityTemplateItems.add(TableInfo.Index("index_priority_template_items_templateId",
            false, listOf("templateId"), listOf("ASC")))
        val _infoPriorityTemplateItems: TableInfo = TableInfo("priority_template_items",
            _columnsPriorityTemplateItems, _foreignKeysPriorityTemplateItems,
            _indicesPriorityTemplateItems)
        val _existingPriorityTemplateItems: TableInfo = read(connection, "priority_template_items")
        if (!_infoPriorityTemplateItems.equals(_existingPriorityTemplateItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |priority_template_items(com.renriza.data.local.entity.PriorityTemplateItemEntity).
              | Expected:
              |""".trimMargin() + _infoPriorityTemplateItems + """
              |
              | Found:
              |""".trimMargin() + _existingPriorityTemplateItems)
        }
        // All five tables matched their expected definitions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no full-text-search shadow tables and no views, so both maps stay empty. Writes to
   * any of the five listed tables notify the observers of that table.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "daily_priorities",
        "sprint_sessions", "app_usage_events", "priority_templates", "priority_template_items")
  }

  /**
   * Deletes every row from the five tables but keeps them in place. The true argument tells Room
   * the schema has foreign keys, so it deals with constraint checks while the rows are removed.
   */
  public override fun clearAllTables() {
    super.performClear(true, "daily_priorities", "sprint_sessions", "app_usage_events",
        "priority_templates", "priority_template_items")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation declares. Room checks
   * this map against the converters it is given.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DailyPriorityDao::class, DailyPriorityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PriorityTemplateDao::class,
        PriorityTemplateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SprintSessionDao::class, SprintSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppUsageEventDao::class, AppUsageEventDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * An empty set: no auto-migration spec classes are needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no automatic migrations are added here.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same instance on every call, built on the first one.
   */
  public override fun dailyPriorityDao(): DailyPriorityDao = dailyPriorityDaoLazy.value

  public override fun priorityTemplateDao(): PriorityTemplateDao = priorityTemplateDaoLazy.value

  public override fun sprintSessionDao(): SprintSessionDao = sprintSessionDaoLazy.value

  public override fun appUsageEventDao(): AppUsageEventDao = appUsageEventDaoLazy.value
}
