/*
 * Binds the server-list sheet to app state by reading servers, pings, the selected link and
 * settings, then handing them with two callbacks to ServerListSheet. Selecting a server stores it,
 * closes the sheet and launches AutoConnectAction on the IO dispatcher.
 */
package ru.calnorio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.calnorio.app.core.ServerProfile
import ru.calnorio.app.data.AppSettings
import ru.calnorio.app.data.Store
import ru.calnorio.app.service.VpnState

class ServerSheetContent(
    private val scope: CoroutineScope,
    private val vpnState: State<VpnState>,
    private val servers: State<List<ServerProfile>>,
    private val pings: State<Map<String, Long>>,
    private val selectedRaw: State<String>,
    private val settingsState: State<AppSettings>,
    private val showServers: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        val servers = this.servers.value
        val pings = this.pings.value
        val selectedRaw = this.selectedRaw.value
        val settings = settingsState.value
        // Remembering this lambda with scope and vpnState as keys keeps the same callback across
        // recompositions, and it is rebuilt only when either of them changes.
        val onSelect = remember<(String) -> Unit>(scope, vpnState) {
            { raw: String ->
                Store.select(raw)
                showServers.value = false
                scope.launch(Dispatchers.IO) { AutoConnectAction(vpnState)() }
            }
        }
        val onDismiss = remember { { showServers.value = false } }
        ServerListSheet(servers, pings, selectedRaw, settings, onSelect, onDismiss)
    }
}
