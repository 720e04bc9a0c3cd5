/*
 * Checks MainActivity's first-start server screen, the check that stores and loads a server, the
 * WebView's bridge and script hook, and the offline page with Retry.
 */
package app.zaldetec.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun firstStartAsksForTheServerAndLoadsIt() {
        val activity = start()
        assertTrue(app.getString(R.string.server_intro) in texts(activity))
        // With an empty field the click is ignored and no checking text appears.
        click(activity, app.getString(R.string.server_go))   // empty field: nothing happens
        assertFalse(app.getString(R.string.server_checking) in texts(activity))

        // With a trailing space typed, the saved server comes back without the space or the
        // trailing slash.
        type(activity, server.url("/") + " ")
        click(activity, app.getString(R.string.server_go))
        waitFor { prefs.server.isNotEmpty() }
        assertEquals(server.url("/").trimEnd('/'), prefs.server)
        val web = shadowOf(activity.web)
        assertEquals(prefs.server, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("NativeBridge") is NativeBridge)
        // js posts to the UI thread, so the test waits until the looper has run it.
        activity.js("window.ping()")
        waitFor { web.lastEvaluatedJavascript == "window.ping()" }
    }

    @Test fun aServerThatFailsShowsTheError() {
        val activity = start()
        // This path is expected to fail the check, so nothing is stored.
        type(activity, server.url("/missing"))
        click(activity, app.getString(R.string.server_go))
        waitFor { app.getString(R.string.server_error) in texts(activity) }
        assertEquals("", prefs.server)
    }

    @Test fun aFailedPageLoadShowsTheOfflinePageAndRetryReloads() {
        prefs.server = server.url("/")
        val activity = start()
        @Suppress("DEPRECATION")
        shadowOf(activity.web).webViewClient.onReceivedError(activity.web, -2, "offline", prefs.server)
        assertTrue(app.getString(R.string.offline) in texts(activity))
        click(activity, app.getString(R.string.retry))
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        assertFalse(app.getString(R.string.offline) in texts(activity))
        // Retry brings the same WebView back and attaches it again.
        assertTrue(activity.web.isAttachedToWindow)
    }
}
