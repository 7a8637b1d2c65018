/*
 * The server card on the main screen and the server-list sheet. Both mark the selected server by
 * Store's rule: the one whose rawLink equals the selected link, else the first; pings are looked
 * up by rawLink.
 */
package ru.calnorio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.calnorio.app.core.ServerProfile
import ru.calnorio.app.data.AppSettings

/**
 * Falls back to the first server when no rawLink matches, and returns null only for an empty list.
 */
private fun selectedOf(servers: List<ServerProfile>, selectedRaw: String): ServerProfile? =
    servers.firstOrNull { it.rawLink == selectedRaw } ?: servers.firstOrNull()

// Runs inside the caller's Card; a tap anywhere on it opens the server sheet.
@Composable
internal fun ServersCardContent(
    servers: State<List<ServerProfile>>,
    selectedRaw: State<String>,
    pings: State<Map<String, Long>>,
    showServers: MutableState<Boolean>
) {
    val list = servers.value
    val sel = selectedOf(list, selectedRaw.value)
    // clickable comes before padding, so the padded edge is tappable too.
    Column(Modifier.fillMaxWidth().clickable { showServers.value = true }.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Сервер", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text("Серверов: ${list.size}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Icon(Icons.Default.ArrowDropDown, contentDescription = "Выбрать сервер")
        }
        // sel is null only when the list is empty.
        if (sel == null) {
            Text("Список пуст — укажите подписку в настройках", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(sel.displayName(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A server with no ping entry shows "—".
            Text("${sel.protocol.uppercase()} · ${pingText(pings.value[sel.rawLink])}", fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Stateless: the caller owns the selection and the dismissal, and receives the choice through
 * onSelect.
 */
@Composable
internal fun ServerListSheet(
    servers: List<ServerProfile>,
    pings: Map<String, Long>,
    selectedRaw: String,
    settings: AppSettings,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val sel = selectedOf(servers, selectedRaw)
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Серверы (${servers.size})", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Закрыть") }
        }
        // Shown only while auto-select is on, as a note that manual choice then carries less
        // weight.
        if (settings.autoSelect) {
            Text("Автовыбор включён: выбранный сервер пробуется первым только при выключенном автовыборе",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (servers.isEmpty()) Text("Список пуст", Modifier.padding(vertical = 12.dp))
        // No item keys: two entries may share a rawLink, and duplicate keys are not allowed.
        LazyColumn(Modifier.fillMaxWidth()) {
            // Items are keyed by position only, so reordering the list recomposes rows by index.
            items(servers) { s ->
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = SelectServerAction(onSelect, s)).padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Compares by identity: with two entries sharing a rawLink, only the instance
                    // selectedOf returned gets the check. The 24 dp spacer matches the icon's
                    // default size, so names stay aligned.
                    if (s === sel) Icon(Icons.Default.Check, contentDescription = "Выбран", tint = MaterialTheme.colorScheme.primary)
                    else Spacer(Modifier.size(24.dp))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(s.displayName(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(s.protocol.uppercase(), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Text(pingText(pings[s.rawLink]))
                }
            }
            // The trailing spacer keeps the last row clear of the sheet's bottom edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
