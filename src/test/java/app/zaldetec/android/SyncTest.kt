package app.zaldetec.android

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit

class SyncTest : AppTest() {

    /**
     * Maps each entry of the posted data.metrics array by its name; if two entries share a name,
     * the later one wins.
     */
    private fun metrics(body: String) = JSONObject(body).getJSONObject("data").getJSONArray("metrics")
        .let { m -> (0 until m.length()).associate { m.getJSONObject(it).let { o -> o.getString("name") to o } } }

    @Test fun aRunPostsWhatHealthConnectHoldsAndTheNextStartsWhereItEnded() = runBlocking {
        val now = Instant.now()
        ShadowHealthConnect.permissions.grantPermissions(HealthReader.PERMISSIONS)
        // Three hours before the start of the current hour, so the one-hour steps record ends at
        // least two hours before now.
        val hour = now.truncatedTo(ChronoUnit.HOURS).minus(Duration.ofHours(3))
        ShadowHealthConnect.fake.insertRecords(listOf(StepsRecord(hour, null,
            hour.plus(Duration.ofHours(1)), null, 500, Metadata.manualEntry())))
        // The server takes the last path segment, here "tok", as the token it records with the
        // body.
        prefs.url = server.url("/api/ingest/hae/tok")

        val message = Sync.run(app)
        assertEquals(app.getString(R.string.sent_ok, "step_count 1"), message)
        val (token, body) = server.received.single()
        assertEquals("tok", token)
        assertEquals(500, metrics(body)["step_count"]!!.getJSONArray("data").getJSONObject(0).getInt("qty"))
        val sent = prefs.sentUntil
        assertTrue(sent >= now.toEpochMilli())
        assertTrue(prefs.lastOk)
        assertEquals(message, prefs.lastMessage)

        // One millisecond past the bound, so only this record is new; the second body must then
        // hold resting_heart_rate alone, which shows the steps are not sent again.
        ShadowHealthConnect.fake.insertRecords(listOf(RestingHeartRateRecord(Instant.ofEpochMilli(sent + 1),
            null, 55, Metadata.manualEntry())))
        // Lets the clock move on, so the second run's bound can be strictly greater than the
        // first.
        Thread.sleep(5)
        Sync.run(app)
        assertEquals(setOf("resting_heart_rate"), metrics(server.received[1].second).keys)
        assertTrue(prefs.sentUntil > sent)
    }

    @Test fun anErrorAnswerKeepsTheBoundAndIsRecorded() {
        // The server answers 404 to any path other than its root and the ingest path.
        prefs.url = server.url("/elsewhere")
        val e = assertThrows(Exception::class.java) { runBlocking { Sync.run(app) } }
        assertEquals("HTTP 404", e.message)
        assertEquals(0L, prefs.sentUntil)
        assertFalse(prefs.lastOk)
        assertEquals("HTTP 404", prefs.lastMessage)
        assertTrue(prefs.lastRun > 0)
    }

    @Test fun withoutUrlItFails() {
        val e = assertThrows(Exception::class.java) { runBlocking { Sync.run(app) } }
        assertEquals(app.getString(R.string.err_no_url), e.message)
    }

    @Test fun scheduleRegistersAndCancelsTheJob() {
        Sync.schedule(app, true)
        val job = jobs.single()
        assertTrue(job.isPeriodic && job.isPersisted)
        // One hour is 3,600,000 ms.
        assertEquals(Duration.ofHours(1).toMillis(), job.intervalMillis)
        Sync.schedule(app, false)
        assertTrue(jobs.isEmpty())
    }
}
