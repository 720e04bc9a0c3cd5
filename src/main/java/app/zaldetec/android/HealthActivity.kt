package app.zaldetec.android

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Native settings screen. Also accepts `zaldetec://setup?url=…` deep links,
 *  which store the ingest URL and switch on automatic mode once the user agrees. */
class HealthActivity : ComponentActivity() {

    private val resumeTick = mutableStateOf(0)
    private val setupTick = mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applySetup(intent)   // deep link tapped before the activity existed

        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF3B7BF2))) {
                // A close action only when another activity lies below this one.
                val back = if (!isTaskRoot) {
                    { finish() }
                } else null
                Surface(Modifier.fillMaxSize()) {
                    Screen(setupTick.value, resumeTick.value, back)
                }
            }
        }
    }

    // Deep link tapped while the activity is alive: the new intent arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        applySetup(intent)
    }

    private fun applySetup(i: Intent?) {
        val data = i?.data ?: return
        if (data.scheme == "zaldetec" && data.host == "setup") {
            val url = data.getQueryParameter("url")?.trim()
            if (!url.isNullOrEmpty() && url.startsWith("https://") && "/api/ingest/hae/" in url) {
                // Any app or page can open this link, so the user is asked first.
                AlertDialog.Builder(this)
                    .setTitle(R.string.url_label)
                    .setMessage(url)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.auto_label) { _, _ ->
                        val prefs = Prefs(this)
                        prefs.url = url
                        prefs.auto = true
                        setupTick.value++
                    }
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumeTick.value++   // lets the screen re-read its state
    }
}
