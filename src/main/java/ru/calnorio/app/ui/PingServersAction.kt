/*
 * Pings every server currently held in Store and writes a progress message, then a result message,
 * into the shared status state the UI observes.
 */
package ru.calnorio.app.ui

import androidx.compose.runtime.MutableState
import ru.calnorio.app.data.Store
import ru.calnorio.app.data.SubscriptionManager

class PingServersAction(private val statusMsg: MutableState<String>) {
    suspend operator fun invoke() {
        statusMsg.value = "Проверка серверов..."
        val map = SubscriptionManager.pingAll(Store.servers.value)
        // The map size counts the servers that answered, and an empty map picks the no-response
        // text.
        statusMsg.value = if (map.isEmpty()) "Нет ответа серверов (проверка доступна без активного подключения)" else "Проверено: ${map.size} живых"
    }
}
