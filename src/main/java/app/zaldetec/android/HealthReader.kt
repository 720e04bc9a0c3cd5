/*
 * Reads the granted Health Connect record types for a time window and assembles a JSON body shaped
 * as {"data": {"metrics": [...], "workouts": [...]}}, together with a count of entries per metric.
 * The read method fetches the granted permissions once, then walks fixed sections in order: hourly
 * activity aggregates, point samples, cycle tracking, sleep segments and workouts. Every list of
 * records comes from readAll, which follows page tokens until none is left. Each finished series
 * goes through addMetric, which drops empty series and records the size of the rest in the shared
 * counts map. Every timestamp is formatted by d with one formatter bound to the system time zone.
 */
package app.zaldetec.android

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.MenstruationFlowRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SexualActivityRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass

// Reads Health Connect data and builds the Health Auto Export-style JSON body.
// Each listed type is queried only when its read permission is granted;
// types not granted (or empty for the period) are simply omitted from the payload.
object HealthReader {

    /**
     * PERMISSIONS is derived from this list, but read only handles the types it has its own
     * canRead branch for. Adding a class here changes the permission set without making read fetch
     * that type.
     */
    val TYPES: List<KClass<out Record>> = listOf(
        StepsRecord::class,
        DistanceRecord::class,
        FloorsClimbedRecord::class,
        ActiveCaloriesBurnedRecord::class,
        HeartRateRecord::class,
        RestingHeartRateRecord::class,
        HeartRateVariabilityRmssdRecord::class,
        OxygenSaturationRecord::class,
        RespiratoryRateRecord::class,
        Vo2MaxRecord::class,
        SleepSessionRecord::class,
        ExerciseSessionRecord::class,
        // Cycle tracking.
        MenstruationFlowRecord::class,
        SexualActivityRecord::class,
    )

    /**
     * Holds one read-permission string per TYPES entry, in the same form that canRead looks up in
     * the granted set.
     */
    val PERMISSIONS: Set<String> =
        TYPES.map { HealthPermission.getReadPermission(it) }.toSet()

    // Permission to read health data while the app is in the background.
    const val BACKGROUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

    /**
     * The counts map takes keys in the order read adds them, because read fills a LinkedHashMap.
     * It holds metric names plus "workouts", and only non-empty ones appear.
     */
    class Result(val body: JSONObject, val counts: Map<String, Int>)

    /**
     * True only when the exact read permission for kc is in granted. Each section checks its own
     * type, so one denied type never hides another.
     */
    private fun canRead(granted: Set<String>, kc: KClass<out Record>) =
        HealthPermission.getReadPermission(kc) in granted

    /**
     * The zone is taken from ZoneId.systemDefault() once, when the object initializes. A later
     * change to the device zone is not reflected. The Z pattern writes the offset as, for example,
     * +0100.
     */
    private val FMT = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss Z")
        .withZone(ZoneId.systemDefault())

    /**
     * Every date string in the payload is produced here, so all share one format and zone.
     */
    private fun d(t: Instant): String = FMT.format(t)

