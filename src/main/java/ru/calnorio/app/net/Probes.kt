/*
 * Probes plain and SOCKS-proxied connectivity and classifies what the network currently lets
 * through. The mode check calls httpOk on two fixed probe lists and maps which list got an answer
 * to a NetMode. The SOCKS helpers route a request through a proxy listening on the local loopback
 * port given by the caller. fetchTextViaSocks writes raw HTTP/1.0 over a proxied socket and
 * returns only the body text. Every method turns any exception into false or null instead of
 * throwing.
 */
package ru.calnorio.app.net

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object Probes {

    /**
     * detectMode returns only NORMAL, WHITELIST or NO_INTERNET, never UNKNOWN.
     */
    enum class NetMode { NORMAL, WHITELIST, NO_INTERNET, UNKNOWN }

    /**
     * Probe URLs for the global group; one success among them is enough for detectMode.
     */
    private val GLOBAL_PROBES = listOf(
        "https://www.gstatic.com/generate_204",
        "https://www.google.com/generate_204"
    )
    /**
     * Probe URLs for the regional group; they are checked before the global group in detectMode.
     */
    private val RF_PROBES = listOf(
        "https://vk.com/",
        "https://www.avito.ru/"
    )

    const val TUNNEL_RF_URL = "https://vk.com/"
    const val TUNNEL_GLOBAL_URL = "https://1.1.1.1/"

    /**
     * GET через SOCKS5.
     */
    fun httpViaSocks(url: String, socksPort: Int, timeoutMs: Int): Boolean {
        return try {
            val proxy = Proxy(
                Proxy.Type.SOCKS,
                InetSocketAddress("127.0.0.1", socksPort)
            )
            val conn = URL(url).openConnection(proxy) as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            // A 3xx answer still counts as reachable, since any code from 200 to 399 returns true.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "VPN212-Android/1.0")
            conn.connect()
            val code = conn.responseCode
            conn.disconnect()
            code in 200..399
        } catch (e: Exception) {
            false
        }
    }

    /** GET через SOCKS5 с чтением тела. */
    fun fetchTextViaSocks(url: String, socksPort: Int, timeoutMs: Int): String? {
        val parsed = try {
            URL(url)
        } catch (_: Exception) {
            // A malformed URL returns null before any socket is opened.
            return null
        }
        val host = parsed.host
        // An empty path becomes the root, so a URL with only a host sends "GET / HTTP/1.1".
        val path = parsed.path.takeIf { it.isNotBlank() } ?: "/"
        val query = parsed.query?.let { "?$it" }.orEmpty()
        // URL.port is -1 when the URL names no port, so the scheme default is used instead, for
        // example 443 for https.
        val port = if (parsed.port > 0) parsed.port else parsed.defaultPort

        return try {
            val raw = Socket(
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
            )
            raw.use {
                // The address is left unresolved, so the hostname goes to the SOCKS proxy and is not
                // looked up on the device.
                raw.connect(InetSocketAddress.createUnresolved(host, port), timeoutMs)
                raw.soTimeout = timeoutMs
                val socket: Socket = if (parsed.protocol == "https") {
                    tlsOver(raw, host, port)
                } else {
                    raw
                }
                socket.use {
                    socket.soTimeout = timeoutMs
                    val request = buildString {
                        // HTTP/1.0, so the body comes plain and never in chunks.
                        append("GET ").append(path).append(query).append(" HTTP/1.0\r\n")
                        append("Host: ").append(host).append("\r\n")
                        append("User-Agent: VPN212-Android/1.2\r\n")
                        append("Accept: */*\r\n")
                        // With "Connection: close" the server ends the stream after the response,
                        // so the read loop below stops at end of stream.
                        append("Connection: close\r\n")
                        append("\r\n")
                    }
                    socket.getOutputStream().write(request.toByteArray(Charsets.US_ASCII))
                    val reader = socket.getInputStream().bufferedReader()
                    val statusLine = reader.readLine() ?: return null
                    // The status code is the second space-separated token, for example "HTTP/1.1
                    // 204 No Content" gives 204. A missing or non-numeric token returns null.
                    val code = statusLine.trim().split(" ").getOrNull(1)?.toIntOrNull()
                        ?: return null
                    if (code !in 200..399) return null
                    // Заголовки пропускаются до первой пустой строки, дальше идёт тело
                    var bodyStarted = false
                    // Body lines are joined with '\n', so CRLF line endings become LF and the
                    // result always ends with a newline. This string is the value returned by both
                    // use blocks and the try.
                    buildString {
                        while (true) {
                            val line = reader.readLine() ?: break
                            if (!bodyStarted) {
                                if (line.isEmpty()) {
                                    bodyStarted = true
                                }
                                continue
                            }
                            append(line).append('\n')
                        }
                    }
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * TLS layered over an already connected (proxied) socket, with the host passed for the
     * handshake; the certificate must name that host, as for HTTPS. autoClose is true, so closing
     * the TLS socket also closes the raw one.
     */
    fun tlsOver(raw: Socket, host: String, port: Int): Socket =
        ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, host, port, true) as SSLSocket).apply {
            sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        }

    fun httpOk(url: String, timeoutMs: Int): Boolean {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "VPN212-Android/1.0")
            conn.setRequestProperty("Accept", "*/*")
            conn.connect()
            val code = conn.responseCode
            conn.disconnect()
            code in 200..399
        } catch (e: Exception) {
            false
        }
    }

    fun fetchText(url: String, timeoutMs: Int): String? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("User-Agent", "VPN212-Android/1.0")
            // Redirects are followed here. For an error status getInputStream throws, so the
            // caller receives null.
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Probes run one after another, and any stops at the first success. If nothing answers, four
     * timed-out requests run in sequence. Only the regional group answering gives WHITELIST.
     * Neither group answering gives NO_INTERNET. Every other case gives NORMAL.
     */
    fun detectMode(timeoutMs: Int = 2500): NetMode {
        val rf = RF_PROBES.any { httpOk(it, timeoutMs) }
        val global = GLOBAL_PROBES.any { httpOk(it, timeoutMs) }
        return when {
            rf && !global -> NetMode.WHITELIST
            rf && global -> NetMode.NORMAL
            !rf && !global -> NetMode.NO_INTERNET
            else -> NetMode.NORMAL
        }
    }
}
