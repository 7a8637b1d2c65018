/*
 * Tunnel phases published through TunnelBus; Connecting carries attempt and total counts,
 * Connected a whitelist flag, failures a text.
 */
package ru.calnorio.app.service

sealed interface VpnState {
    data object Idle : VpnState
    data class Connecting(val serverName: String, val attempt: Int, val total: Int) : VpnState
    data class Connected(val serverName: String, val whitelist: Boolean) : VpnState
    data class Blocked(val reason: String) : VpnState
    data class Error(val message: String) : VpnState
}
