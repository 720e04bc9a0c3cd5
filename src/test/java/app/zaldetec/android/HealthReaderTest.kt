/*
 * Checks HealthReader.read against a fixed set of records inserted through ShadowHealthConnect:
 * steps that span an hour boundary, heart-rate samples, distance, a sleep session with stages
 * before the window, and a running session. It verifies the counts map, the JSON body under
 * data.metrics and data.workouts, and that a type whose read permission is withheld is left out.
 * Expected dates are formatted in the system zone with pattern yyyy-MM-dd HH:mm:ss Z.
 */
package app.zaldetec.android

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class HealthReaderTest : AppTest() {

    /**
     * A fixed instant at the top of an hour; at(n) is n minutes after it.
     */
    private val from = Instant.parse("2026-03-01T12:00:00Z")
    private fun at(minutes: Long) = from.plus(Duration.ofMinutes(minutes))
    private fun date(t: Instant) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z").withZone(ZoneId.systemDefault()).format(t)

    /**
     * Records are inserted before permissions are granted, so the granted set only affects
     * reading.
     */
    private fun read(granted: Set<String>) = runBlocking {
        val meta = Metadata.manualEntry()
        ShadowHealthConnect.fake.insertRecords(listOf(
            StepsRecord(at(30), null, at(90), null, 600, meta),
            HeartRateRecord(at(120), null, at(150), null, listOf(
                HeartRateRecord.Sample(at(120), 60), HeartRateRecord.Sample(at(130), 80),
                HeartRateRecord.Sample(at(140), 100)), meta),
            DistanceRecord(at(120), null, at(150), null, Length.meters(1500.0), meta),
            // Before `from`, inside the day that sleep reads further back.
            SleepSessionRecord(at(-600), null, at(-180), null, meta, stages = listOf(
                SleepSessionRecord.Stage(at(-540), at(-420), SleepSessionRecord.STAGE_TYPE_DEEP),
                SleepSessionRecord.Stage(at(-420), at(-300), SleepSessionRecord.STAGE_TYPE_REM))),
            ExerciseSessionRecord(at(120), null, at(150), null, meta, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
        ))
        ShadowHealthConnect.permissions.grantPermissions(granted)
        // The window runs 24 hours from from, and the lookback starts a day earlier, which reaches
        // the sleep session 10 to 3 hours before from.
        HealthReader.read(HealthConnectClient.getOrCreate(app), from, at(24 * 60), from.minus(Duration.ofDays(1)))
    }

    /**
     * Finds the one metric with the given name and returns its data entries. single fails if the
     * name is missing or repeated.
     */
    private fun metric(body: JSONObject, name: String) = body.getJSONObject("data").getJSONArray("metrics")
        .let { m -> (0 until m.length()).map { m.getJSONObject(it) } }.single { it.getString("name") == name }
        .getJSONArray("data").let { d -> (0 until d.length()).map { d.getJSONObject(it) } }

    @Test fun readsHourlyMetricsSleepStagesAndWorkouts() {
        val result = read(HealthReader.PERMISSIONS)
        // Steps give 2 hourly entries, while distance, heart rate and workouts give one each.
        // Sleep gives 3: the session as In Bed plus its two stages.
        assertEquals(mapOf("step_count" to 2, "walking_running_distance" to 1, "heart_rate" to 1,
            "sleep_analysis" to 3, "workouts" to 1), result.counts)

        val steps = metric(result.body, "step_count")
        assertEquals(listOf(date(from), date(at(60))), steps.map { it.getString("date") })
        // 600 steps over minutes 30 to 90 split at the hour mark at 60, so each hour gets 300.
        assertEquals(listOf(300, 300), steps.map { it.getInt("qty") })
        // 1500 m is reported as 1.5, in kilometres.
        assertEquals(1.5, metric(result.body, "walking_running_distance")[0].getDouble("qty"), 1e-9)
        val hr = metric(result.body, "heart_rate").single()
        // Samples of 60, 80 and 100 give an average of 80, a minimum of 60 and a maximum of 100.
        assertEquals(listOf(80, 60, 100), listOf("Avg", "Min", "Max").map { hr.getInt(it) })
        assertEquals(listOf("In Bed", "Deep", "REM"), metric(result.body, "sleep_analysis").map { it.getString("value") })

        val workout = result.body.getJSONObject("data").getJSONArray("workouts").getJSONObject(0)
        assertEquals("Running", workout.getString("name"))
        // The session runs from minute 120 to 150, giving 1800 seconds.
        assertEquals(1800, workout.getInt("duration"))
        // The workout takes its distance and maximum heart rate from the records in the same span.
        assertEquals(1.5, workout.getJSONObject("distance").getDouble("qty"), 1e-9)
        assertEquals(100, workout.getJSONObject("heartRate").getJSONObject("max").getInt("qty"))
    }

    @Test fun aTypeWithoutPermissionIsLeftOut() {
        // Only the steps read permission is removed.
        val result = read(HealthReader.PERMISSIONS - HealthPermission.getReadPermission(StepsRecord::class))
        // No step_count key appears at all, while the other types still do.
        assertEquals(null, result.counts["step_count"])
        assertEquals(1, result.counts["heart_rate"])
    }
}
