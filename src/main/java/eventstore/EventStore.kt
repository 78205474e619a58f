/*
 * Keeps events waiting for upload in SQLite, in three tables: the events, their name-value
 * metadata and per-source drop counts. Events are loaded per destination and priority in id order,
 * and drop counts are summed with an upsert. Event ids can be turned into an SQL list. EventRecord
 * is immutable; its builder copies the metadata map, so entries added to the builder never touch
 * the original.
 */
package eventstore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason
import transport.Destination

/** Events waiting for upload, with their metadata and the counts of events dropped, in SQLite. */
class EventStore(context: Context, val config: EventStoreConfig) : SQLiteOpenHelper(context, "events.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // num_attempts starts at 0 for each new row. priority holds the enum ordinal, which is how
        // loadEvents queries it.
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, priority INTEGER NOT NULL, " +
                "payload BLOB, num_attempts INTEGER NOT NULL DEFAULT 0)",
        )
        db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)")
        // The composite key gives one row per source and reason, which recordDropped adds to.
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT, reason TEXT NOT NULL, events_dropped_count INTEGER NOT NULL, " +
                "PRIMARY KEY (log_source, reason))",
        )
    }

    /**
     * The helper is built with version 1, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Opens the database on first use and runs onCreate if the file is new; this may touch disk.
     */
    fun database(): SQLiteDatabase = writableDatabase

    /** The destination's events of its priority, oldest first, at most [limit]. */
    fun loadEvents(db: SQLiteDatabase, destination: Destination, limit: Int): MutableList<StoredEvent> {
        val events = ArrayList<StoredEvent>()
        // Ordered by _id and capped at limit. For example, limit 2 over ids 5, 7 and 9 returns 5
        // and 7.
        db.query(
            "events", arrayOf("_id", "payload"), "transport_name = ? AND priority = ?",
            arrayOf(destination.name, destination.priority.ordinal.toString()), null, null, "_id", limit.toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Only id and payload are read, so each record's metadata is left empty.
                events.add(StoredEvent(cursor.getLong(0), destination, EventRecord(cursor.getBlob(1), emptyMap())))
            }
        }
        return events
    }

    /** Adds [count] to the events dropped from [transport] for [reason]. */
    fun recordDropped(count: Long, reason: DropReason, transport: String?) {
        // The first drop for a source and reason inserts count, and later drops add to it. For
        // example, 3 then 2 leaves 5.
        database().execSQL(
            "INSERT INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, ?) " +
                "ON CONFLICT (log_source, reason) DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf(transport, reason.name, count),
        )
    }

    /**
     * toIdList casts each element to StoredEvent, so any other type throws. An empty iterable
     * gives "()".
     */
    companion object {
        /** The events' ids as an SQL list, such as "(1,2,3)". */
        fun toIdList(events: Iterable<*>) = events.joinToString(",", "(", ")") { (it as StoredEvent).id.toString() }
    }
}

class EventStoreConfig(val batchSize: Int)

class StoredEvent(val id: Long, val target: Destination, val event: EventRecord)

data class MetadataEntry(val name: String, val value: String)

class EventRecord(val payload: ByteArray?, val metadata: Map<String, String>) {
    /**
     * Copies metadata into a new HashMap, so changes made through the builder never reach this
     * record.
     */
    fun toBuilder() = Builder(payload, HashMap(metadata))

    class Builder(val payload: ByteArray?, val metadata: MutableMap<String, String>) {
        // A repeated name replaces the earlier value.
        fun addMetadata(name: String, value: String) = apply { metadata[name] = value }

        fun build() = EventRecord(payload, metadata)
    }
}

interface DatabaseFunction {
    fun applyDatabase(source: Any?): Any?
}
