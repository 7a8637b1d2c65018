/*
 * The two status-line actions of the main screen: checkConnection probes the tunnel (or the bare
 * network when not connected) and refreshExitIp asks ipify for the current public address. Both
 * write their outcome into statusMsg and do their blocking I/O on Dispatchers.IO.
 */
package ru.calnorio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calnorio.app.net.Probes
import ru.calnorio.app.service.TunnelBus
import ru.calnorio.app.service.VpnState

private const val IPIFY_URL = "https://api.ipify.org"

internal suspend fun checkConnection(statusMsg: MutableState<String>, vpnState: State<VpnState>) {
    statusMsg.value = "Проверка..."
    statusMsg.value = withContext(Dispatchers.IO) {
        if (vpnState.value is VpnState.Connected) {
            val global = Probes.httpViaSocks(Probes.TUNNEL_GLOBAL_URL, 1080, 6000)
            val rf = Probes.httpViaSocks(Probes.TUNNEL_RF_URL, 1080, 6000)
            fun yesNo(ok: Boolean) = if (ok) "да" else "нет"
            if (global || rf) "Туннель работает: зарубежные — ${yesNo(global)}, российские — ${yesNo(rf)}"
            else "Туннель не пропускает трафик"
        } else {
            "Без VPN: ${netModeText(Probes.detectMode())}"
        }
    }
}

// Only an address seen through the tunnel is published as the exit IP.
internal suspend fun refreshExitIp(statusMsg: MutableState<String>) {
    val connected = TunnelBus.stateValue is VpnState.Connected
    val ip = withContext(Dispatchers.IO) {
        if (connected) Probes.fetchTextViaSocks(IPIFY_URL, 1080, 8000) else Probes.fetchText(IPIFY_URL, 8000)
    }?.trim().orEmpty()
    if (ip.isNotBlank()) {
        if (connected) TunnelBus.setExitIp(ip)
        statusMsg.value = "IP: $ip"
    } else {
        statusMsg.value = "Не удалось узнать IP"
    }
}
