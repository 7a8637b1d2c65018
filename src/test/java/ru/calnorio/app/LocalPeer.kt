/*
 * The tests' local peer. The fixed host names resolve to this machine (src/test/resources/hosts) and
 * the test subscriptions' servers point here, so the proxy core stand-in relays the tunnel's traffic
 * here as well. Ports 80 and 443 answer HTTP, and HTTPS with the certificate that the tests trust
 * (a TLS handshake is told apart by its first byte); HEAD and byte ranges are served, and a whole
 * body asked for in HTTP/1.1 comes in chunks, as many servers send it. Its state lives in the JVM's
 * system properties, so every Robolectric sandbox sees the same peer.
 */
package ru.calnorio.app

import java.io.FileInputStream
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

object LocalPeer {
    /** Bodies by "host/path" or by "/path"; a missing route answers 404. */
    @Suppress("UNCHECKED_CAST")
    val routes = shared("routes") { ConcurrentHashMap<String, ByteArray>() } as MutableMap<String, ByteArray>
    /** "METHOD host/path range" of every request. */
    @Suppress("UNCHECKED_CAST")
    val hits = shared("hits") { CopyOnWriteArrayList<String>() } as MutableList<String>
    /** Paths whose byte ranges come short, ending after this many bytes, as when a connection drops. */
    @Suppress("UNCHECKED_CAST")
    val cuts = shared("cuts") { ConcurrentHashMap<String, Int>() } as MutableMap<String, Int>

    init {
        shared("servers") {
            val tls = SSLContext.getInstance("TLS").apply {
                val ks = KeyStore.getInstance("PKCS12")
                val pass = "changeit".toCharArray()
                FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { ks.load(it, pass) }
                init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }.keyManagers, null, null)
            }.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
            listen(tls) { serve(it, it.getInputStream()) }
            listOf(80, 443).map { port ->
                val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
                listen(server) { raw ->
                    val input = PushbackInputStream(raw.getInputStream(), 1)
                    val first = input.read()
                    input.unread(first)
                    if (first != 0x16) serve(raw, input) else Socket("127.0.0.1", tls.localPort).use { inner ->
                        // A TLS handshake goes on to the TLS listener, byte for byte.
                        val back = thread(isDaemon = true) { runCatching { inner.getInputStream().copyTo(raw.getOutputStream()) } }
                        runCatching { input.copyTo(inner.getOutputStream()) }
                        back.join()
                    }
                }
            }
        }
        reset()
    }

    private fun listen(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (true) {
            val s = server.accept()
            thread(isDaemon = true) { s.use { runCatching { handle(it) } } }
        }
    }

    fun reset() {
        routes.clear()
        hits.clear()
        cuts.clear()
        routes["/"] = "ok".toByteArray()
        routes["/generate_204"] = ByteArray(0)
    }

    private fun shared(name: String, make: () -> Any): Any =
        synchronized(System.getProperties()) { System.getProperties().getOrPut("localpeer.$name", make) }

    private fun serve(s: Socket, stream: InputStream) {
        val input = stream.bufferedReader(Charsets.ISO_8859_1)
        val (method, target, version) = input.readLine().split(" ")
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        val host = headers["host"].orEmpty().substringBefore(':')
        val path = target.substringBefore('?')
        val range = headers["range"]
        hits += "$method $host$path${range?.let { " $it" }.orEmpty()}"
        val body = routes["$host$path"] ?: routes[path]
        val out = s.getOutputStream()
        val (status, part, extra) = when {
            body == null -> Triple("404 Not Found", ByteArray(0), "")
            range != null -> {
                val from = range.substringAfter('=').substringBefore('-').toInt()
                val to = minOf(range.substringAfter('-').toInt(), body.size - 1)
                val end = minOf(to + 1, cuts[path]?.let { from + it } ?: Int.MAX_VALUE)
                Triple("206 Partial Content", body.copyOfRange(from, end), "Content-Range: bytes $from-$to/${body.size}\r\n")
            }
            else -> Triple("200 OK", body, "")
        }
        val chunked = method == "GET" && range == null && version == "HTTP/1.1"
        val length = if (chunked) "Transfer-Encoding: chunked" else "Content-Length: ${part.size}"
        out.write("HTTP/1.1 $status\r\n$length\r\n${extra}Connection: close\r\n\r\n".toByteArray())
        if (method != "HEAD") out.write(if (!chunked) part else {
            val chunk = if (part.isEmpty()) "" else "${part.size.toString(16)}\r\n${String(part, Charsets.ISO_8859_1)}\r\n"
            "${chunk}0\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        })
        out.flush()
    }
}
