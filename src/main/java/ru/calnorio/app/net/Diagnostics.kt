/*
 * Reports the device's public IP and location, either directly or through a local SOCKS proxy, and
 * estimates download speed. Both IP lookups fetch the same ip-api JSON, and ipFromBody turns it
 * into IpInfo or null. speedTest streams through HttpURLConnection when not using SOCKS; with
 * SOCKS it hands off to rawSpeed, which opens its own TLS socket and writes HTTP/1.1 by hand. Both
 * paths share the size and time caps, the 256 KiB minimum and the Mbit/s formula, and every public
 * call runs on Dispatchers.IO.
 */
package ru.calnorio.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Диагностика: определение внешнего IP (напрямую и через туннель),
 * замер примерной скорости.
 */
object Diagnostics {

    private const val SPEED_TEST_URL = "https://sub.downloads.example/app/vpn212-v1.4.3.apk"
    /**
     * Whichever cap is hit first ends the download; both are checked only between reads, so either
     * can be overshot by one read.
     */
    private const val SPEED_TEST_BYTES = 15L * 1024 * 1024   // качаем до 15 МБ
    private const val SPEED_TEST_MAX_MS = 15_000L            // но не дольше 15 с

    data class IpInfo(
        val ip: String, val country: String, val city: String, val org: String,
    ) {
        /**
         * Blank ip overrides everything; otherwise location is "city, country" with blank parts
         * dropped, and org appears only when location is blank, e.g. ip A, empty city, country DE
         * gives "A · DE".
         */
        fun short(): String {
            val loc = listOf(city, country).filter { it.isNotBlank() }.joinToString(", ")
            return when {
                ip.isBlank() -> "недоступно"
                loc.isBlank() && org.isBlank() -> ip
                loc.isBlank() -> "$ip · $org"
                org.isBlank() -> "$ip · $loc"
                else -> "$ip · $loc"
            }
        }
    }

    /** Определение IP/страны напрямую. */
    suspend fun fetchIpDirect(): IpInfo? = withContext(Dispatchers.IO) {
        ipFromBody(Probes.fetchText("http://ip-api.com/json/?fields=status,query,country,city,isp", 8000))
    }

    /** То же самое, но через локальный SOCKS-туннель — т.е. «за VPN». */
    suspend fun fetchIpViaSocks(socksPort: Int = 1080): IpInfo? = withContext(Dispatchers.IO) {
        ipFromBody(Probes.fetchTextViaSocks("http://ip-api.com/json/?fields=status,query,country,city,isp", socksPort, 8000))
    }

    /**
     * Returns null for a null or blank body, a status other than success, or unparsable JSON;
     * query becomes ip and isp becomes org, and optString fills missing fields with empty strings.
     */
    private fun ipFromBody(body: String?): IpInfo? {
        if (body.isNullOrBlank()) return null
        return try {
            val json = org.json.JSONObject(body)
            if (json.optString("status") != "success") return null
            IpInfo(
                json.optString("query"),
                json.optString("country"),
                json.optString("city"),
                json.optString("isp"),
            )
        } catch (e: Exception) { null }
    }

    /**
     * Грубый замер скорости загрузки, Мбит/с. null — тест не удался.
     * viaSocks=true — через локальный SOCKS-туннель.
     */
    suspend fun speedTest(viaSocks: Boolean, socksPort: Int = 1080): Double? = withContext(Dispatchers.IO) {
        // A malformed URL makes the whole test return null; the SOCKS path uses only the host and
        // sends its own request path.
        val url = try { java.net.URL(SPEED_TEST_URL) } catch (e: Exception) { return@withContext null }
        val host = url.host

        if (viaSocks) {
            // Через VPN — сырой запрос: сокет к домену через SOCKS,
            // наш TLS и свой HTTP/1.1.
            return@withContext try { rawSpeed(host, socksPort) } catch (e: Exception) { null }
        }

        try {
            val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 15000
                setRequestProperty("User-Agent", "VPN212-Android/1.4")
            }
            conn.connect()

            // Getting inputStream has already consumed the response header, so header time is
            // excluded from the timing; an exception here or later yields null.
            val stream = java.io.BufferedInputStream(conn.inputStream)
            val buf = ByteArray(64 * 1024)
            var total = 0L
            val started = System.nanoTime()
            try {
                while (total < SPEED_TEST_BYTES) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    total += n
                    // Elapsed milliseconds are checked after each read, so a slow read can stretch
                    // the run past 15 s.
                    if ((System.nanoTime() - started) / 1_000_000 > SPEED_TEST_MAX_MS) break
                }
            } finally {
                stream.close()
                conn.disconnect()
            }

