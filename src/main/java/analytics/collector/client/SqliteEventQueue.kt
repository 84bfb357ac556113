/*
 * Persists events in a SQLite table bounded by row count and total byte size, with a key-value
 * meta table beside it for settings and sequence counters. Every public method is synchronized on
 * the instance. The count and totalBytes fields cache the table's row count and size sum: enqueue
 * adjusts them incrementally, and every delete path reloads them with refreshStats. Senders read
 * batches from the front with frontBatch and remove them by row id.
 */
package analytics.collector.client

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.garrivo.analytics.collector.EventQueue

class SqliteEventQueue(
    context: Context,
    dbName: String = "garrivo_collector.db",
    private val maxCount: Int = 10_000,
    private val maxBytes: Long = 5L * 1024 * 1024,
) : EventQueue {

    private val dbHelper = DatabaseHelper(context, dbName)
    /**
     * A value of -1 marks the cached stats as not yet read. ensureCountLoaded checks only count,
     * which works because refreshStats always sets both fields together.
     */
    private var count = -1
    private var totalBytes = -1L

    private class DatabaseHelper(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
        override fun onConfigure(db: SQLiteDatabase) {
            // onConfigure runs before the schema is created or the database is used, so
            // write-ahead logging is in place from the start.
            db.enableWriteAheadLogging()
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE events (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    event_id TEXT NOT NULL,
                    context TEXT NOT NULL,
                    body TEXT NOT NULL,
                    size INTEGER NOT NULL,
                    priority INTEGER NOT NULL,
                    created_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            // Holds one string value per unique key; setMeta and nextSequence replace the existing
            // row on conflict.
            db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Schema v1 only, no migrations yet.
        }
    }

    private fun openDatabase(): SQLiteDatabase {
        return dbHelper.writableDatabase
    }

    @Synchronized
    fun totalBytes(): Long {
        ensureCountLoaded()
        return totalBytes
    }

    private fun ensureCountLoaded() {
        if (count < 0) {
            refreshStats()
        }
    }

    // --- Meta -------------------------------------------------------------------------------

    @Synchronized
    fun getMeta(key: String): String? {
        return openDatabase().rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    @Synchronized
    fun getMetaOrDefault(key: String, initial: () -> String): String {
        return getMeta(key) ?: run {
            // The generated value is stored, so later calls return it instead of invoking initial
            // again.
            initial().also { setMeta(key, it) }
        }
    }

    @Synchronized
    fun setMeta(key: String, value: String?) {
        if (value == null) {
            openDatabase().delete("meta", "key = ?", arrayOf(key))
        } else {
            openDatabase().insertWithOnConflict(
                "meta", null, ContentValues().apply { put("key", key); put("value", value) },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    @Synchronized
    fun incrementMeta(key: String): Long {
        val database = openDatabase()
        database.beginTransaction()
        try {
            val value = nextSequence(database, key)
            database.setTransactionSuccessful()
            return value
        } finally {
            database.endTransaction()
        }
    }

    private fun nextSequence(database: SQLiteDatabase, key: String): Long {
        val current = database.rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).toLongOrNull() ?: 0L else 0L
        }
        val next = current + 1
        database.insertWithOnConflict(
            "meta", null, ContentValues().apply { put("key", key); put("value", next.toString()) },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        return next
    }

    // --- Queue ------------------------------------------------------------------------------

    @Synchronized
    fun enqueue(eventId: String, context: String, priority: Boolean, createdAtMs: Long, body: (seq: Long) -> String): QueuedEvent {
        ensureCountLoaded()
        val database = openDatabase()
        database.beginTransaction()

        val event = try {
            // The number is drawn inside the same transaction as the insert. If the insert fails,
            // the counter update rolls back too, and no sequence number is consumed.
            val seqNum = nextSequence(database, META_SEQ_EVENT_INDEX)
            val bodyPayload = body(seqNum)
            // Kotlin's toByteArray defaults to UTF-8, so this is the body's UTF-8 byte length. The
            // context is not counted toward maxBytes.
            val sizeBytes = bodyPayload.toByteArray().size
            val contentValues = ContentValues().apply {
                put("event_id", eventId)
                put("context", context)
                put("body", bodyPayload)
                put("size", sizeBytes)
                put("priority", if (priority) 1 else 0)
                put("created_at", createdAtMs)
            }
            val rowId = database.insertOrThrow("events", null, contentValues)
            database.setTransactionSuccessful()
            QueuedEvent(rowId, eventId, context, bodyPayload, sizeBytes, priority, createdAtMs)
        } finally {
            database.endTransaction()
        }

        // Update the cached stats cheaply based on what we enqueued.
        ++count
        totalBytes += event.sizeBytes

        // Evict if we've exceeded the limits.
        if (count > maxCount || totalBytes > maxBytes) {
            trimToLimits()
        }
        return event
    }

    /**
     * Bulk trimming routine. Only works if there are some non-priority events to remove.
     */
    private fun trimToLimits() {
        while (true) {
            if (count <= maxCount && totalBytes <= maxBytes) {
                return
            }
            val eventsToEvict: Int
            // The count limit is handled first. With maxCount 10,000 and count 10,005, five rows
            // are targeted, and any remaining byte overrun is handled on the next pass.
            if (count > maxCount) {
                // Evict the events over the count limit.
                eventsToEvict = count - maxCount
            } else {
                // Evict enough non-priority events to get under the maxBytes limit, estimated from the average event size.
                val avg = (totalBytes / count.coerceAtLeast(1)).coerceAtLeast(1L)
                // Example: totalBytes 6,291,456, maxBytes 5,242,880 and count 1,000 give avg
                // 6,291, so 1,048,576 / 6,291 + 1 = 167 events. The +1 rounds up past the integer
                // division.
                eventsToEvict = ((totalBytes - maxBytes) / avg + 1).toInt()
            }

            // Deletes the oldest non-priority rows, at least one and at most MAX_EVICTIONS_PER_PASS
            // per pass. Priority rows are never removed here, so the loop can end with the limits
            // still exceeded.
            val deleted = openDatabase().delete(
                "events",
                "id IN (SELECT id FROM events WHERE priority = 0 ORDER BY id LIMIT ?)",
                arrayOf(eventsToEvict.coerceIn(1, MAX_EVICTIONS_PER_PASS).toString()),
            )

            // Ensure `count` and `totalBytes` stays in sync with what is in the database.
            refreshStats()

            // If nothing was deleted, it means we only have priority events left.
            // That is bad but there is nothing more we can do.
            if (deleted == 0) {
                break
            }
        }
    }

    @Synchronized
    override fun frontBatch(limit: Int, byteLimit: Int): List<QueuedEvent> {
        // Oldest rows come first. The run stops at the first row whose context differs from the
        // first row's, or that would push the sum over byteLimit. The first row is always taken
        // even if it alone exceeds byteLimit, and limit caps the rows read, not the rows returned.
        val events = ArrayList<QueuedEvent>()

        var totalBytes = 0
        // We read the oldest events only, regardless their priority.
        openDatabase().rawQuery(
            "SELECT id, event_id, context, body, size, priority, created_at FROM events ORDER BY id LIMIT ?",
            arrayOf(limit.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val event = readEvent(cursor)
                // Only batch events with the same context, within the byte limit.
                if (events.isNotEmpty() && (event.context != events[0].context || event.sizeBytes + totalBytes > byteLimit)) {
                    break
                }
                events.add(event)
                totalBytes += event.sizeBytes
            }
        }

        return events
    }

    @Synchronized
    override fun getEvent(rowId: Long): QueuedEvent? {
        return openDatabase().rawQuery(
            "SELECT id, event_id, context, body, size, priority, created_at FROM events WHERE id = ?",
            arrayOf(rowId.toString()),
        ).use { cursor ->
            if (cursor.moveToFirst()) readEvent(cursor) else null
        }
    }

    @Synchronized
    override fun deleteByRowIds(rowIds: Collection<Long>) {
        if (rowIds.isEmpty()) {
            return
        }
        val database = openDatabase()
        database.beginTransaction()
        try {
            // Chunks of 500 keep the number of bound parameters in each DELETE bounded. The single
            // transaction makes all chunks apply or none.
            for (chunk in rowIds.chunked(500)) {
                database.execSQL(
                    "DELETE FROM events WHERE id IN (${chunk.joinToString(",") { "?" }})",
                    chunk.map { it.toString() }.toTypedArray(),
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        refreshStats()
    }

    @Synchronized
    override fun size(): Int {
        ensureCountLoaded()
        return count
    }

    @Synchronized
    override fun pruneOld(cutoffMs: Long): Int {
        // Removes rows by creation time regardless of priority, unlike trimToLimits.
        val deleted = openDatabase().delete("events", "created_at < ?", arrayOf(cutoffMs.toString()))
        if (deleted > 0) {
            refreshStats()
        }
        return deleted
    }

    private fun readEvent(cursor: Cursor): QueuedEvent {
        // These column indexes follow the SELECT column lists in frontBatch and getEvent, which
        // must keep the same order.
        val rowId = cursor.getLong(0)
        val eventId = cursor.getString(1)
        val context = cursor.getString(2)
        val body = cursor.getString(3)
        val size = cursor.getInt(4)
        val priority = cursor.getInt(5) != 0
        val createdAt = cursor.getLong(6)
        return QueuedEvent(rowId, eventId, context, body, size, priority, createdAt)
    }

    private fun refreshStats() {
        openDatabase().rawQuery("SELECT COUNT(*), COALESCE(SUM(size), 0) FROM events", null).use { cursor ->
            cursor.moveToFirst()
            this.count = cursor.getInt(0)
            this.totalBytes = cursor.getLong(1)
        }
    }

    companion object {
        private const val META_SEQ_EVENT_INDEX = "event_index"

        private const val MAX_EVICTIONS_PER_PASS = 500
    }
}
