/*
 * Drives HealthActivity through its Compose semantics to check the setup screen. It covers grant
 * counting, the one-time battery prompt, the texts shown when Health Connect is missing or
 * unsupported, setup links that wait for the user's agreement, the automatic-sync switch against
 * JobScheduler, send-now results and the close button. Each start builds a new activity, which
 * reads Prefs and the grants again.
 */
package app.zaldetec.android

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.health.connect.client.HealthConnectClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class HealthActivityTest : AppTest() {

    /**
     * A path that the ingest URL rule accepts.
     */
    private val ingest get() = server.url("/api/ingest/hae/tok")
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse("zaldetec://setup?url=" + Uri.encode(url)))
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(HealthActivity::class.java, intent).setup()
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test fun withHealthConnectItCountsTheGrantsAndOffersTheBatteryExemptionOnce() {
        // Grants 3 read permissions but not BACKGROUND, so the count reads 3 of the total and the
        // background hint shows.
        ShadowHealthConnect.permissions.grantPermissions(HealthReader.PERMISSIONS.take(3).toSet())
        val activity = start().get()
        val texts = texts(activity)
        assertTrue(str(R.string.perm_count, 3, HealthReader.PERMISSIONS.size) in texts)
        assertTrue(str(R.string.perm_background) in texts)
        assertTrue(str(R.string.battery_missing) in texts)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(activity).nextStartedActivity.action)
        assertTrue(prefs.askedBattery)
        // The second activity finds askedBattery set and starts nothing.
        assertNull(shadowOf(start().get()).nextStartedActivity)

        ShadowHealthConnect.permissions.grantPermission(HealthReader.BACKGROUND)
        assertTrue(str(R.string.bg_ok) in texts(start().get()))
    }

    @Test fun withoutHealthConnectItSaysWhy() {
        ShadowHealthConnect.status = HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
        // Set beforehand so the battery prompt does not start an activity ahead of the install
        // link in the started-activity queue.
        prefs.askedBattery = true
        val activity = start().get()
        assertTrue(str(R.string.hc_missing) in texts(activity))
        click(activity, str(R.string.hc_install))
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().startsWith("market://"))

        ShadowHealthConnect.status = HealthConnectClient.SDK_UNAVAILABLE
        val texts = texts(start().get())
        assertTrue(str(R.string.hc_unsupported) in texts)
        assertFalse(str(R.string.perm_button) in texts)
    }

    private fun agree() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test fun aSetupLinkStoresAValidUrlAndTurnsAutomaticSyncOnOnceTheUserAgrees() {
        // auto is forced off, so turning it on can only come from agreeing to the link.
        prefs.auto = false
        val controller = start(link(ingest))
        // Nothing is stored until the dialog is accepted.
        assertEquals("", prefs.url)
        assertFalse(prefs.auto)
        agree()
        assertEquals(ingest, prefs.url)
        assertTrue(prefs.auto)
        assertTrue(ingest in texts(controller.get()))
        // Agreeing stores the URL, turns auto on and leaves exactly one job.
        assertEquals(1, jobs.size)

        // An http URL and a different path are both rejected without showing a dialog.
        for (bad in listOf(ingest.replace("https:", "http:"), server.url("/api/other/tok"))) {
            controller.newIntent(link(bad))
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        }
        val next = server.url("/api/ingest/hae/next")
        // A new link delivered to the running activity replaces the stored URL once it is agreed
        // again.
        controller.newIntent(link(next))
        agree()
        assertTrue(next in texts(controller.get()))
    }

    @Test fun theSwitchSchedulesAndCancels() {
        prefs.url = ingest
        val activity = start().get()
        // The first click turns auto off, so it starts on. Each click flips it and schedules or
        // cancels the job.
        click(activity, str(R.string.auto_label))
        assertFalse(prefs.auto)
        assertTrue(jobs.isEmpty())
        click(activity, str(R.string.auto_label))
        assertTrue(prefs.auto)
        assertEquals(1, jobs.size)
    }

    @Test fun sendNowShowsTheResult() {
        val activity = start().get()
        click(activity, str(R.string.send_now))
        // With no URL, the exception message from run is what the screen shows.
        waitFor { str(R.string.err_no_url) in texts(activity) }

        // Typing a valid URL saves it right away, so the configured text appears without a save
        // step.
        type(activity, ingest)
        assertTrue(str(R.string.configured) in texts(activity))
        click(activity, str(R.string.send_now))
        // With no data in Health Connect the counts are empty, so the message equals sent_ok
        // formatted with an empty string.
        waitFor { str(R.string.sent_ok, "") in texts(activity) }
        assertEquals(1, server.received.size)
        // The last-run line ends with ✓ and that message, showing that lastOk and lastMessage were
        // recorded.
        assertTrue(texts(activity).any { it.endsWith("✓ " + str(R.string.sent_ok, "")) })
    }

    @Test fun closeOnlyWhenNotTheTaskRoot() {
        // A task-root activity shows no close button. With isTaskRoot false the button appears and
        // finishes the activity.
        assertFalse(str(R.string.close) in texts(start().get()))
        val controller = Robolectric.buildActivity(HealthActivity::class.java)
        shadowOf(controller.get()).setIsTaskRoot(false)
        val activity = controller.setup().get()
        click(activity, str(R.string.close))
        assertTrue(activity.isFinishing)
    }
}
