// Stand-in for the Health Connect provider, a device service this machine lacks: a Robolectric
// shadow of HealthConnectClient.Companion that reports a settable SDK status and hands out a
// client over connect-testing's FakeHealthConnectClient (records, paging, permissions). The fake
// answers aggregates only with canned values, so they are computed here from the stored records:
// totals split over the time bins by overlap, heart rate avg/min/max from the samples.
package app.zaldetec.android

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.roundToLong
import kotlin.reflect.KClass

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnect {

    companion object {
        /** What getSdkStatus answers; getOrCreate fails unless it is SDK_AVAILABLE. */
        var status = HealthConnectClient.SDK_AVAILABLE
        lateinit var fake: FakeHealthConnectClient
        val permissions get() = fake.permissionController as FakePermissionController

        /** A new, empty provider; Robolectric keeps a custom shadow's state between tests. */
        fun reset() {
            status = HealthConnectClient.SDK_AVAILABLE
            fake = FakeHealthConnectClient(permissionController = FakePermissionController(false))
        }

        init { reset() }
    }

    /**
     * Returns the settable status and ignores both arguments, whereas the real call asks the
     * device about the named provider package.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String) = status

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        check(status == HealthConnectClient.SDK_AVAILABLE) { "Health Connect is not available" }
        return Client()
    }

    private class Client : HealthConnectClient by fake {

        override suspend fun aggregate(request: AggregateRequest): AggregationResult {
            val range = request.internal<TimeRangeFilter>("TimeRangeFilter")
            return compute(request.internal("Metrics"), records(), range.startTime!!, range.endTime!!)
        }

        override suspend fun aggregateGroupByDuration(
            request: AggregateGroupByDurationRequest,
        ): List<AggregationResultGroupedByDuration> {
            val range = request.internal<TimeRangeFilter>("TimeRangeFilter")
            val step = request.internal<Duration>("TimeRangeSlicer")
            val metrics = request.internal<Set<AggregateMetric<*>>>("Metrics")
            val records = records()
            val out = ArrayList<AggregationResultGroupedByDuration>()
            var start = range.startTime!!
            while (start < range.endTime!!) {
                val end = minOf(start + step, range.endTime!!)
                val result = compute(metrics, records, start, end)
                // Like the provider, bins without data are left out.
                if (metrics.any { it in result }) {
                    out += AggregationResultGroupedByDuration(result, start, end, ZoneOffset.UTC, false)
                }
                start = end
            }
            return out
        }

        // The requests keep their fields internal to connect-client.
        @Suppress("UNCHECKED_CAST")
        private fun <T> Any.internal(field: String) =
            javaClass.getMethod("get$field\$connect_client_release").invoke(this) as T

        private suspend fun records(): List<Record> =
            listOf(StepsRecord::class, DistanceRecord::class, FloorsClimbedRecord::class,
                ActiveCaloriesBurnedRecord::class, HeartRateRecord::class)
                .flatMap { HealthReader.readAll(fake, it, TimeRangeFilter()) }

        private fun compute(
            metrics: Set<AggregateMetric<*>>, records: List<Record>, from: Instant, to: Instant,
        ): AggregationResult {
            // The part of an interval record that falls into [from, to).
            fun IntervalRecord.share(): Double {
                val overlap = Duration.between(maxOf(startTime, from), minOf(endTime, to)).toMillis()
                val length = Duration.between(startTime, endTime).toMillis()
                return if (length == 0L) (if (startTime >= from && startTime < to) 1.0 else 0.0)
                    else overlap.coerceAtLeast(0).toDouble() / length
            }
            fun <T : IntervalRecord> sum(type: KClass<T>, value: (T) -> Double): Double? {
                val shares = records.filterIsInstance(type.java).associateWith { it.share() }.filterValues { it > 0 }
                return if (shares.isEmpty()) null else shares.entries.sumOf { (record, share) -> value(record) * share }
            }
            val bpm = records.filterIsInstance<HeartRateRecord>().flatMap { it.samples }
                .filter { it.time >= from && it.time < to }.map { it.beatsPerMinute }
            val values = HashMap<AggregateMetric<Any>, Any>()
            // Only these seven metrics get a value here, so any other requested metric is simply
            // missing from the result, while the real provider aggregates many more.
            for (metric in metrics) {
                val value: Any? = when (metric) {
                    StepsRecord.COUNT_TOTAL -> sum(StepsRecord::class) { it.count.toDouble() }?.roundToLong()
                    DistanceRecord.DISTANCE_TOTAL -> sum(DistanceRecord::class) { it.distance.inMeters }?.let { Length.meters(it) }
                    FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL -> sum(FloorsClimbedRecord::class) { it.floors }
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL ->
                        sum(ActiveCaloriesBurnedRecord::class) { it.energy.inKilocalories }?.let { Energy.kilocalories(it) }
                    HeartRateRecord.BPM_AVG -> bpm.takeIf { it.isNotEmpty() }?.average()?.roundToLong()
                    HeartRateRecord.BPM_MIN -> bpm.minOrNull()
                    HeartRateRecord.BPM_MAX -> bpm.maxOrNull()
                    else -> null
                }
                @Suppress("UNCHECKED_CAST")
                if (value != null) values[metric as AggregateMetric<Any>] = value
            }
            // Data origins are always empty here, unlike a real result, which names the apps whose
            // records were aggregated.
            return AggregationResult(emptySet(), values)
        }
    }
}
