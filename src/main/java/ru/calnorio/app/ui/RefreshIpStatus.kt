/*
 * A thin wrapper that passes the running flag and the three state holders unchanged to refreshIps,
 * which does all the work.
 */
package ru.calnorio.app.ui

import androidx.compose.runtime.MutableState

import ru.calnorio.app.net.Diagnostics

// Refreshes the direct and tunnel IP info.
internal suspend fun refreshIpStatus(
    isRunning: Boolean,
    ipLoading: MutableState<Boolean>,
    realIp: MutableState<Diagnostics.IpInfo?>,
    tunnelIp: MutableState<Diagnostics.IpInfo?>,
) {
    refreshIps(isRunning, ipLoading, realIp, tunnelIp)
}
