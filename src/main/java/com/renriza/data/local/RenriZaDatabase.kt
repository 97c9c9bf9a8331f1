/*
 * Defines the Room database holding daily priorities, templates, template items, sprint sessions
 * and app usage events, and hands out one DAO per feature. getInstance builds a single instance
 * per process with double-checked locking. It registers the migrations 1→2, 2→3 and 3→4 so that a
 * file at any earlier version is upgraded in steps to version 4. Enum columns go through
 * Converters.
 */
package com.renriza.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.renriza.data.local.dao.AppUsageEventDao
import com.renriza.data.local.dao.DailyPriorityDao
import com.renriza.data.local.dao.PriorityTemplateDao
import com.renriza.data.local.dao.SprintSessionDao
import com.renriza.data.local.entity.AppUsageEventEntity
import com.renriza.data.local.entity.DailyPriorityEntity
import com.renriza.data.local.entity.PriorityTemplateEntity
import com.renriza.data.local.entity.PriorityTemplateItemEntity
import com.renriza.data.local.entity.SprintSessionEntity

/**
 * No destructive fallback is configured, so raising version without registering a matching
 * Migration in getInstance makes opening an older file throw.
 */
@Database(
    entities = [
        DailyPriorityEntity::class,
        PriorityTemplateEntity::class,
        PriorityTemplateItemEntity::class,
        SprintSessionEntity::class,
        AppUsageEventEntity::class,
    ],
    version = 4,
    exportSchema = true,
)
@TypeConverters(Converters::class)
abstract class RenriZaDatabase : RoomDatabase() {
    abstract fun dailyPriorityDao(): DailyPriorityDao
    abstract fun priorityTemplateDao(): PriorityTemplateDao
    abstract fun sprintSessionDao(): SprintSessionDao
    abstract fun appUsageEventDao(): AppUsageEventDao

    companion object {
        /**
         * The file name differs from the class name; changing it would open a new, empty database
         * and leave existing data behind.
         */
        private const val DATABASE_NAME = "tiempo_alive.db"

        @Volatile
        private var instance: RenriZaDatabase? = null

        /**
         * SQLite only accepts ADD COLUMN with NOT NULL when a default is given, so existing rows
         * get 0.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    ALTER TABLE daily_priorities ADD COLUMN estimatedDurationMinutes INTEGER NOT NULL DEFAULT 0
                    """.trimIndent(),
                )
            }
        }

        /**
         * Existing rows start with 0 completed focus minutes through the DEFAULT clause.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    ALTER TABLE daily_priorities ADD COLUMN completedFocusMinutes INTEGER NOT NULL DEFAULT 0
                    """.trimIndent(),
                )
            }
        }

        /**
         * These statements must match the schema Room generates for the template entities, because
         * Room checks the migrated schema and throws on a mismatch.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS priority_templates (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        createdAtEpochMillis INTEGER NOT NULL,
                        updatedAtEpochMillis INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                // The unique index makes SQLite reject a second template with the same name.
                db.execSQL(
                    """
                    CREATE UNIQUE INDEX IF NOT EXISTS index_priority_templates_name ON priority_templates(name)
                    """.trimIndent(),
                )
                // ON DELETE CASCADE removes a template's items when the template row is deleted.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS priority_template_items (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        templateId INTEGER NOT NULL,
                        title TEXT NOT NULL,
                        notes TEXT,
                        sortOrder INTEGER NOT NULL,
                        estimatedDurationMinutes INTEGER NOT NULL,
                        createdAtEpochMillis INTEGER NOT NULL,
                        updatedAtEpochMillis INTEGER NOT NULL,
                        FOREIGN KEY(templateId) REFERENCES priority_templates(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // Indexes the foreign key so that loading or cascading items by template avoids a
                // full table scan.
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS index_priority_template_items_templateId ON priority_template_items(templateId)
                    """.trimIndent(),
                )
            }
        }

        /**
         * Passing applicationContext keeps the singleton from holding on to an Activity.
         */
        fun getInstance(context: Context): RenriZaDatabase =
            instance ?: synchronized(this) {
                // The second null check under the lock stops two threads that both passed the
                // first check from building two instances.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    RenriZaDatabase::class.java,
                    DATABASE_NAME,
                ).addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                ).build().also { instance = it }
            }
    }
}
