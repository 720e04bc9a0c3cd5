package app.zaldetec.android

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.text.format.DateUtils
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.health.connect.client.HealthConnectClient
import android.content.Intent
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/**
 * JavaScript-Schnittstelle der App für die Web-Oberfläche.
 */
class NativeBridge(private val activity: MainActivity) {

    private val prefs = Prefs(activity)

    /** Ergebnis des letzten Berechtigungsabgleichs für den Einstellungs-Screen. */
    @Volatile private var granted = 0
    @Volatile private var background = false

    // ---- Identität -----------------------------------------------------

    @JavascriptInterface
    fun version(): String = try {
        // A null versionName or a failed lookup both give "".
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    // ---- Health Connect ------------------------------------------------

    /**
     * Status für den Health-Abschnitt der Einstellungen.
     *
     * `granted` wird hier nicht berechnet (suspend), sondern vom letzten
     * [refreshHealth]-Lauf übernommen.
     */
    @JavascriptInterface
    fun healthStatus(): String {
        val available = HealthConnectClient.getSdkStatus(activity) ==
            HealthConnectClient.SDK_AVAILABLE
        return JSONObject()
            .put("available", available)
            .put("configured", prefs.url.isNotEmpty())
            .put("granted", granted)
            .put("total", HealthReader.PERMISSIONS.size)
            .put("background", background)
            .put("auto", prefs.auto)
            .put("lastRun", prefs.lastRun)
            .put("lastOk", prefs.lastOk)
            .put("lastMessage", prefs.lastMessage)
            .toString()
    }

    /**
     * Berechtigungen im Hintergrund neu abgleichen. Löst keine Dialoge aus.
     */
    fun refreshHealth() {
        if (HealthConnectClient.getSdkStatus(activity) != HealthConnectClient.SDK_AVAILABLE) return
        activity.scope().launch {
            try {
                val granted = HealthConnectClient.getOrCreate(activity)
                    .permissionController.getGrantedPermissions()
                // Only permissions listed in HealthReader.PERMISSIONS are counted, so extra grants
                // cannot push granted above total.
                this@NativeBridge.granted = granted.intersect(HealthReader.PERMISSIONS).size
                this@NativeBridge.background =
                    granted.contains(HealthReader.BACKGROUND)
            } catch (_: Exception) { /* bleibt beim letzten bekannten Stand */ }
        }
    }

    /**
     * Übernimmt die Ingest-Adresse, plant den Abgleich und bietet bei Bedarf
     * das Health-Connect-Setup in [HealthActivity] an.
     */
    @JavascriptInterface
    fun setIngestUrl(url: String) {
        val clean = url.trim()
        // Anything that is not https or lacks the /api/ingest/hae/ path is dropped silently,
        // leaving the stored address and the sync schedule unchanged.
        if (!clean.startsWith("https://") || "/api/ingest/hae/" !in clean) return
        val changed = prefs.url != clean
        prefs.url = clean
        // Auto sync is turned back on only for a new address. Re-sending the same URL keeps the
        // user's choice to switch it off.
        if (changed) prefs.auto = true
        Sync.schedule(activity, prefs.auto)

        // Das Setup höchstens einmal pro Woche anbieten, und nur wenn
        // Health Connect nicht gänzlich fehlt.
        val status = HealthConnectClient.getSdkStatus(activity)
        // An askedAt of 0 always passes. Only SDK_UNAVAILABLE skips the offer; other non-available
        // statuses go on and count as needing setup.
        if (status == HealthConnectClient.SDK_UNAVAILABLE ||
            System.currentTimeMillis() - prefs.askedAt < DateUtils.WEEK_IN_MILLIS
        ) return
        activity.scope().launch {
            // Setup nur, wenn Berechtigungen, Hintergrundzugriff oder die
            // Ausnahme von der Akku-Optimierung fehlen.
            val needsSetup = status != HealthConnectClient.SDK_AVAILABLE ||
                try {
                    val granted = HealthConnectClient.getOrCreate(activity)
                        .permissionController.getGrantedPermissions()
                    granted.intersect(HealthReader.PERMISSIONS).isEmpty() ||
                        !granted.contains(HealthReader.BACKGROUND)
                } catch (_: Exception) { true } ||
                activity.getSystemService(PowerManager::class.java)
                    ?.isIgnoringBatteryOptimizations(activity.packageName) == false
            if (!needsSetup) return@launch
            // Stamped only when the setup is actually offered, so a fully set-up device does not
            // use up the weekly slot.
            prefs.askedAt = System.currentTimeMillis()
            activity.runOnUiThread {
                activity.startActivity(
                    Intent(activity, HealthActivity::class.java)
                        .setData(Uri.parse(
                            "zaldetec://setup?url=" + Uri.encode(clean),
                        )),
                )
            }
        }
    }

    /** Sofortiger, sichtbarer Abgleich. Ergebnis wandert als Ereignis zurück. */
    @JavascriptInterface
    fun syncNow() {
        activity.scope().launch {
            val result = try {
                true to Sync.run(activity)
            } catch (e: Exception) {
                false to (e.message ?: e.javaClass.simpleName)
            }
            // Runs after every sync, failed or not. It is asynchronous, so the event below may
            // still carry nothing from this refresh.
            refreshHealth()
            // JSONObject.toString() is a valid JS object literal with the message already quoted,
            // so it is inlined directly as detail.
            val detail = JSONObject().put("ok", result.first).put("message", result.second)
            activity.js("window.dispatchEvent(new CustomEvent('bl-native-sync',{detail:$detail}))")
        }
    }

    @JavascriptInterface
    fun openHealth() {
        activity.runOnUiThread {
            activity.startActivity(Intent(activity, HealthActivity::class.java))
        }
    }

    // ---- Mitgliedschaft ------------------------------------------------

    /** Verfügbare Produkte als JSON. */
    @JavascriptInterface
    fun billingProducts(): String = activity.billing.productsJson()

    /** Startet den Abschluss des gewählten Plans. */
    @JavascriptInterface
    fun subscribe(plan: String) {
        activity.billing.subscribe(plan)
    }

    /** Stellt einen bestehenden Kauf wieder her. */
    @JavascriptInterface
    fun restorePurchase() {
        activity.billing.restore()
    }

    /** Öffnet die Serverauswahl auf dem UI-Thread. */
    @JavascriptInterface
    fun changeServer() {
        activity.runOnUiThread { activity.changeServer() }
    }

    /**
     * Speichert eine erzeugte Datei in die Downloads und öffnet das System-Teilen.
     */
    @JavascriptInterface
    fun saveFile(name: String, mime: String, base64: String) {
        // Path separators and other reserved characters become "_". A blank result falls back to
        // "ZaldeTec".
        val safe = name.replace(Regex("""[\\/:*?"<>|]"""), "_").ifBlank { "ZaldeTec" }
        // Invalid base64 ends the call without any message.
        val bytes = try { Base64.decode(base64, Base64.DEFAULT) } catch (_: Exception) { return }

        try {
            // In den geteilten Cache schreiben, um die URI zu erhalten.
            val dir = File(activity.cacheDir, "shared").apply { mkdirs() }
            // A file of the same name from an earlier save is overwritten.
            val cached = File(dir, safe).apply { writeBytes(bytes) }

            // Zusätzlich in die Downloads (ab API 29).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS)
                }
                activity.contentResolver
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?.let { uri -> activity.contentResolver.openOutputStream(uri)?.use {
                        it.write(bytes) } }
            }

            val uri = FileProvider.getUriForFile(activity,
                activity.packageName + ".files", cached)
            val share = Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.runOnUiThread {
                // The Downloads copy is only written from API 29, so the toast appears only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    Toast.makeText(activity, activity.getString(R.string.saved_downloads, safe),
                        Toast.LENGTH_LONG).show()
                activity.startActivity(Intent.createChooser(share, safe))
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                Toast.makeText(activity, e.message ?: "Error", Toast.LENGTH_LONG).show()
            }
        }
    }
}