            // Example: 15728640 bytes in 6 s gives 125829120 bits / 6 / 1e6 ≈ 20.97 Mbit/s; under
            // 256 KiB the sample is treated as too small.
            if (total < 256 * 1024) return@withContext null
            val seconds = (System.nanoTime() - started) / 1_000_000_000.0
            (total * 8.0 / seconds) / 1_000_000.0
        } catch (e: Exception) { null }
    }

    /** Сырой GET через SOCKS к host:443: сокет → наш TLS → HTTP/1.1 → замер скорости тела. */
    private fun rawSpeed(host: String, socksPort: Int): Double? {
        return try {
            val proxy = java.net.Proxy(java.net.Proxy.Type.SOCKS,
                java.net.InetSocketAddress("127.0.0.1", socksPort))
            val socket = java.net.Socket(proxy)
            socket.use {
                // createUnresolved leaves name resolution to the SOCKS proxy, so the hostname, not a
                // locally resolved address, goes through the tunnel.
                socket.connect(java.net.InetSocketAddress.createUnresolved(host, 443), 8000)
                socket.soTimeout = 15000
                // TLS is layered over the already connected proxied socket; closing it closes that
                // socket too.
                val ssl = Probes.tlsOver(socket, host, 443)
                ssl.use {
                    ssl.soTimeout = 15000
                    val req = "GET /app/vpn212-v1.4.3.apk HTTP/1.1\r\n" +
                            "Host: $host\r\nUser-Agent: VPN212-Android/1.4\r\nAccept: */*\r\nConnection: close\r\n\r\n"
                    ssl.getOutputStream().write(req.toByteArray(Charsets.US_ASCII))

                    val input = ssl.getInputStream()
                    val buf = ByteArray(64 * 1024)
                    // The timer starts before the header is read, so unlike the direct path,
                    // header time counts toward the duration.
                    val started = System.nanoTime()
                    val tail = StringBuilder()
                    var headerDone = false
                    var total = 0L
                    while (total < SPEED_TEST_BYTES) {
                        val c = input.read()
                        if (c < 0) break
                        if (!headerDone) {
                            // пропускаем заголовок ответа
                            tail.append(c.toChar())
                            // Header bytes are collected one at a time until the blank line that
                            // ends it; they are never added to total.
                            if (tail.endsWith("\r\n\r\n")) headerDone = true
                            continue
                        }
                        // первый байт блока уже прочитан, добираем буфер целиком
                        total += 1
                        // The byte just read starts a 64 KiB block, and the inner loop fills the
                        // rest with bulk reads.
                        buf[0] = c.toByte()
                        var left = buf.size - 1
                        while (left > 0) {
                            val n = input.read(buf, buf.size - left, left)
                            if (n < 0) {
                                // -1 marks end of stream, so the outer loop stops after the
                                // partial block has been counted.
                                left = -1
                                break
                            }
                            total += n
                            left -= n
                        }
                        if (left == -1 || (System.nanoTime() - started) / 1_000_000 > SPEED_TEST_MAX_MS) break
                    }
                    // Same 256 KiB floor and Mbit/s formula as the direct path.
                    if (total < 256 * 1024) return null
                    val seconds = (System.nanoTime() - started) / 1_000_000_000.0
                    return (total * 8.0 / seconds) / 1_000_000.0
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
