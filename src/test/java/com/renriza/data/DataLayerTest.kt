/*
 * Exercises the repositories of DefaultRepositoryContainer against the app's Room database under
 * Robolectric. The tests cover per-day replacement of priorities, saving templates by name, the
 * orders of sprint sessions and usage events, and clearing the link to a deleted session. A
 * further test opens a hand-built version 1 file. Each test gets a new container and empty tables,
 * and aroundWrite checks what observers see before and after a write.
 */
package com.renriza.data

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import com.renriza.data.local.RenriZaDatabase
import com.renriza.domain.model.AppUsageEvent
import com.renriza.domain.model.AppUsageEventType.OPENED
import com.renriza.domain.model.DailyPriority
import com.renriza.domain.model.PriorityTemplate
import com.renriza.domain.model.PriorityTemplateItem
import com.renriza.domain.model.SprintSession
import com.renriza.domain.model.SprintSessionStatus
import com.renriza.domain.model.SprintSessionStatus.COMPLETED
import com.renriza.domain.model.SprintSessionStatus.PLANNED
import com.renriza.domain.model.SprintSessionStatus.RUNNING
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var repos: DefaultRepositoryContainer
    /**
     * Getters rather than stored values, so they follow repos when the upgrade test replaces it.
     */
    private val days get() = repos.dailyPriorityRepository
    private val templates get() = repos.priorityTemplateRepository
    private val sessions get() = repos.sprintSessionRepository
    private val events get() = repos.appUsageEventRepository

    @Before
    fun clearTables() {
        repos = DefaultRepositoryContainer(context)
        // Runs on Dispatchers.IO so the clearing happens off the test's main thread.
        runBlocking(Dispatchers.IO) { RenriZaDatabase.getInstance(context).clearAllTables() }
    }

    /**
     * The default id of 0 lets the database assign the key.
     */
    private fun priority(title: String, sortOrder: Int, day: Long = DAY, id: Long = 0) = DailyPriority(
        id = id, title = title, priorityDateEpochDay = day, sortOrder = sortOrder,
        createdAtEpochMillis = 1, updatedAtEpochMillis = 1,
    )

    private fun template(name: String, at: Long, vararg items: Pair<String, Int>) = PriorityTemplate(
        name = name, items = items.map { (title, order) -> PriorityTemplateItem(title, null, order, 15) },
        createdAtEpochMillis = at, updatedAtEpochMillis = at,
    )

    /**
     * The title is "s" plus the start time, for example "s100".
     */
    private fun session(start: Long, status: SprintSessionStatus = RUNNING) =
        SprintSession(title = "s$start", startedAtEpochMillis = start, plannedDurationMinutes = 15, status = status)

    private fun event(pkg: String, at: Long, sessionId: Long? = null) =
        AppUsageEvent(packageName = pkg, eventType = OPENED, occurredAtEpochMillis = at, sprintSessionId = sessionId)

    /**
     * Runs one suspend call to completion on the test thread.
     */
    private fun <T> get(block: suspend () -> T): T = runBlocking { block() }

    /** The flow's value when collection starts and its next distinct value after [write]. */
    private fun <T> Flow<T>.aroundWrite(write: suspend () -> Unit): Pair<T, T> = runBlocking {
        // produceIn starts collecting before the write, so the first value received is the state
        // before it. distinctUntilChanged skips re-emissions of an unchanged list.
        val values = distinctUntilChanged().produceIn(this)
        val before = values.receive()
        // After the write, the next distinct value is awaited for at most 5 seconds, so the test
        // fails instead of hanging. The channel is then cancelled so that runBlocking, which waits
        // for its children, can return.
        write()
        (before to withTimeout(5_000) { values.receive() }).also { values.cancel() }
    }

    private fun List<DailyPriority>.titles() = map { it.title }

    @Test
    fun replaceByDateSwapsOneDaysListAndObserversSeeItInSortOrder() {
        get { days.replaceByDate(DAY, listOf(priority("old", 0))) }
        // A list on the next day, which replacing DAY must leave alone.
        get { days.replaceByDate(DAY + 1, listOf(priority("other day", 0, DAY + 1))) }

        val (before, after) = days.observeByDate(DAY).aroundWrite {
            // The items are given out of order, and observers receive them by ascending sortOrder.
            days.replaceByDate(DAY, listOf(priority("second", 2), priority("first", 1)))
        }
        assertEquals(listOf("old"), before.titles())
        assertEquals(listOf("first", "second"), after.titles())
        assertEquals(listOf("other day"), get { days.getByDate(DAY + 1) }.titles())
    }

    @Test
    fun aReplacementThatFailsToInsertLeavesTheOldListInPlace() {
        get { days.replaceByDate(DAY, listOf(priority("a", 0), priority("b", 1))) }
        val old = get { days.getByDate(DAY) }

        assertThrows(SQLiteConstraintException::class.java) {
            // Both rows use id 500, so the second insert breaks the primary key. The old list
            // surviving shows that the delete and the inserts act as one unit.
            get { days.replaceByDate(DAY, listOf(priority("x", 0, id = 500), priority("y", 1, id = 500))) }
        }
        assertEquals(old, get { days.observeByDate(DAY).first() })
    }

    @Test
    fun savingUnderAnExistingNameUpdatesThatTemplateAndReplacesItsItems() {
        get { templates.save(template("Morning", 10, "read" to 0, "run" to 1)) }

        val (before, after) = templates.observeAll().aroundWrite {
            // Same name, one item and a later time: the template keeps createdAt 10, takes
            // updatedAt 20, and its items are replaced.
            templates.save(template("Morning", 20, "write" to 0))
        }
        assertEquals(listOf("read", "run"), before.single().items.map { it.title })
        val saved = after.single()
        assertEquals(listOf("Morning", 10L, 20L), listOf(saved.name, saved.createdAtEpochMillis, saved.updatedAtEpochMillis))
        assertEquals(listOf(PriorityTemplateItem("write", null, 0, 15)), saved.items)
    }

    @Test
    fun observeAllGivesTemplatesNewestFirstWithItemsInSortOrder() {
        get {
            templates.save(template("A", 10, "a2" to 2, "a0" to 0, "a1" to 1))
            // A template saved with no items is listed with an empty item list.
            templates.save(template("B", 30))
            templates.save(template("C", 20, "c0" to 0))
        }
        val all = get { templates.observeAll().first() }
        // Newest timestamp first: B at 30, C at 20, A at 10; A's items come back by their order,
        // not their save order.
        assertEquals(listOf("B", "C", "A"), all.map { it.name })
        assertEquals(listOf(emptyList(), listOf("c0"), listOf("a0", "a1", "a2")), all.map { t -> t.items.map { it.title } })
    }

    @Test
    fun sprintSessionsAreUpdatedListedNewestFirstAndOnlyRunningOnesAreActive() {
        // The ids come back in insert order, for starts 100, 300 (PLANNED) and 200.
        val (first, planned, last) = get { listOf(session(100), session(300, PLANNED), session(200)).map { sessions.create(it) } }
        val ended = session(100).copy(id = first, status = COMPLETED, endedAtEpochMillis = 160, completedDurationMinutes = 1)
        val (activeBefore, activeAfter) = sessions.observeActive().aroundWrite { sessions.update(ended) }
        // Only RUNNING sessions, newest start first: 200, then 100. The PLANNED session at 300 is
        // left out.
        assertEquals(listOf(last, first), activeBefore.map { it.id })
        assertEquals(listOf(last), activeAfter.map { it.id })
        // The round trip keeps every field, including status, end time and completed minutes.
        assertEquals(ended, get { sessions.getById(first) })
        // All statuses, newest start first: 300, 200, 100.
        assertEquals(listOf(planned, last, first), get { sessions.observeAll().first() }.map { it.id })
    }

    @Test
    fun usageEventsAreListedByPackageAndBySprintSessionNewestFirst() {
        val sprint = get { sessions.create(session(1)) }
        // The event at 200 has no session, so it appears in package a's list but not in the
        // session's list.
        val (a100, b300, a200, a50) = get {
            listOf(event("a", 100, sprint), event("b", 300, sprint), event("a", 200), event("a", 50, sprint)).map { events.create(it) }
        }
        assertEquals(listOf(a200, a100, a50), get { events.observeByPackage("a").first() }.map { it.id })
        // The session's list spans packages, newest first: b at 300, then a at 100 and a at 50.
        assertEquals(listOf(b300, a100, a50), get { events.observeForSprintSession(sprint).first() }.map { it.id })
    }

    @Test
    fun deletingASprintSessionKeepsItsEventsWithTheLinkCleared() {
        val sprint = get { sessions.create(session(1)) }
        val linked = event("a", 100, sprint)
        val id = get { events.create(linked) }

        // The event survives the session's deletion with its link set to null, rather than being
        // deleted with it.
        val (before, after) = events.observeForSprintSession(sprint).aroundWrite { sessions.deleteById(sprint) }
        assertEquals(listOf(id), before.map { it.id })
        assertEquals(emptyList<AppUsageEvent>(), after)
        assertEquals(linked.copy(id = id, sprintSessionId = null), get { events.getById(id) })
    }

    @Test
    fun aVersionOneFileOpensAsVersionFourWithItsRows() = try {
        resetDatabase()
        context.getDatabasePath(DB_NAME).parentFile!!.mkdirs()
        // Builds the file by hand in the version 1 layout, so opening it through the app makes
        // Room migrate it.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_NAME), null).use { db ->
            VERSION_1_SCHEMA.forEach(db::execSQL)
            // Values follow the version 1 column order: id 7, title, notes, day, sortOrder 3,
            // isCompleted 1, then the timestamps 11 and 12.
            db.execSQL("INSERT INTO daily_priorities VALUES (7, 'kept', 'n', $DAY, 3, 1, 11, 12)")
            // Room reads user_version to choose which migrations to run, here starting from 1.
            db.execSQL("PRAGMA user_version = 1")
        }

        repos = DefaultRepositoryContainer(context)
        // The stored 1 reads back as true, and the two fields the version 1 table lacks read 0.
        assertEquals(
            listOf(DailyPriority(7, "kept", "n", DAY, 3, 0, 0, true, 11, 12)),
            get { days.getByDate(DAY) },
        )
        // The version 1 schema has no template table, so saving a template shows that the
        // migrations created it.
        get { templates.save(template("After upgrade", 1, "item" to 0)) }
        assertEquals(listOf("After upgrade"), get { templates.observeAll().first() }.map { it.name })
        // Version 4 is the version the migrated file should end at.
        assertEquals(4, RenriZaDatabase.getInstance(context).openHelper.readableDatabase.version)
    } finally {
        resetDatabase() // so that a failed upgrade leaves no broken singleton to later tests
    }

    /** Closes the process-wide database and forgets it, so the next getInstance opens the file anew. */
    private fun resetDatabase() {
        RenriZaDatabase.getInstance(context).close()
        // Clears, by reflection, the private static field behind getInstance.
        RenriZaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Deletes the file so the next getInstance starts from an empty database.
        context.deleteDatabase(DB_NAME)
    }

    private companion object {
        /**
         * An epoch day used by every priority in these tests.
         */
        const val DAY = 20_000L
        const val DB_NAME = "tiempo_alive.db"

        /** The schema before migrations 1→2, 2→3 and 3→4, as Room wrote it at version 1. */
        val VERSION_1_SCHEMA = listOf(
            "CREATE TABLE daily_priorities (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, notes TEXT, priorityDateEpochDay INTEGER NOT NULL, sortOrder INTEGER NOT NULL, isCompleted INTEGER NOT NULL, createdAtEpochMillis INTEGER NOT NULL, updatedAtEpochMillis INTEGER NOT NULL)",
            "CREATE INDEX index_daily_priorities_priorityDateEpochDay ON daily_priorities (priorityDateEpochDay)",
            "CREATE TABLE sprint_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, startedAtEpochMillis INTEGER NOT NULL, endedAtEpochMillis INTEGER, plannedDurationMinutes INTEGER NOT NULL, completedDurationMinutes INTEGER NOT NULL, status TEXT NOT NULL, notes TEXT)",
            "CREATE TABLE app_usage_events (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, packageName TEXT NOT NULL, appName TEXT, eventType TEXT NOT NULL, occurredAtEpochMillis INTEGER NOT NULL, durationMillis INTEGER, sprintSessionId INTEGER, FOREIGN KEY(sprintSessionId) REFERENCES sprint_sessions(id) ON UPDATE NO ACTION ON DELETE SET NULL )",
            "CREATE INDEX index_app_usage_events_packageName ON app_usage_events (packageName)",
            "CREATE INDEX index_app_usage_events_sprintSessionId ON app_usage_events (sprintSessionId)",
            "CREATE INDEX index_app_usage_events_occurredAtEpochMillis ON app_usage_events (occurredAtEpochMillis)",
            "CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
            "INSERT INTO room_master_table VALUES (42, 'version-1')",
        )
    }
}