    /**
     * The from..to window covers activity, samples and cycle data. Sleep uses sleepFrom..to, and
     * workouts use a range starting one day before from. The function suspends on each Health
     * Connect call and makes them one after another.
     */
    suspend fun read(
        client: HealthConnectClient,
        from: Instant,
        to: Instant,
        sleepFrom: Instant,
    ): Result {
        // Taken once per call. Every later canRead check uses this same snapshot, even if
        // permissions change while the reads run.
        val granted = client.permissionController.getGrantedPermissions()
        val metrics = JSONArray()
        // Insertion order here becomes the order of keys in Result.counts.
        val counts = LinkedHashMap<String, Int>()

        // --- Activity time series ----------------------------------------------------------
        // Every granted activity type, summed into 1-hour bins. Each field is independent:
        // a granted type shows up even when another type in the same band is denied.
        val actTypes = buildList {
            if (canRead(granted, StepsRecord::class)) add(StepsRecord.COUNT_TOTAL)
            if (canRead(granted, DistanceRecord::class)) add(DistanceRecord.DISTANCE_TOTAL)
            if (canRead(granted, FloorsClimbedRecord::class)) add(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
            if (canRead(granted, ActiveCaloriesBurnedRecord::class)) add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
            // Heart rate adds three aggregate metrics at once. The bin loop below relies on
            // BPM_AVG being present to emit anything.
            if (canRead(granted, HeartRateRecord::class)) {
                add(HeartRateRecord.BPM_AVG)
                add(HeartRateRecord.BPM_MIN)
                add(HeartRateRecord.BPM_MAX)
            }
        }
        // Aggregate in 30-day chunks.
        if (actTypes.isNotEmpty() && from.truncatedTo(ChronoUnit.HOURS) < to) {
            // Collect each activity type into its own series.
            val dSteps = JSONArray()
            val dDist = JSONArray()
            val dFloors = JSONArray()
            val dCal = JSONArray()
            val dHr = JSONArray()

            // The start is rounded down to the hour so bins line up with clock hours. For example,
            // a from of 10:25 starts at 10:00, so the first bin also covers data from before from.
            var cur = from.truncatedTo(ChronoUnit.HOURS)
            do {
                // Each request spans at most 30 days and is capped at to. A 45-day window becomes
                // one 30-day chunk and then one 15-day chunk.
                val nxt = minOf(cur.plus(Duration.ofDays(30)), to)
                // One aggregate call per chunk covers every granted activity metric, split into
                // 1-hour buckets.
                val resp = client.aggregateGroupByDuration(
                    AggregateGroupByDurationRequest(
                        metrics = actTypes.toSet(),
                        timeRangeFilter = TimeRangeFilter.between(cur, nxt),
                        timeRangeSlicer = Duration.ofHours(1),
                    ),
                )
                // A metric missing from a bucket's result reads as null and is skipped for that
                // hour only.
                for (b in resp) {
                    // The bucket's start time is the date for every series entry from this bucket.
                    val bd = d(b.startTime)

                    b.result[StepsRecord.COUNT_TOTAL]?.let {
                        // Zero totals are dropped, so hours with no steps produce no entry rather
                        // than a 0.
                        if (it > 0) {
                            dSteps.put(JSONObject().put("date", bd).put("qty", it))
                        }
                    }
                    b.result[DistanceRecord.DISTANCE_TOTAL]?.let {
                        // The check uses meters, but the value is written in kilometers. For
                        // example, 1500 m becomes qty 1.5.
                        if (it.inMeters > 0) {
                            dDist.put(JSONObject().put("date", bd).put("qty", it.inKilometers))
                        }
                    }
                    b.result[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL]?.let {
                        if (it > 0) {
                            dFloors.put(JSONObject().put("date", bd).put("qty", it))
                        }
                    }
                    b.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let {
                        // Calories are tested and written in kilocalories, and zero-calorie hours
                        // are skipped.
                        if (it.inKilocalories > 0) {
                            dCal.put(JSONObject().put("date", bd).put("qty", it.inKilocalories))
                        }
                    }
                    // A heart-rate entry needs an average. If min or max is absent, it takes the
                    // average, so Min and Max are never missing from an entry.
                    b.result[HeartRateRecord.BPM_AVG]?.let { avg ->
                        val min = b.result[HeartRateRecord.BPM_MIN] ?: avg
                        val max = b.result[HeartRateRecord.BPM_MAX] ?: avg
                        dHr.put(JSONObject().put("date", bd).put("Avg", avg).put("Min", min).put("Max", max))
                    }
                }
                // The do-while always runs at least once. The enclosing if guarantees the rounded
                // start lies before to.
                cur = nxt
            } while (cur < to)

            // Series that stayed empty are left out of both metrics and counts by addMetric.
            metrics.addMetric(counts, "step_count", "count", dSteps)
            metrics.addMetric(counts, "walking_running_distance", "km", dDist)
            metrics.addMetric(counts, "flights_climbed", "count", dFloors)
            metrics.addMetric(counts, "active_energy", "kcal", dCal)
            metrics.addMetric(counts, "heart_rate", "count/min", dHr)
        }

        // --- Point samples -----------------------------------------------------------------
        // Sleep uses its own window, starting at sleepFrom.
        val range = TimeRangeFilter.between(from, to)
        // Only the sleep section reads with this range.
        val sleepRange = TimeRangeFilter.between(sleepFrom, to)

        if (canRead(granted, RestingHeartRateRecord::class)) {
            // readAll pulls every page. samples turns each record into one entry carrying date,
            // qty and the source app's package name.
            val recs = readAll(client, RestingHeartRateRecord::class, range)
            metrics.addMetric(counts, "resting_heart_rate", "count/min",
                samples(recs) { it.time to it.beatsPerMinute.toDouble() })
        }
        if (canRead(granted, HeartRateVariabilityRmssdRecord::class)) {
            val recs = readAll(client, HeartRateVariabilityRmssdRecord::class, range)
            // The value is already in milliseconds, matching the "ms" units.
            metrics.addMetric(counts, "heart_rate_variability", "ms",
                samples(recs) { it.time to it.heartRateVariabilityMillis })
        }
        if (canRead(granted, OxygenSaturationRecord::class)) {
            val recs = readAll(client, OxygenSaturationRecord::class, range)
            // The stored percentage number is written as is, under units "%".
            metrics.addMetric(counts, "oxygen_saturation", "%",
                samples(recs) { it.time to it.percentage.value })
        }
        if (canRead(granted, RespiratoryRateRecord::class)) {
            val recs = readAll(client, RespiratoryRateRecord::class, range)
            metrics.addMetric(counts, "respiratory_rate", "count/min",
                samples(recs) { it.time to it.rate })
        }
        if (canRead(granted, Vo2MaxRecord::class)) {
            val recs = readAll(client, Vo2MaxRecord::class, range)
            // The value is read in milliliters per minute per kilogram, matching the units string.
            metrics.addMetric(counts, "vo2max", "ml/(kg·min)",
                samples(recs) { it.time to it.vo2MillilitersPerMinuteKilogram })
        }

        // Cycle tracking. Only present for granted types.
        if (canRead(granted, MenstruationFlowRecord::class)) {
            val data = JSONArray()
            // Each record yields one entry whose value is a text label, not a number.
            for (r in readAll(client, MenstruationFlowRecord::class, range)) {
                // Any other value, including unknown, is written as "unspecified".
                val v = when (r.flow) {
                    MenstruationFlowRecord.FLOW_LIGHT -> "light"
                    MenstruationFlowRecord.FLOW_MEDIUM -> "medium"
                    MenstruationFlowRecord.FLOW_HEAVY -> "heavy"
                    else -> "unspecified"
                }
                // The source is the package name of the app that wrote the record.
                data.put(JSONObject().put("date", d(r.time)).put("value", v).put("source", r.metadata.dataOrigin.packageName))
            }
            // The units are an empty string because the values are labels rather than quantities.
            metrics.addMetric(counts, "menstrual_flow", "", data)
        }

        if (canRead(granted, SexualActivityRecord::class)) {
            val data = JSONArray()
            for (r in readAll(client, SexualActivityRecord::class, range)) {
                // Any protection value other than the two listed is written as "unspecified".
                val v = when (r.protectionUsed) {
                    SexualActivityRecord.PROTECTION_USED_PROTECTED -> "protected"
                    SexualActivityRecord.PROTECTION_USED_UNPROTECTED -> "unprotected"
                    else -> "unspecified"
                }
                data.put(JSONObject().put("date", d(r.time)).put("value", v).put("source", r.metadata.dataOrigin.packageName))
            }
            metrics.addMetric(counts, "sexual_activity", "", data)
        }

        // --- Sleep -------------------------------------------------------------------------
        if (canRead(granted, SleepSessionRecord::class)) {
            val segs = JSONArray()
            // Sessions are read over sleepRange, not the main window.
            for (s in readAll(client, SleepSessionRecord::class, sleepRange)) {
                val src = s.metadata.dataOrigin.packageName

                // This local helper captures segs and the current session's src, so every segment
                // of a session carries that session's source.
                fun seg(start: Instant, end: Instant, stage: String) {
                    segs.put(
                        JSONObject()
                            .put("startDate", d(start))
                            .put("endDate", d(end))
                            .put("value", stage)
                            .put("source", src),
                    )
                }

                // Each session first emits an "In Bed" segment spanning the whole session. It then
                // emits either one "Asleep" segment over the same span or one segment per stage. A
                // session with three stages therefore adds four entries.
                seg(s.startTime, s.endTime, "In Bed")
                if (s.stages.isEmpty()) {
                    seg(s.startTime, s.endTime, "Asleep")
                } else {
                    for (st in s.stages) {
                        // All three awake-type stages collapse into "Awake", and light sleep is
                        // labelled "Core".
                        val name = when (st.stage) {
                            SleepSessionRecord.STAGE_TYPE_AWAKE,
                            SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
                            SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> "Awake"
                            SleepSessionRecord.STAGE_TYPE_LIGHT -> "Core"
                            SleepSessionRecord.STAGE_TYPE_DEEP -> "Deep"
                            SleepSessionRecord.STAGE_TYPE_REM -> "REM"
                            else -> "Asleep" // Sleeping, Unknown
                        }
                        seg(st.startTime, st.endTime, name)
                    }
                }
            }
            // The count for sleep_analysis is the number of segments, not the number of sessions.
            metrics.addMetric(counts, "sleep_analysis", "hr", segs)
        }

        // --- Workouts ----------------------------------------------------------------------
        // Per-workout stats (Active Energy, Distance, Heart Rate) are aggregated over each workout's
        // own time range. Sessions are read from one day before the start of the window.
        val workouts = JSONArray()
        if (canRead(granted, ExerciseSessionRecord::class)) {
            // The range starts one day before from, so a session that began up to a day before the
            // window is still listed.
            for (w in readAll(client, ExerciseSessionRecord::class, TimeRangeFilter.between(from.minus(Duration.ofDays(1)), to))) {
                // The stat set depends only on granted, so it comes out the same for every
                // workout.
                val nativeStats = buildSet {
                    if (canRead(granted, ActiveCaloriesBurnedRecord::class)) add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
                    if (canRead(granted, DistanceRecord::class)) add(DistanceRecord.DISTANCE_TOTAL)
                    if (canRead(granted, HeartRateRecord::class)) {
                        add(HeartRateRecord.BPM_AVG)
                        add(HeartRateRecord.BPM_MIN)
                        add(HeartRateRecord.BPM_MAX)
                    }
                }
                // With no stat granted, no aggregate call is made. stats stays null and the entry
                // keeps only its base fields.
                val stats = if (nativeStats.isNotEmpty()) client.aggregate(
                    AggregateRequest(nativeStats, TimeRangeFilter.between(w.startTime, w.endTime)),
                ) else null

                // The duration is whole seconds, with the fraction dropped. For example, 45 min
                // 30.5 s gives 2730.
                val e = JSONObject()
                    .put("id", w.metadata.id)
                    .put("name", workoutName(w.exerciseType, w.title))
                    .put("start", d(w.startTime))
                    .put("end", d(w.endTime))
                    .put("duration", Duration.between(w.startTime, w.endTime).seconds) // seconds
                    .put("source", w.metadata.dataOrigin.packageName)
                // Energy is written even when it is zero. Distance below is written only when it
                // is positive.
                stats?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.let {
                    e.put("activeEnergyBurned", JSONObject().put("qty", it.inKilocalories).put("units", "kcal"))
                }
                stats?.get(DistanceRecord.DISTANCE_TOTAL)?.let {
                    if (it.inMeters > 0) e.put("distance", JSONObject().put("qty", it.inKilometers).put("units", "km"))
                }
                // A heartRate object appears only with an average. Min and max are added
                // individually when present.
                stats?.get(HeartRateRecord.BPM_AVG)?.let { avg ->
                    val hr = JSONObject().put("avg", JSONObject().put("qty", avg))
                    stats[HeartRateRecord.BPM_MIN]?.let { hr.put("min", JSONObject().put("qty", it)) }
                    stats[HeartRateRecord.BPM_MAX]?.let { hr.put("max", JSONObject().put("qty", it)) }
                    e.put("heartRate", hr)
                }
                workouts.put(e)
            }
        }
        // The workouts array is always in the body, even when empty, but its count is recorded
        // only when it has entries.
        if (workouts.length() > 0) counts["workouts"] = workouts.length()

        // Metrics and workouts sit side by side under the single "data" key.
        val body = JSONObject()
            .put("data", JSONObject().put("metrics", metrics).put("workouts", workouts))
        return Result(body, counts)
    }

    /**
     * Appends one metric object holding name, units and data to the receiver array, and stores its
     * entry count under the same name in counts.
     */
    private fun JSONArray.addMetric(
        counts: MutableMap<String, Int>,
        name: String,
        units: String,
        data: JSONArray,
    ) {
        // An empty series adds nothing to either the array or counts.
        if (data.length() == 0) return
        put(JSONObject().put("name", name).put("units", units).put("data", data))
        counts[name] = data.length()
    }

    /**
     * Collects every page of a typed read into one list, in the order the pages arrive.
     */
    internal suspend fun <T : Record> readAll(
        client: HealthConnectClient,
        type: KClass<T>,
        range: TimeRangeFilter,
    ): List<T> {
        val out = ArrayList<T>()
        var token: String? = null
        do {
            // The first request has a null token. Each later request passes the token returned by
            // the previous page.
            val resp = client.readRecords(ReadRecordsRequest(type, range, pageToken = token))
            out.addAll(resp.records)
            token = resp.pageToken
        } while (!token.isNullOrEmpty())
        return out
    }

    /**
     * f picks each record's time and numeric value. Entries keep the input order and each carries
     * its record's source package.
     */
    private fun <T : Record> samples(
        records: List<T>,
        f: (T) -> Pair<Instant, Double>,
    ): JSONArray {
        val arr = JSONArray()
        for (r in records) {
            val (t, q) = f(r)
            arr.put(JSONObject().put("date", d(t)).put("qty", q).put("source", r.metadata.dataOrigin.packageName))
        }
        return arr
    }

    // Maps common Health Connect exercise types to HealthKit-style workout names; anything
    // unmapped falls back to the session's own title, then "Other".
    private fun workoutName(type: Int, title: String?): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "Running"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "Indoor Run"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "Walking"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "Hiking"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "Cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "Indoor Cycle"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "Pool Swim"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "Open Water Swim"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "Yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_PILATES -> "Pilates"
        // Weightlifting and strength training map to the same name, so the two cannot be told
        // apart in the payload.
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING, ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "Traditional Strength Training"
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "High Intensity Interval Training"
        // Both rowing types share one name, as do the stair-climbing pair below.
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING, ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "Rowing"
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "Elliptical"
        ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING, ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE -> "Stair Stepper"
        ExerciseSessionRecord.EXERCISE_TYPE_DANCING -> "Dance"
        ExerciseSessionRecord.EXERCISE_TYPE_TENNIS -> "Tennis"
        ExerciseSessionRecord.EXERCISE_TYPE_SOCCER -> "Soccer"
        else -> title?.takeIf { it.isNotBlank() } ?: "Other"
    }
}
