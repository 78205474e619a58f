/*
 * Checks how SwitchingCallback and DispatchRunnable drive an EventStore's database and uploader
 * under Robolectric. Each test writes rows straight into the events table. It then applies a
 * callback of one kind to the database or runs it as pending work, and reads the tables back as
 * rows of strings. The last test runs a DispatchRunnable against the job scheduler service
 * instead. It checks the finish and reschedule flags on the service's shadow.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.ContentValues
import android.os.Parcel
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import eventstore.EventStore
import eventstore.EventStoreConfig
import eventstore.StoredEvent
import levels.EventPriority
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import transport.Destination
import upload.UploadCoordinator

@RunWith(RobolectricTestRunner::class)
class EventStoreJobsTest {
    /**
     * JUnit makes a new instance for each test method, so each test builds its own store. db comes
     * from this same store, so the test's inserts and queries reach the database that the
     * callbacks use.
     */
    private val store = EventStore(RuntimeEnvironment.getApplication(), EventStoreConfig(3))
    private val db = store.database()

    /**
     * Sets only the transport name, the priority and the attempt count. The priority is stored as
     * the enum ordinal, so the order of the EventPriority constants matters. The result is the new
     * row id from SQLiteDatabase.insert, or -1 on failure.
     */
    private fun insert(transport: String, priority: EventPriority, attempts: Int = 0) =
        db.insert("events", null, ContentValues().apply {
            put("transport_name", transport)
            put("priority", priority.ordinal)
            put("num_attempts", attempts)
        })

    /**
     * Returns each row as a list of its column values read as strings, in the query's order.
     * List(count) moves the cursor once per row before reading it, and use closes the cursor
     * afterwards.
     */
    private fun column(sql: String) = db.rawQuery(sql, null).use { c -> List(c.count) { c.moveToNext(); (0 until c.columnCount).map(c::getString) } }

    /**
     * Ordering by log_source keeps the assertions independent of the order in which entries were
     * inserted.
     */
    private fun drops() = column("SELECT log_source, reason, events_dropped_count FROM log_event_dropped ORDER BY log_source")

    @Test
    fun exhaustedEventsAreCountedAndDeleted() {
        // The update raises 15 attempts to 16 and 3 to 4. The test expects kind 5 to drop only the
        // first row, as one MAX_RETRIES_REACHED entry for transport a with count 1. Row b stays
        // with its raised count of 4.
        val exhausted = insert("a", EventPriority.DEFAULT, 15)
        val retried = insert("b", EventPriority.DEFAULT, 3)
        SwitchingCallback(5, store, "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in ($exhausted, $retried)").applyDatabase(db)
        assertEquals(listOf(listOf("a", "MAX_RETRIES_REACHED", "1")), drops())
        assertEquals(listOf(listOf("$retried", "4")), column("SELECT _id, num_attempts FROM events"))
    }

    @Test
    fun requestedPriorityFirstThenFillWithMetadata() {
        val destination = Destination("t", EventPriority.VERY_LOW)
        // Kind 6 loads events for the destination, and on an empty table it yields an empty list.
        val load = SwitchingCallback(6, store, destination)
        assertEquals(emptyList<Any>(), load.applyDatabase(db))
        val other = insert("t", EventPriority.DEFAULT)
        insert("t", EventPriority.DEFAULT)
        // The expected result lists both VERY_LOW rows first, in id order, then only the first
        // DEFAULT row, so three events come back out of four.
        val tagged = insert("t", EventPriority.VERY_LOW)
        val plain = insert("t", EventPriority.VERY_LOW)
        // A single multi-row insert gives two metadata pairs to the tagged event only. The plain
        // event is expected back with an empty map, not null.
        db.execSQL("INSERT INTO event_metadata (event_id, name, value) VALUES (?, ?, ?), (?, ?, ?)", arrayOf(tagged, "k", "v", tagged, "n", "w"))
        val events = load.applyDatabase(db) as List<*>
        assertEquals(listOf(tagged, plain, other), events.map { (it as StoredEvent).id })
        assertEquals(mapOf("k" to "v", "n" to "w"), (events[0] as StoredEvent).event.metadata)
        assertEquals(emptyMap<String, String>(), (events[1] as StoredEvent).event.metadata)
    }

    @Test
    fun givenEventsAreDeleted() {
        val kept = insert("t", EventPriority.DEFAULT)
        insert("t", EventPriority.DEFAULT)
        val uploader = UploadCoordinator(store, store)
        // Kind 3 with an empty list deletes nothing, so both rows remain.
        SwitchingCallback(3, uploader, emptyList<StoredEvent>()).runPendingWork()
        assertEquals(2, column("SELECT _id FROM events").size)
        // Loads both rows, drops the first and passes only the second to kind 3. Only the passed
        // event is deleted, so the first-inserted row, kept, remains.
        SwitchingCallback(3, uploader, store.loadEvents(db, Destination("t", EventPriority.DEFAULT), 3).drop(1)).runPendingWork()
        assertEquals(listOf(listOf("$kept")), column("SELECT _id FROM events"))
    }

    @Test
    fun invalidPayloadsAreRecordedPerType() {
        // Counts for the same type add up across callbacks: a gets 2 and then 3 for a total of 5,
        // while b keeps 1.
        SwitchingCallback(4, UploadCoordinator(store, store), hashMapOf("a" to 2, "b" to 1)).runPendingWork()
        SwitchingCallback(4, UploadCoordinator(store, store), hashMapOf("a" to 3)).runPendingWork()
        assertEquals(listOf(listOf("a", "INVALID_PAYLOD", "5"), listOf("b", "INVALID_PAYLOD", "1")), drops())
    }

    @Test
    fun schedulerJobFinishesWithoutReschedule() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        val parameters = Parcel.obtain().let { JobParameters.CREATOR.createFromParcel(it) }
        // Kind 5 with a service and job parameters finishes the job. The Robolectric shadow
        // records the finish and shows that no reschedule was requested.
        DispatchRunnable(5, service, parameters).run()
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }
}
