/*
 * Feeds the settings sheet from the shared settings state and wires its two actions: opening the
 * app list sets showApps, and closing clears showSettings.
 */
package ru.calnorio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.calnorio.app.data.AppSettings

class SettingsSheetContent(
    private val settingsState: State<AppSettings>,
    private val showApps: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        val settings = settingsState.value
        // The excluded-app count is passed to SettingsSheet separately, and an empty set yields 0.
        val excludedCount = settingsState.value.excludedApps.size
        val onShowApps = remember { { showApps.value = true } }
        val onClose = remember { { showSettings.value = false } }
        SettingsSheet(settings, excludedCount, onShowApps, onClose)
    }
}
