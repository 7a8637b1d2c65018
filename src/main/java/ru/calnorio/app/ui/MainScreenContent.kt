/*
 * Lays out the main screen as one scrolling column: a header with a settings button, the update
 * banner or download progress, the status card, the connect orb, the speed panel, the server list,
 * connection checks, a status line and logs. All state is hoisted: the caller passes State and
 * MutableState holders, which are read during composition so changes recompose the screen. Click
 * handlers write only the mutable ones (settings flag, update dismissal, status message). Network
 * work runs in the caller's scope, and disconnecting goes through TunnelService with an action
 * string.
 */
package ru.calnorio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.calnorio.app.App
import ru.calnorio.app.R
import ru.calnorio.app.core.ServerProfile
import ru.calnorio.app.data.UpdateInfo
import ru.calnorio.app.data.UpdateManager
import ru.calnorio.app.net.Probes
import ru.calnorio.app.net.UrlTest
import ru.calnorio.app.service.TunnelService
import ru.calnorio.app.service.VpnState

@Composable
internal fun MainScreenContent(
    vpnState: State<VpnState>,
    onConnectClicked: () -> Unit,
    scope: CoroutineScope,
    showSettings: MutableState<Boolean>,
    updateInfo: MutableState<UpdateInfo?>,
    updateDismissed: MutableState<Boolean>,
    statusMsg: MutableState<String>,
    netMode: State<Probes.NetMode>,
    exitIp: State<String>,
    servers: State<List<ServerProfile>>,
    selectedRaw: State<String>,
    pings: State<Map<String, Long>>,
    showServers: MutableState<Boolean>,
    logs: State<List<String>>
) {
    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ---- Шапка ----
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(44.dp).clip(CircleShape)
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) takes all remaining width, which pushes the settings button to the right
            // edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("VPN212", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // This only raises the hoisted flag; nothing in this composable reads it back.
            IconButton(onClick = { showSettings.value = true }) {
                Icon(Icons.Default.Settings, contentDescription = "Настройки")
            }
        }

        Spacer(Modifier.height(20.dp))

        // ---- Баннер обновления + прогресс загрузки ----
        val progress = UpdateManager.downloadProgress.collectAsState().value
        val info = updateInfo.value
        // Download progress wins over the banner. While downloadProgress holds a non-null pair,
        // only the progress card is shown, fed with the pair's second component. When it is null
        // again, the banner can return unless it was dismissed.
        if (progress != null) {
            UpdateProgressCard(progress.second)
            Spacer(Modifier.height(14.dp))
        } else if (info != null && !updateDismissed.value) {
            // The banner needs both update info and updateDismissed false. Later sets the flag, so
            // the banner stays hidden as long as it remains true. Download posts the status text
            // before starting the download with the application context.
            UpdateBanner(
                info = info,
                onDownload = {
                    statusMsg.value = "Скачивание VPN212 ${info.versionName} — по завершении откроется установка"
                    UpdateManager.startDownload(App.appContext, info)
                },
                onLater = { updateDismissed.value = true }
            )
            Spacer(Modifier.height(14.dp))
        }

        // ---- Карточка статуса ----
        StatusCard(vpnState = vpnState.value, netMode = netMode.value, exitIp = exitIp.value)

        Spacer(Modifier.height(24.dp))

        // ---- Кнопка подключения ----
        val connected = vpnState.value is VpnState.Connected
        val busy = vpnState.value is VpnState.Connecting
        // The orb acts as a toggle. In the Connected, Connecting or Blocked state, a tap sends the
        // disconnect action to TunnelService, so a pending or blocked attempt can be cancelled
        // too. Any other state calls onConnectClicked. connected and busy are captured at
        // composition, while Blocked is read from vpnState.value at click time.
        ConnectOrb(state = vpnState.value, onClick = {
            if (connected || busy || vpnState.value is VpnState.Blocked) {
                TunnelService.start(App.appContext, TunnelService.ACTION_DISCONNECT)
            } else {
                onConnectClicked()
            }
        })

        Spacer(Modifier.height(18.dp))

        // ---- Панель скорости ----
        SpeedPanel(connected = vpnState.value is VpnState.Connected)

        Spacer(Modifier.height(18.dp))

        // ================= Серверы с пингом =================
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // The server card gets the holders themselves rather than their values, and
            // showServers stays writable there.
            ServersCardContent(
                servers = servers,
                selectedRaw = selectedRaw,
                pings = pings,
                showServers = showServers
            )
        }

        Spacer(Modifier.height(12.dp))

        // ================= Проверка соединения =================
        UrlTestCard(onTest = { UrlTest.run(scope) })

        Spacer(Modifier.height(12.dp))

        IpSpeedCard(connected = vpnState.value is VpnState.Connected)

        Spacer(Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons launch on Dispatchers.IO in the caller's scope, which keeps their
            // network calls off the main thread. Each is handed statusMsg, the same holder shown
            // below.
            FilledTonalButton(onClick = {
                scope.launch(Dispatchers.IO) { checkConnection(statusMsg, vpnState) }
            }) { Text("Проверить соединение") }
            FilledTonalButton(onClick = {
                scope.launch(Dispatchers.IO) { refreshExitIp(statusMsg) }
            }) { Text("Узнать IP") }
        }

        // A blank message hides both the spacer and the text, so no empty gap is left.
        if (statusMsg.value.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(statusMsg.value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }

        Spacer(Modifier.height(20.dp))
        // logs.value is read here in the parent, so every new log list recomposes this whole
        // column, not just the log section.
        LogsSection(logs = logs.value)
    }
}
