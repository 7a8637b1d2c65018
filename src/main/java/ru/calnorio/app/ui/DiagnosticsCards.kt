/*
 * The measuring parts of the main screen: the live speed panel fed by TrafficMonitor through
 * TunnelBus, the URL test card grouped as UrlTest defines, and the IP/speed card with its own
 * states and the refreshIps worker behind refreshIpStatus.
 */
package ru.calnorio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.calnorio.app.net.Diagnostics
import ru.calnorio.app.net.UrlTest
import ru.calnorio.app.service.TunnelBus

// 1536 gives "1.5 KB", 3 MiB gives "3.0 MB".
private fun human(v: Long, suffix: String): String =
    if (v >= 1048576) "%.1f MB%s".format(v / 1048576.0, suffix) else "%.1f KB%s".format(v / 1024.0, suffix)

/**
 * The label takes all spare width, which pushes the value to the right edge.
 */
@Composable
private fun LabeledRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun SpeedPanel(connected: Boolean) = InfoCard {
    val speed = TunnelBus.speed.collectAsState().value
    val traffic = TunnelBus.sessionTraffic.collectAsState().value
    val since = TunnelBus.connectedAt.collectAsState().value
    // Holding the clock in state makes each tick recompose the panel and redraw the session time.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once a second only while connected; the loop ends when the key changes.
    LaunchedEffect(connected) {
        while (connected) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // since and now are epoch milliseconds: with since 125000 ms before now this gives 125 s.
    // coerceAtLeast keeps a clock set backwards from showing a negative time. When disconnected,
    // or when since is null, it shows 0.
    val secs = if (connected && since != null) ((now - since) / 1000).coerceAtLeast(0) else 0L
    // 125 s formats as "02:05" and 3725 s as "01:02:05"; the hour field appears only from one hour
    // on.
    val time = if (secs >= 3600) "%02d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60)
        else "%02d:%02d".format(secs / 60, secs % 60)
    LabeledRow("Скорость", "↓ ${human(speed.downBps, "/s")}  ↑ ${human(speed.upBps, "/s")}")
    LabeledRow("Трафик", "↓ ${human(traffic.downBytes, "")}  ↑ ${human(traffic.upBytes, "")}")
    LabeledRow("Время сессии", time)
}

@Composable
internal fun UrlTestCard(onTest: () -> Unit) = InfoCard {
    val items = TunnelBus.urlTests.collectAsState().value
    val running = TunnelBus.urlTestRunning.collectAsState().value
    // Maps each target key to its group, built once per composition of the card.
    val groupOf = remember { UrlTest.TARGETS.associate { it.key to it.group } }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Доступность сайтов", Modifier.weight(1f), fontWeight = FontWeight.Bold)
        FilledTonalButton(onClick = onTest, enabled = !running) { Text(if (running) "Тест..." else "Тест URL") }
    }
    // Only these two groups are shown, RU first. An item whose key is not in TARGETS, or that
    // belongs to another group, is never listed. A group with no items also hides its header.
    for (group in listOf(UrlTest.GROUP_RU, UrlTest.GROUP_GLOBAL)) {
        val inGroup = items.filter { groupOf[it.key] == group }
        if (inGroup.isNotEmpty()) {
            Text(group, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            inGroup.forEach { LabeledRow(it.label, pingText(it.ms)) }
        }
    }
}

/**
 * All results live in remember state local to this card, so they reset whenever the card leaves
 * composition; coroutines started from scope are cancelled then too.
 */
@Composable
internal fun IpSpeedCard(connected: Boolean) = InfoCard {
    val scope = rememberCoroutineScope()
    val ipLoading = remember { mutableStateOf(false) }
    val realIp = remember { mutableStateOf<Diagnostics.IpInfo?>(null) }
    val tunnelIp = remember { mutableStateOf<Diagnostics.IpInfo?>(null) }
    val speedRunning = remember { mutableStateOf(false) }
    val speedMbps = remember { mutableStateOf<Double?>(null) }
    val speedFailed = remember { mutableStateOf(false) }
    Text("IP и скорость", fontWeight = FontWeight.Bold)
    Text("Прямой IP: ${realIp.value?.short() ?: "—"}")
    Text("Через VPN: ${tunnelIp.value?.short() ?: "—"}")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button is disabled while ipLoading is true, so this card cannot start a second
        // refresh before the first ends.
        FilledTonalButton(
            onClick = { scope.launch { refreshIpStatus(connected, ipLoading, realIp, tunnelIp) } },
            enabled = !ipLoading.value
        ) { Text(if (ipLoading.value) "Загрузка..." else "Обновить IP") }
        FilledTonalButton(
            onClick = { scope.launch { runSpeedTest(connected, speedRunning, speedMbps, speedFailed) } },
            enabled = !speedRunning.value
        ) { Text(if (speedRunning.value) "Замер..." else "Тест скорости") }
    }
    val mbps = speedMbps.value
    // Branch order sets priority: a running test hides both an old failure and an old result.
    // Before the first test, nothing is shown.
    when {
        speedRunning.value -> Text("Идёт замер скорости...")
        speedFailed.value -> Text("Не удалось", color = MaterialTheme.colorScheme.error)
        mbps != null -> Text("%.1f Мбит/с".format(mbps))
    }
}

// The tunnel IP is looked up only while the tunnel runs; otherwise it is cleared.
internal suspend fun refreshIps(
    isRunning: Boolean,
    ipLoading: MutableState<Boolean>,
    realIp: MutableState<Diagnostics.IpInfo?>,
    tunnelIp: MutableState<Diagnostics.IpInfo?>
) {
    // Set before any fetch, so the button disables at once.
    ipLoading.value = true
    try {
        // realIp is assigned before the tunnel lookup, so the direct address stays visible even if
        // the tunnel fetch then throws.
        realIp.value = Diagnostics.fetchIpDirect()
        tunnelIp.value = if (isRunning) Diagnostics.fetchIpViaSocks() else null
    } finally {
        // Runs even when a fetch throws; without it the button would stay disabled for good.
        ipLoading.value = false
    }
}
