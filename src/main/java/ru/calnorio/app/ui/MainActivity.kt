/*
 * The launcher activity: collects TunnelBus and Store flows into Compose state, shows
 * MainScreenContent in the brand-coloured dark theme and hosts the server, settings and app-picker
 * sheets. It asks VPN consent before connecting and, on Android 13+, the notification permission.
 */
package ru.calnorio.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calnorio.app.R
import ru.calnorio.app.data.Store
import ru.calnorio.app.data.UpdateInfo
import ru.calnorio.app.data.UpdateManager
import ru.calnorio.app.service.TunnelBus
import ru.calnorio.app.service.TunnelService
import ru.calnorio.app.service.VpnState

class MainActivity : ComponentActivity() {
    // Registered at construction, as the Activity Result API requires (before STARTED).
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only an accepted consent starts the tunnel; a declined dialog does nothing.
        if (it.resultCode == RESULT_OK) TunnelService.start(this, TunnelService.ACTION_CONNECT)
    }
    /**
     * The result is ignored, so the app runs whether or not notifications are allowed.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The request repeats on each
        // onCreate while it is still not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            // surfaceVariant gets the same brand surface colour, so InfoCard, which uses
            // surfaceVariant, blends with the surface.
            val scheme = darkColorScheme(
                primary = colorResource(R.color.brand_teal),
                background = colorResource(R.color.brand_bg),
                surface = colorResource(R.color.brand_surface),
                surfaceVariant = colorResource(R.color.brand_surface)
            )
            MaterialTheme(colorScheme = scheme) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Screen() }
            }
        }
    }

    // prepare gives an intent while consent is missing; null means the app may connect at once.
    private fun onConnectClicked() {
        val consent = VpnService.prepare(this)
        if (consent != null) vpnConsent.launch(consent) else TunnelService.start(this, TunnelService.ACTION_CONNECT)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Screen() {
        // The State objects themselves are passed down, so each child reads .value and recomposes
        // on its own when its flow emits.
        val vpnState = TunnelBus.state.collectAsState()
        val netMode = TunnelBus.netMode.collectAsState()
        val exitIp = TunnelBus.exitIp.collectAsState()
        val logs = TunnelBus.logs.collectAsState()
        val servers = Store.servers.collectAsState()
        val selectedRaw = Store.selectedLink.collectAsState()
        val pings = Store.pings.collectAsState()
        val settings = Store.settings.collectAsState()
        // Plain remember: these flags survive recomposition but reset when the activity is
        // recreated.
        val showSettings = remember { mutableStateOf(false) }
        val showServers = remember { mutableStateOf(false) }
        val showApps = remember { mutableStateOf(false) }
        val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
        val updateDismissed = remember { mutableStateOf(false) }
        val statusMsg = remember { mutableStateOf("") }
        val scope = rememberCoroutineScope()

        // The update check runs beside the ping, so a slow update server does not delay it.
        LaunchedEffect(Unit) {
            // A child of the effect's scope, so it is cancelled along with the effect when Screen
            // leaves composition.
            launch { updateInfo.value = UpdateManager.check() }
            // State is read once, at first composition. An empty list or an already connected
            // tunnel skips the automatic ping.
            if (Store.servers.value.isNotEmpty() && TunnelBus.state.value !is VpnState.Connected) {
                // Builds the action and calls it at once on the IO dispatcher; the effect waits
                // for it to finish.
                withContext(Dispatchers.IO) { PingServersAction(statusMsg)() }
            }
        }

        MainScreenContent(
            vpnState = vpnState, onConnectClicked = ::onConnectClicked, scope = scope,
            showSettings = showSettings, updateInfo = updateInfo, updateDismissed = updateDismissed,
            statusMsg = statusMsg, netMode = netMode, exitIp = exitIp, servers = servers,
            selectedRaw = selectedRaw, pings = pings, showServers = showServers, logs = logs
        )

        // The flags are independent, so more than one sheet can be open at a time; the app picker
        // is raised from the settings sheet through showApps.
        if (showServers.value) {
            ModalBottomSheet(onDismissRequest = { showServers.value = false }) {
                // ServerSheetContent returns sheet content, which is called here with the sheet's
                // ColumnScope as receiver.
                ServerSheetContent(scope, vpnState, servers, pings, selectedRaw, settings, showServers)(this)
            }
        }
        if (showSettings.value) {
            ModalBottomSheet(onDismissRequest = { showSettings.value = false }) {
                SettingsSheetContent(settings, showApps, showSettings)(this)
            }
        }
        // AppPickerSheet draws its own ModalBottomSheet and clears showApps itself when it closes.
        if (showApps.value) AppPickerSheet(showApps)
    }
}
