/*
 * Immutable set of user preferences. Store saves each field to JSON under its own name and reads
 * it back with defaults.
 */
package ru.calnorio.app.data

data class AppSettings(
    val subscriptionUrl: String = "",
    val autoSelect: Boolean = true,
    val whitelistAuto: Boolean = true,
    val whitelistManual: Boolean = false,
    val killSwitch: Boolean = true,
    val autostart: Boolean = false,
    val proxyOnly: Boolean = false,
    val refreshViaTunnel: Boolean = true,
    val autoUpdate: Boolean = true,
    val excludedApps: Set<String> = emptySet(),
)
