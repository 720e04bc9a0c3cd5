/*
 * Uploads Health Connect data to the user's ingest URL. schedule registers or cancels one
 * persisted hourly JobScheduler job under a fixed id, and both that job and direct callers end in
 * run. run reads everything from the last successful upload up to now and posts it as JSON. It
 * advances sentUntil only after a 2xx answer, so a failed upload covers the same window again next
 * time. Every run stamps lastRun and records lastOk and lastMessage in Prefs.
 */
package app.zaldetec.android

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant

/** Upload of the Health Connect data to the ingest URL, now or as an hourly background job. */
object Sync {

    /**
     * A fixed id, so scheduling again replaces the job and cancel finds it.
     */
    private const val JOB_ID = 1

    fun schedule(context: Context, on: Boolean) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        if (on) scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, SyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(Duration.ofHours(1).toMillis())
                .build(),
        ) else scheduler.cancel(JOB_ID)
    }

    /** Sends what Health Connect holds since the last successful run; returns the message that
     *  it records, or throws with it. */
    suspend fun run(context: Context): String = withContext(Dispatchers.IO) {
        val prefs = Prefs(context)
        val url = prefs.url
        if (url.isEmpty()) throw IllegalStateException(context.getString(R.string.err_no_url))
        val to = Instant.now()
        // The first run covers the last 30 days. Later runs start where the last successful window
        // ended.
        val from = if (prefs.sentUntil == 0L) to.minus(Duration.ofDays(30))
            else Instant.ofEpochMilli(prefs.sentUntil)
        // Stamped before the read, so a failing run still records when it was tried.
        prefs.lastRun = to.toEpochMilli()
        try {
            val result = HealthReader.read(
                HealthConnectClient.getOrCreate(context), from, to, from.minus(Duration.ofDays(1)),
            )
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(result.body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            c.disconnect()
            // Any non-2xx status fails the run with "HTTP <code>" and leaves sentUntil unchanged.
            if (code !in 200..299) throw IOException("HTTP $code")
            // Set to to rather than the current time, so records written during the upload fall
            // into the next window.
            prefs.sentUntil = to.toEpochMilli()
            val message = context.getString(
                R.string.sent_ok, result.counts.entries.joinToString { "${it.key} ${it.value}" },
            )
            prefs.lastOk = true
            prefs.lastMessage = message
            message
        } catch (e: Exception) {
            prefs.lastOk = false
            // Falls back to the class name when the exception has no message.
            prefs.lastMessage = e.message ?: e.javaClass.simpleName
            throw e
        }
    }
}

/** The background job that [Sync.schedule] registers. */
class SyncJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // Uses a new IO scope for each job. Returning true tells the system the work continues
        // until jobFinished.
        CoroutineScope(Dispatchers.IO).launch {
            try { Sync.run(this@SyncJob) } catch (_: Exception) { /* recorded by run */ }
            // false requests no reschedule; the periodic schedule brings the next run.
            jobFinished(params, false)
        }
        return true
    }

    /**
     * true asks the system to reschedule the job if it is stopped early.
     */
    override fun onStopJob(params: JobParameters) = true
}
