/*
 * Small stateless pieces of the main screen: the update progress card and banner, the status card,
 * the connect orb and the log section, plus the card frame and the texts they share.
 */
package ru.calnorio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.calnorio.app.data.UpdateInfo
import ru.calnorio.app.net.Probes
import ru.calnorio.app.service.VpnState

// Full-width card in the surfaceVariant colour with padded column content.
@Composable
internal fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    // containerColor uses surfaceVariant, which MainActivity sets to the brand surface colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/**
 * null gives "—" and 120 gives "120 мс".
 */
internal fun pingText(ms: Long?): String = ms?.let { "$it мс" } ?: "—"

/**
 * An expression when over the enum with no else branch, so adding a NetMode value stops
 * compilation until it is handled here.
 */
internal fun netModeText(mode: Probes.NetMode): String = when (mode) {
    Probes.NetMode.NORMAL -> "обычная сеть"
    Probes.NetMode.WHITELIST -> "белые списки"
    Probes.NetMode.NO_INTERNET -> "нет интернета"
    Probes.NetMode.UNKNOWN -> "не определена"
}

// percent is -1 while the total size is unknown, which gives an indeterminate bar.
@Composable
internal fun UpdateProgressCard(percent: Int) = InfoCard {
    Text(if (percent >= 0) "Скачивание обновления: $percent%" else "Скачивание обновления...")
    if (percent >= 0) {
        // coerceIn keeps the bar in range, so 150 is drawn as full and -1 never reaches this
        // branch.
        LinearProgressIndicator(progress = { percent.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
    } else {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
internal fun UpdateBanner(info: UpdateInfo, onDownload: () -> Unit, onLater: () -> Unit) = InfoCard {
    // Bytes to MB: 5242880 gives " (5.0 МБ)". A size of 0 or less means unknown and shows no size.
    val size = if (info.size > 0) " (%.1f МБ)".format(info.size / 1048576.0) else ""
    Text("Доступна версия ${info.versionName}$size", fontWeight = FontWeight.Bold)
    if (info.changelog.isNotBlank()) Text(info.changelog, fontSize = 13.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onDownload) { Text("Скачать") }
        TextButton(onClick = onLater) { Text("Позже") }
    }
}

@Composable
internal fun StatusCard(vpnState: VpnState, netMode: Probes.NetMode, exitIp: String) = InfoCard {
    // No else branch, so each VpnState case must be listed and a new one has to be handled here.
    val text = when (vpnState) {
        VpnState.Idle -> "Отключено"
        is VpnState.Connecting -> "Подключение: ${vpnState.serverName} (${vpnState.attempt}/${vpnState.total})"
        is VpnState.Connected -> "Подключено: ${vpnState.serverName}" + if (vpnState.whitelist) " (белые списки)" else ""
        is VpnState.Blocked -> "Заблокировано: ${vpnState.reason}"
        is VpnState.Error -> "Ошибка: ${vpnState.message}"
    }
    Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text("Сеть: ${netModeText(netMode)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The exit IP line appears only once a non-blank address is known.
    if (exitIp.isNotBlank()) Text("IP выхода: $exitIp", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun ConnectOrb(state: VpnState, onClick: () -> Unit) {
    // Idle and Error both fall into else and show "Подключить". The same onClick runs in every
    // state, so the caller decides what a tap means.
    val (label, color) = when (state) {
        is VpnState.Connecting -> "Отмена" to Color(0xFFB26A00)
        is VpnState.Connected -> "Отключить" to Color(0xFF2E7D32)
        is VpnState.Blocked -> "Блок" to Color(0xFFC62828)
        else -> "Подключить" to Color(0xFF00796B)
    }
    Box(
        modifier = Modifier.size(160.dp).clip(CircleShape).background(color).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

// Lines come oldest first, so the newest is at the bottom.
@Composable
internal fun LogsSection(logs: List<String>) {
    // Every line is composed in a plain Column, not a lazy list, so a long log is composed in
    // full.
    Column(Modifier.fillMaxWidth()) {
        Text("Журнал", fontWeight = FontWeight.Bold)
        if (logs.isEmpty()) Text("Пусто", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        logs.forEach {
            Text(it, fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
