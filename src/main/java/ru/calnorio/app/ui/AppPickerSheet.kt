/*
 * The excluded-apps picker, shown as its own bottom sheet while showApps is set. It loads the
 * launchable apps once, keeps the ticked packages in one local set, and saves that set to
 * settings.excludedApps when the sheet closes, by dismissal or by "Готово".
 */
package ru.calnorio.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calnorio.app.data.Store

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppPickerSheet(showApps: MutableState<Boolean>) {
    val context = LocalContext.current
    val current = remember { mutableStateOf(Store.settings.value.excludedApps) }
    val apps = remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    LaunchedEffect(Unit) { apps.value = withContext(Dispatchers.IO) { loadLaunchableApps(context) } }
    val close: () -> Unit = {
        Store.updateSettings { it.copy(excludedApps = current.value) }
        showApps.value = false
    }
    ModalBottomSheet(onDismissRequest = close) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Исключённые приложения (${current.value.size})", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = close) { Text("Готово") }
        }
        val list = apps.value
        if (list == null) {
            Text("Загрузка...", Modifier.padding(16.dp))
        } else {
            val keyAt = ItemKeyAt({ (it as Pair<*, *>).second }, list)
            LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // The lazy-list key must be non-null; packages always are, the index is a fallback.
                items(list.size, key = { keyAt(it) ?: it }, contentType = ItemContentTypeAt(NullContentType, list)) { i ->
                    ExcludedAppItem(list, current, i)
                }
            }
        }
    }
}
