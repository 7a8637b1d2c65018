/*
 * Sends a connect command to TunnelService through the application context, and is used after a
 * server change so that a running tunnel picks up the new selection.
 */
package ru.calnorio.app.ui

import androidx.compose.runtime.State
import ru.calnorio.app.App
import ru.calnorio.app.service.TunnelService
import ru.calnorio.app.service.VpnState

class AutoConnectAction(private val state: State<VpnState>) {
    suspend operator fun invoke() {
        // Reconnect only when a tunnel is already up.
        if (state.value is VpnState.Connected) {
            TunnelService.start(App.appContext, TunnelService.ACTION_CONNECT)
        }
    }
}
