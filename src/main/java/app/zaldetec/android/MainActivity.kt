/*
 * Hosts the web app in one WebView that carries a NativeBridge, and switches a Compose surface
 * between that WebView, a native server-entry screen and an offline screen through a single
 * mutable page state. onCreate builds Prefs, Billing, the bridge and the WebView before
 * setContent, so the first composition already has a view to embed. A main-frame load error flips
 * the state to OFFLINE, and Retry flips it back and reloads. The server screen stores an address
 * and loads it only after one GET to it answers below 400. The public js, scope and changeServer
 * let other code run script in the page, launch lifecycle-bound work and bring the server screen
 * back.
 */
package app.zaldetec.android

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** The web shell: the chosen server's page in a WebView with [NativeBridge] attached, a native
 *  server screen while none is chosen, and an offline page when the page cannot load. */
class MainActivity : ComponentActivity() {

    /**
     * Which view the surface shows. WEB is the start value even on first launch, until onCreate
     * switches to SERVER.
     */
    private enum class Page { WEB, SERVER, OFFLINE }

    /**
     * These are public and set in onCreate, so a read before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billing: Billing
    lateinit var web: WebView
    private lateinit var bridge: NativeBridge
    private lateinit var prefs: Prefs
    /**
     * Held as Compose state so that every assignment, including the one from the WebViewClient
     * callback, recomposes the when in setContent.
     */
    private val page = mutableStateOf(Page.WEB)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        billing = Billing(this)
        billing.start()
        bridge = NativeBridge(this)
        // Built once and handed to AndroidView by reference, so leaving for OFFLINE or SERVER and
        // coming back re-attaches the same WebView object.
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Exposes the bridge to page scripts under the global name NativeBridge.
            addJavascriptInterface(bridge, "NativeBridge")
            webViewClient = object : WebViewClient() {
                // Called for errors of the main frame only.
                @Deprecated("Deprecated in Java")
                override fun onReceivedError(view: WebView, code: Int, description: String?, url: String?) {
                    page.value = Page.OFFLINE
                }
            }
        }
        onBackPressedDispatcher.addCallback(this) {
            // Back walks the page history only while the WebView is showing. Otherwise the
            // callback disables itself for one dispatch so the next handler or the default
            // behaviour runs, then re-enables.
            if (page.value == Page.WEB && web.canGoBack()) web.goBack()
            else { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
        }
        // An empty saved server means no address has passed the check yet, so the server screen is
        // shown instead of loading.
        if (prefs.server.isEmpty()) changeServer() else web.loadUrl(prefs.server)

        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF3B7BF2))) {
                Surface(Modifier.fillMaxSize()) {
                    when (page.value) {
                        // The factory returns the existing web field rather than creating a view.
                        Page.WEB -> AndroidView({ web }, Modifier.fillMaxSize())
                        Page.SERVER -> ServerScreen()
                        Page.OFFLINE -> Column(Modifier.padding(24.dp), Arrangement.spacedBy(16.dp)) {
                            Text(stringResource(R.string.offline))
                            // WEB is set first so the WebView is back on screen, then reload
                            // fetches the current URL again.
                            Button({ page.value = Page.WEB; web.reload() }) { Text(stringResource(R.string.retry)) }
                            OutlinedButton(::changeServer) { Text(stringResource(R.string.change_server)) }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, the first time right after onCreate, so bridge is always
        // initialised here.
        bridge.refreshHealth()
    }

    /** Runs [script] in the page. */
    fun js(script: String) {
        // Posted to the UI thread because evaluateJavascript must run on the WebView's thread and
        // callers may be on others. The null callback discards any result.
        runOnUiThread { web.evaluateJavascript(script, null) }
    }

    /**
     * Coroutines launched in this scope are cancelled when the activity is destroyed.
     */
    fun scope() = lifecycleScope

    fun changeServer() {
        // Only switches the view. The saved server and the loaded page stay as they are until a
        // new address passes the check.
        page.value = Page.SERVER
    }

    @Composable
    private fun ServerScreen() {
        // Pre-filled with the saved server. Remembered state resets whenever ServerScreen leaves
        // and re-enters composition.
        var address by remember { mutableStateOf(prefs.server) }
        var checking by remember { mutableStateOf(false) }
        var failed by remember { mutableStateOf(false) }
        Column(Modifier.padding(24.dp), Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.server_intro), style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                address, { address = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.server_label)) },
                supportingText = { Text(stringResource(R.string.server_help)) },
            )
            if (checking) Text(stringResource(R.string.server_checking))
            if (failed) Text(stringResource(R.string.server_error), color = MaterialTheme.colorScheme.error)
            Button({
                // A blank field does nothing: no check and no checking text.
                if (address.isBlank()) return@Button
                checking = true
                failed = false
                // Launched in the activity's lifecycleScope rather than a composition scope, so
                // the check continues even if this screen leaves composition.
                lifecycleScope.launch {
                    // One GET to the address; any answer under 400 counts as a server.
                    val ok = withContext(Dispatchers.IO) {
                        try {
                            // An address without a scheme fails URL parsing and lands in the catch
                            // as a failure.
                            val c = URL(address.trim()).openConnection() as HttpURLConnection
                            // These timeouts bound the wait on a silent host instead of leaving it
                            // to the platform default.
                            c.connectTimeout = 15_000
                            c.readTimeout = 15_000
                            (c.responseCode < 400).also { c.disconnect() }
                        } catch (_: Exception) { false }
                    }
                    checking = false
                    // A 4xx or 5xx status, a bad URL and any IO error all show the same error
                    // text.
                    failed = !ok
                    if (ok) {
                        // Saved only after the check passes, so a failed attempt keeps the
                        // previous server.
                        prefs.server = address
                        page.value = Page.WEB
                        // Loads prefs.server rather than address, so the page opens at the value
                        // as Prefs returns it.
                        web.loadUrl(prefs.server)
                    }
                }
            }, enabled = !checking) { Text(stringResource(R.string.server_go)) }
        }
    }
}
