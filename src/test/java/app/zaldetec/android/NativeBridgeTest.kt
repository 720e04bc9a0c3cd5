/*
 * Calls each NativeBridge method the way the page would, with MainActivity started against a saved
 * server so the WebView is showing. Whatever the bridge sends back is read as the WebView's last
 * evaluated script, and launched screens are read from the shadow activity's started-intent queue.
 */
package app.zaldetec.android

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

class NativeBridgeTest : AppTest() {

    private lateinit var activity: MainActivity
    /**
     * Fetched from the WebView's registered interfaces, so it is the same instance the page sees.
     */
    private val bridge get() = shadowOf(activity.web).getJavascriptInterface("NativeBridge") as NativeBridge
    /**
     * An empty string when nothing has been evaluated yet, so the in checks still work.
     */
    private val page get() = shadowOf(activity.web).lastEvaluatedJavascript ?: ""
    private val started get() = shadowOf(activity).nextStartedActivity

    private fun start() {
        prefs.server = server.url("/")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test fun versionIsTheManifests() {
        start()
        assertEquals("1.0", bridge.version())
    }

    @Test fun healthStatusTellsThePrefsAndTheCountedGrants() {
        // Grants 2 read permissions plus background.
        ShadowHealthConnect.permissions.grantPermissions(HealthReader.PERMISSIONS.take(2).toSet() + HealthReader.BACKGROUND)
        start()
        // Runs pending main-looper work before the status is read.
        idle()
        val status = JSONObject(bridge.healthStatus())
        // Expected: available, no URL yet, 2 of the total, background granted and auto on.
        assertEquals(listOf(true, false, 2, HealthReader.PERMISSIONS.size, true, true),
            listOf("available", "configured", "granted", "total", "background", "auto").map { status.get(it) })
    }

    @Test fun setIngestUrlStoresSchedulesAndOffersTheSetupOnce() {
        start()
        val url = server.url("/api/ingest/hae/tok")
        // http and a non-ingest path are both rejected, leaving no URL and no job.
        bridge.setIngestUrl(url.replace("https:", "http:"))
        bridge.setIngestUrl(server.url("/api/other/tok"))
        assertEquals("", prefs.url)
        assertTrue(jobs.isEmpty())

        // Spaces around the URL are trimmed before it is checked and saved.
        bridge.setIngestUrl(" $url ")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val setup = started
        assertEquals(HealthActivity::class.java.name, setup.component!!.className)
        // The setup offer opens HealthActivity with the URL in its url query parameter.
        assertEquals(url, setup.data!!.getQueryParameter("url"))
        assertEquals(url, prefs.url)
        assertTrue(prefs.auto)
        assertEquals(1, jobs.size)

        prefs.auto = false   // the same address keeps the user's choice; the offer waits a week
        bridge.setIngestUrl(url)
        idle()
        assertFalse(prefs.auto)
        assertTrue(jobs.isEmpty())
        assertNull(started)
    }

    @Test fun syncNowHandsTheResultToThePage() {
        start()
        bridge.syncNow()
        waitFor { "bl-native-sync" in page }
        // With no URL, the script handed to the page names bl-native-sync and carries ok false
        // with the no-URL message.
        assertTrue("\"ok\":false" in page && app.getString(R.string.err_no_url) in page)
        prefs.url = server.url("/api/ingest/hae/tok")
        bridge.syncNow()
        waitFor { "\"ok\":true" in page }
        assertEquals(1, server.received.size)
    }

    @Test fun openHealthOpensTheSettings() {
        start()
        bridge.openHealth()
        idle()
        assertEquals(HealthActivity::class.java.name, started.component!!.className)
    }

    @Test fun billingAnswersUnpaidHereAndHandsOnAPresentedPurchase() {
        start()
        // An empty product list, then unavailable for subscribe and none with the no_purchase text
        // for restore.
        assertEquals("[]", bridge.billingProducts())
        bridge.subscribe("monthly")
        idle()
        assertEquals("window.blPurchase&&window.blPurchase({\"error\":\"unavailable\"})", page)
        bridge.restorePurchase()
        idle()
        assertTrue("\"error\":\"none\"" in page && app.getString(R.string.no_purchase) in page)

        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // A purchase delivered to the listener with OK reaches the page with its token.
        activity.billing.onPurchasesUpdated(ok, listOf(Purchase("{\"purchaseToken\":\"tk\",\"purchaseState\":0}", "")))
        idle()
        assertTrue("\"token\":\"tk\"" in page)
        activity.billing.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null)
        idle()
        assertTrue("\"error\":\"cancel\"" in page)
        // Examples: P3D is 3, P2W is 14, P2M is 60 at 30 days a month, P1Y is 365, and an empty
        // period is 0.
        assertEquals(listOf(3, 14, 60, 365, 0), listOf("P3D", "P2W", "P2M", "P1Y", "").map(Billing::periodDays))
    }

    @Test fun saveFileKeepsTheFileAndSharesIt() {
        start()
        val download = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), download)
        // The slash in the name becomes an underscore. The file is cached under shared/ and also
        // written to Downloads.
        bridge.saveFile("a/b.txt", "text/plain", Base64.encodeToString("hi".toByteArray(), Base64.DEFAULT))
        idle()
        assertEquals("hi", File(activity.cacheDir, "shared/a_b.txt").readText())
        assertEquals("hi", download.toString())
        assertEquals(app.getString(R.string.saved_downloads, "a_b.txt"), ShadowToast.getTextOfLatestToast())
        val chooser = started
        // Sharing goes through a chooser that wraps an intent whose stream is a content URI for
        // the cached file.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("content://app.zaldetec.android.files/shared/a_b.txt", chooser
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())

        // A body that does not decode leaves no file behind and starts nothing.
        bridge.saveFile("bad", "text/plain", "A")
        idle()
        assertFalse(File(activity.cacheDir, "shared/bad").exists())
        assertNull(started)
    }

    @Test fun changeServerBringsTheServerScreenBack() {
        start()
        assertFalse(app.getString(R.string.server_intro) in texts(activity))
        // The page state switches back to the server screen.
        bridge.changeServer()
        assertTrue(app.getString(R.string.server_intro) in texts(activity))
    }
}
