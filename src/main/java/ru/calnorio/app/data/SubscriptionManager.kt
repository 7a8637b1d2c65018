/*
 * Downloads the subscription from the URL in stored settings, decodes the response, parses it into
 * server profiles and saves them. It also measures up to 32 servers in one batch call to XrayCore
 * and merges the successful delays into the stored pings. Results are matched to servers by list
 * position.
 */
package ru.calnorio.app.data

import org.json.JSONArray
import org.json.JSONObject
import ru.calnorio.app.core.ServerProfile
import ru.calnorio.app.core.ShareLinkParser
import ru.calnorio.app.core.SubscriptionDecoder
import ru.calnorio.app.core.XrayConfigGen
import ru.calnorio.app.core.XrayCore
import ru.calnorio.app.net.Probes

object SubscriptionManager {

    /** Скачать и разобрать подписку. Возвращает список серверов. */
    suspend fun refresh(viaSocks: Boolean = false, socksPort: Int = 1080): Result<List<ServerProfile>> {
        val url = Store.settings.value.subscriptionUrl.trim()
        if (url.isBlank() || !url.startsWith("http")) {
            return Result.failure(SubscriptionException("Укажите ссылку подписки в настройках"))
        }
        // Качать подписку через локальный SOCKS-порт или напрямую.
        val raw = if (viaSocks) {
            // Both paths use the same 15 s timeout, and a null from either fetch becomes the "no
            // response" failure.
            Probes.fetchTextViaSocks(url, socksPort, timeoutMs = 15000)
        } else {
            Probes.fetchText(url, timeoutMs = 15000)
        } ?: return Result.failure(SubscriptionException("Сервер подписки не ответил"))

        val decoded = try {
            SubscriptionDecoder.decode(raw)
        } catch (e: Exception) {
            return Result.failure(SubscriptionException("Не удалось прочитать ответ подписки: ${e.message}"))
        }
        val servers = ShareLinkParser.parseAll(decoded)
        if (servers.isEmpty()) {
            return Result.failure(SubscriptionException("В подписке нет поддерживаемых серверов (vless/vmess/trojan)"))
        }
        // Saving happens only after at least one server parsed, so an empty or unsupported
        // subscription keeps the previously stored list.
        Store.saveServers(servers)
        return Result.success(servers)
    }

    /** Пинг серверов (не больше 32) через XrayCore. Возвращает мапу rawLink -> delay(ms). */
    suspend fun pingAll(servers: List<ServerProfile>, timeoutMs: Int = 4000): Map<String, Long> {
        val configs = JSONArray().apply {
            // Only the first 32 servers are sent, in order, because the i-th result is later
            // mapped back to servers[i].
            servers.take(32).forEach { s ->
                put(JSONObject().put("xrayJson", XrayConfigGen.build(s)).put("outboundTag", "proxy"))
            }
        }
        if (configs.length() == 0) return emptyMap()
        try {
            val resp = XrayCore.invoke(
                "pingBatch",
                JSONObject().put("configs", configs).put("timeout", timeoutMs).put("url", "https://1.1.1.1/")
            )
            val results = resp.optJSONArray("results") ?: return emptyMap()
            val map = HashMap<String, Long>()
            // The loop stops at whichever is shorter, the result array or the server list.
            for (i in 0 until results.length().coerceAtMost(servers.size)) {
                val r = results.getJSONObject(i)
                if (r.optBoolean("success")) {
                    map[servers[i].rawLink] = r.optLong("delay")
                }
            }
            // Keys are rawLink, so new delays replace old ones for the same link, and servers that
            // failed now keep their earlier value.
            Store.savePings(Store.pings.value + map)
            return map
        } catch (e: Exception) {
            // Any failure returns an empty map and leaves stored pings unchanged.
            return emptyMap()
        }
    }
}
