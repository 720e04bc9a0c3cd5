/*
 * Draws the three setup steps for syncing: Health Connect permissions, the battery-optimisation
 * exemption, and the ingest URL with its automatic-sync switch and a send-now button. All system
 * and Prefs values live in remembered state that one LaunchedEffect fills, and a second effect
 * reapplies the schedule when setupTick alone changes past zero. Edits write straight to Prefs and
 * call Sync.schedule, so the job follows the field and the switch without a save step. The battery
 * exemption is requested automatically only while prefs.askedBattery is unset.
 */
package app.zaldetec.android

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import kotlinx.coroutines.launch
import java.text.DateFormat

/** The settings of [HealthActivity]: Health Connect access, battery optimisation and the upload.
 *  Its state is read again whenever [setupTick] or [resumeTick] changes. */
@Composable
fun Screen(setupTick: Int, resumeTick: Int, back: (() -> Unit)?) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()
    // Starts as SDK_UNAVAILABLE, so the first frame shows the unsupported text until the effect
    // reads the real status.
    var status by remember { mutableStateOf(HealthConnectClient.SDK_UNAVAILABLE) }
    var granted by remember { mutableStateOf(emptySet<String>()) }
    // Starts true so the battery warning and button do not flash before the first read.
    var exempt by remember { mutableStateOf(true) }
    var url by remember { mutableStateOf("") }
    var auto by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    // The activity resumes after the request, which reads the grants again.
    val request = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) {}
    // Sets askedBattery before opening the system dialog, so the effect below does not open it
    // again. The step-2 button reuses this lambda.
    val askBattery = {
        prefs.askedBattery = true
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + context.packageName)),
        )
    }

    // Keyed on both ticks, so it reruns whenever either changes and reloads every value shown
    // below.
    LaunchedEffect(setupTick, resumeTick) {
        status = HealthConnectClient.getSdkStatus(context)
        // The client is created and queried only when the SDK reports available. Any exception
        // yields an empty set so the screen still draws.
        granted = if (status != HealthConnectClient.SDK_AVAILABLE) emptySet() else try {
            HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions()
        } catch (_: Exception) { emptySet() }
        exempt = context.getSystemService(PowerManager::class.java)!!
            .isIgnoringBatteryOptimizations(context.packageName)
        url = prefs.url
        auto = prefs.auto
        // The automatic prompt fires only while askedBattery is false, and askBattery sets it
        // before starting the intent.
        if (!exempt && !prefs.askedBattery) askBattery()
    }
    // Keyed on setupTick alone. Any value above zero reapplies the current prefs.auto to
    // JobScheduler, while zero does nothing.
    LaunchedEffect(setupTick) {
        if (setupTick > 0) Sync.schedule(context, prefs.auto)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.intro))

        Text(stringResource(R.string.step1), style = MaterialTheme.typography.titleMedium)
        when (status) {
            HealthConnectClient.SDK_AVAILABLE -> {
                // Counts only grants that are in HealthReader.PERMISSIONS. For example, 3 of them
                // plus unrelated grants shows 3 out of PERMISSIONS.size.
                Text(stringResource(R.string.perm_count,
                    granted.intersect(HealthReader.PERMISSIONS).size, HealthReader.PERMISSIONS.size))
                // Requests the read permissions and the background permission in one dialog. The
                // result lambda is empty because the resume afterwards reloads the grants.
                Button({ request.launch(HealthReader.PERMISSIONS + HealthReader.BACKGROUND) }) {
                    Text(stringResource(R.string.perm_button))
                }
                Text(stringResource(
                    if (HealthReader.BACKGROUND in granted) R.string.bg_ok else R.string.perm_background))
            }
            // This status means the Health Connect provider must be installed or updated, so a
            // store link is offered.
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                Text(stringResource(R.string.hc_missing))
                Button({
                    // Opens the store listing through a market: URI.
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.healthdata")))
                }) { Text(stringResource(R.string.hc_install)) }
            }
            else -> Text(stringResource(R.string.hc_unsupported))
        }

        Text(stringResource(R.string.step2), style = MaterialTheme.typography.titleMedium)
        // exempt comes from the effect's last run, so it changes only after a tick, such as the
        // resume after the settings dialog.
        if (exempt) Text(stringResource(R.string.battery_ok)) else {
            Text(stringResource(R.string.battery_missing))
            Button(askBattery) { Text(stringResource(R.string.battery_button)) }
        }

        Text(stringResource(R.string.step3), style = MaterialTheme.typography.titleMedium)
        // The field shows whatever is typed, but only text that passes the check below is saved
        // and rescheduled. Invalid text leaves prefs.url at its last valid value.
        OutlinedTextField(
            url, {
                url = it
                // The rule of NativeBridge.setIngestUrl.
                val clean = it.trim()
                if (clean.startsWith("https://") && "/api/ingest/hae/" in clean) {
                    prefs.url = clean
                    // Scheduling with the unchanged auto flag registers the job again under the
                    // same id.
                    Sync.schedule(context, prefs.auto)
                }
            }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.url_label)) },
            supportingText = { Text(stringResource(R.string.url_help)) },
        )
        // Reads Prefs at composition time. Typing recomposes this column, so the line appears as
        // soon as a valid URL is stored.
        if (prefs.url.isNotEmpty()) Text(stringResource(R.string.configured))
        Row(
            Modifier.fillMaxWidth().toggleable(auto) {
                auto = it
                prefs.auto = it
                // Turning the switch on schedules the hourly job, and turning it off cancels it.
                Sync.schedule(context, it)
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.auto_label), Modifier.weight(1f))
            Switch(auto, null)
        }
        Button({
            sending = true
            scope.launch {
                // run throws with the same text it records, so either way result holds the message
                // shown below. An exception without a message shows nothing.
                result = try { Sync.run(context) } catch (e: Exception) { e.message }
                sending = false
            }
        }, enabled = !sending) { Text(stringResource(R.string.send_now)) }
        // While sending, the progress text replaces the previous result.
        if (sending) Text(stringResource(R.string.sending)) else result?.let { Text(it) }
        // A lastRun of 0 means no run has been recorded. These Prefs reads refresh when sending
        // flips back and recomposes the column.
        Text(
            if (prefs.lastRun == 0L) stringResource(R.string.never)
            else stringResource(R.string.last_run,
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(prefs.lastRun),
                if (prefs.lastOk) "✓" else "✗", prefs.lastMessage),
        )

        // Close appears only when the caller passes a back action.
        if (back != null) OutlinedButton(back) { Text(stringResource(R.string.close)) }
    }
}
