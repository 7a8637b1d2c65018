/*
 * The settings sheet: the subscription link (saving it also asks TunnelService to renew the
 * subscription), one switch per AppSettings flag saved through Store.updateSettings, the
 * excluded-apps entry and a close button.
 */
package ru.calnorio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.calnorio.app.data.AppSettings
import ru.calnorio.app.data.Store
import ru.calnorio.app.service.TunnelService

/**
 * Takes all the width the switch leaves through weight(1f), so every switch lines up at the right
 * edge. The switch is controlled: it shows `checked` and only reports taps through onChange, so it
 * moves only once the caller passes a new value back.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Keeps no copy of the flags: each switch shows a field of `settings` and writes its change
 * through Store.updateSettings, so a tap shows up only when the caller recomposes with the updated
 * settings. excludedCount is only displayed, and both callbacks go to the caller.
 */
@Composable
internal fun SettingsSheet(settings: AppSettings, excludedCount: Int, onShowApps: () -> Unit, onClose: () -> Unit) {
    // Read during composition because the save button's click lambda needs a Context to start
    // TunnelService and cannot read a composition local itself.
    val context = LocalContext.current
    // Local edit buffer; it restarts from the stored link whenever that link changes.
    var url by remember(settings.subscriptionUrl) { mutableStateOf(settings.subscriptionUrl) }
    // Padding comes after verticalScroll, so it sits inside the scrolled content rather than
    // around the scrolling viewport.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Настройки", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Typing changes only the local `url`, and nothing reaches Store until the save button is
        // pressed.
        OutlinedTextField(
            value = url, onValueChange = { url = it }, label = { Text("Ссылка подписки") },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        Button(onClick = {
            Store.updateSettings { it.copy(subscriptionUrl = url.trim()) }
            TunnelService.start(context, TunnelService.ACTION_RENEW_SUB)
        }) { Text("Сохранить") }
        // Each row copies the value that updateSettings hands in, with one flag changed, rather
        // than the possibly older `settings` parameter.
        SwitchRow("Автовыбор сервера", settings.autoSelect) { v -> Store.updateSettings { it.copy(autoSelect = v) } }
        SwitchRow("Автоопределение белых списков", settings.whitelistAuto) { v -> Store.updateSettings { it.copy(whitelistAuto = v) } }
        SwitchRow("Режим белых списков", settings.whitelistManual) { v -> Store.updateSettings { it.copy(whitelistManual = v) } }
        SwitchRow("Kill-switch", settings.killSwitch) { v -> Store.updateSettings { it.copy(killSwitch = v) } }
        SwitchRow("Автозапуск при загрузке", settings.autostart) { v -> Store.updateSettings { it.copy(autostart = v) } }
        SwitchRow("Только прокси (без TUN)", settings.proxyOnly) { v -> Store.updateSettings { it.copy(proxyOnly = v) } }
        SwitchRow("Обновлять подписку через туннель", settings.refreshViaTunnel) { v -> Store.updateSettings { it.copy(refreshViaTunnel = v) } }
        SwitchRow("Автообновление", settings.autoUpdate) { v -> Store.updateSettings { it.copy(autoUpdate = v) } }
        // clickable comes before padding, so the 12dp of vertical padding is part of the tap area
        // of the whole row.
        Text("Исключённые приложения: $excludedCount", Modifier.fillMaxWidth().clickable(onClick = onShowApps).padding(vertical = 12.dp))
        // align(Alignment.End) is the ColumnScope form, pushing only this button to the right
        // edge.
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) { Text("Закрыть") }
    }
}
