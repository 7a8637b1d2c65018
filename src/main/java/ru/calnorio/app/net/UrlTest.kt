/*
 * Measures how quickly a fixed set of public sites answer an HTTP request. When the tunnel is
 * connected it goes through a local SOCKS proxy, otherwise it connects directly. run marks a test
 * as in progress in TunnelBus, fills in placeholder items, then measures every target at the same
 * time on the IO dispatcher and publishes the timings and a log line. measure opens a raw socket,
 * wraps it in TLS for https, sends a minimal GET and times the wait for the status line.
 */
package ru.calnorio.app.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import ru.calnorio.app.service.TunnelBus
import ru.calnorio.app.service.VpnState

/**
 * URL-тест — время ответа популярных сервисов. Замер делает само приложение: открывает
 * соединение, шлёт GET и читает только строку статуса (тело не качаем), меряя время до ответа
 * 200-399. Когда туннель поднят — идём через локальный SOCKS, иначе напрямую.
 */
object UrlTest {

    data class Target(val key: String, val label: String, val url: String, val group: String)

    val GROUP_RU = "Российские сайты"
    val GROUP_GLOBAL = "Зарубежные сайты"

    val TARGETS = listOf(
        Target("yandex", "Яндекс", "https://yandex.ru/", GROUP_RU),
        Target("vk", "VK", "https://vk.com/", GROUP_RU),
        Target("avito", "Авито", "https://www.avito.ru/", GROUP_RU),
        Target("ozon", "Озон", "https://www.ozon.ru/", GROUP_RU),
        Target("google", "Google", "https://www.gstatic.com/generate_204", GROUP_GLOBAL),
        Target("telegram", "Telegram", "https://telegram.org/", GROUP_GLOBAL),
        Target("youtube", "YouTube", "https://www.youtube.com/generate_204", GROUP_GLOBAL),
        Target("github", "GitHub", "https://github.com/", GROUP_GLOBAL)
    )

    /**
     * Applies separately to the connect and to each blocking read, so one slow target can take
     * longer than 9 s in total.
     */
    private const val TIMEOUT_MS = 9_000

    /** Время до статуса 200-399 в мс, либо null. viaSocks → через SOCKS на 127.0.0.1:port, иначе напрямую. */
    fun measure(url: String, viaSocks: Boolean, port: Int): Long? = try {
        val u = java.net.URL(url)
        val host = u.host
        val path = (u.path.ifBlank { "/" }) + (u.query?.let { "?$it" } ?: "")
        // URL.port is -1 when the URL has none, so https falls back to 443.
        val hostPort = if (u.port > 0) u.port else u.defaultPort
        // Timing starts before connect, so the result includes the TCP, SOCKS and TLS handshakes
        // as well as the first response line.
        val t0 = System.nanoTime()
        val raw = if (viaSocks) {
            // Хост не резолвим локально — его резолвит прокси.
            java.net.Socket(java.net.Proxy(java.net.Proxy.Type.SOCKS, java.net.InetSocketAddress("127.0.0.1", port)))
                .apply { connect(java.net.InetSocketAddress.createUnresolved(host, hostPort), TIMEOUT_MS) }
        } else {
            java.net.Socket().apply { connect(java.net.InetSocketAddress(host, hostPort), TIMEOUT_MS) }
        }
        raw.use { sock ->
            sock.soTimeout = TIMEOUT_MS
            val conn = if (u.protocol == "https") Probes.tlsOver(sock, host, hostPort) else sock
            conn.use { s ->
                s.soTimeout = TIMEOUT_MS
                val req = "GET $path HTTP/1.1\r\nHost: $host\r\nUser-Agent: VPN212-Android/1.2\r\nAccept: */*\r\nConnection: close\r\n\r\n"
                s.getOutputStream().write(req.toByteArray(Charsets.US_ASCII))
                val status = s.getInputStream().bufferedReader().readLine() ?: return@use null
                // "HTTP/1.1 204 No Content" splits to "204"; a malformed status line yields null.
                val code = status.trim().split(" ").getOrNull(1)?.toIntOrNull() ?: return@use null
                // Redirects count as success. 4xx and 5xx give null, and so do timeouts and other
                // errors through the catch.
                if (code in 200..399) (System.nanoTime() - t0) / 1_000_000 else null
            }
        }
    } catch (_: Exception) { null }

    /** Тестирует все ресурсы параллельно, пишет результаты в TunnelBus. На время теста выставлен urlTestRunning. */
    fun run(scope: CoroutineScope) {
        // A call made while a test is running returns at once and leaves the current results
        // alone.
        if (TunnelBus.urlTestRunning.value) return
        TunnelBus.setUrlTestRunning(true)
        // Each target starts with a null time, so entries exist before any measurement finishes.
        TunnelBus.setUrlTests(TARGETS.map { TunnelBus.UrlTestItem(it.key, it.label, null) })
        // Starts at once, even in a scope cancelled meanwhile, so the finally below always runs.
        scope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            try {
                val viaTunnel = TunnelBus.stateValue is VpnState.Connected
                // The async children inherit the IO dispatcher, so the blocking measurements
                // overlap and the total time is roughly that of the slowest target.
                val results: Map<String, Long?> = TARGETS.map { t ->
                    async { t.key to measure(t.url, viaTunnel, 1080) }
                }.awaitAll().toMap()
                TunnelBus.updateUrlTest(results)
                TunnelBus.log("URL-тест" + (if (viaTunnel) " (через туннель)" else "") + ": " +
                    TARGETS.joinToString { "${it.label}=${results[it.key]?.let { m -> "$m мс" } ?: "—"}" })
            } finally {
                // Clears the flag even on an exception or cancellation; otherwise every later run
                // call would return early.
                TunnelBus.setUrlTestRunning(false)
            }
        }
    }
}
