/*
 * Stand-in for the proxy core behind XrayCore, which is outside code not available here. start
 * reads the config's inbound port and its "proxy" outbound server, listens SOCKS5 on 127.0.0.1
 * (no auth, CONNECT only) and relays every CONNECT byte for byte to that server, ignoring the
 * requested destination; there is no protocol crypto. pingBatch times a TCP connect to each
 * config's outbound server.
 */
package proxycore

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object ProxyEngine {

    /** Kept for XrayCore.init; the plain sockets here are never handed to it. */
    @Volatile
    var protector: ((Int) -> Boolean)? = null

    private const val CONNECT_TIMEOUT_MS = 10000
    private var listener: ServerSocket? = null
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    /** Stops any running instance first; throws when the config is unreadable or the port is taken. */
    @Synchronized
    fun start(configJson: String) {
        stop()
        val config = JSONObject(configJson)
        val port = config.getJSONArray("inbounds").getJSONObject(0).getInt("port")
        val (host, serverPort) = server(config, "proxy")
        val ss = ServerSocket()
        try {
            ss.reuseAddress = true
            ss.bind(InetSocketAddress("127.0.0.1", port))
        } catch (e: IOException) {
            ss.close()
            throw e
        }
        listener = ss
        thread(isDaemon = true, name = "socks-accept") {
            while (true) {
                val client = try { ss.accept() } catch (_: IOException) { break }
                sockets += client
                thread(isDaemon = true) { serve(client, host, serverPort) }
            }
        }
    }

    @Synchronized
    fun stop() {
        try { listener?.close() } catch (_: IOException) {}
        listener = null
        sockets.forEach { close(it) }
    }

    /** Connects to every config's outbound at once and answers {results: [{success, delay}]} in order. */
    fun pingBatch(configs: JSONArray, timeoutMs: Int): JSONObject {
        val results = arrayOfNulls<JSONObject>(configs.length())
        (0 until configs.length()).map { i ->
            val entry = configs.getJSONObject(i)
            thread(isDaemon = true) { results[i] = ping(entry, timeoutMs) }
        }.forEach { it.join() }
        val array = JSONArray()
        results.forEach { array.put(it) }
        return JSONObject().put("results", array)
    }

    private fun ping(entry: JSONObject, timeoutMs: Int): JSONObject = try {
        val config = JSONObject(entry.getString("xrayJson"))
        val (host, port) = server(config, entry.optString("outboundTag", "proxy"))
        val address = InetSocketAddress(host, port)
        val t0 = System.nanoTime()
        Socket().use { it.connect(address, timeoutMs) }
        JSONObject().put("success", true).put("delay", (System.nanoTime() - t0) / 1_000_000)
    } catch (_: Exception) {
        JSONObject().put("success", false).put("delay", -1)
    }

    /** Address and port of the outbound with this tag: vnext[0] (vless, vmess) or servers[0] (trojan). */
    private fun server(config: JSONObject, tag: String): Pair<String, Int> {
        val outbounds = config.getJSONArray("outbounds")
        for (i in 0 until outbounds.length()) {
            val o = outbounds.getJSONObject(i)
            if (o.optString("tag") != tag) continue
            val settings = o.getJSONObject("settings")
            val s = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
            return s.getString("address") to s.getInt("port")
        }
        throw IllegalArgumentException("no outbound tagged $tag")
    }

    private fun serve(client: Socket, host: String, port: Int) {
        val upstream = Socket()
        sockets += upstream
        try {
            // The input is not buffered, so no relayed byte is read ahead during the handshake.
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            // Greeting: VER NMETHODS METHODS; only "no authentication" (0) is accepted.
            if (input.readUnsignedByte() != 5) return
            val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
            if (0.toByte() !in methods) {
                output.write(byteArrayOf(5, -1))
                return
            }
            output.write(byteArrayOf(5, 0))
            // Request: VER CMD RSV ATYP DST.ADDR DST.PORT; the destination is read and ignored.
            input.readUnsignedByte()
            val cmd = input.readUnsignedByte()
            input.readUnsignedByte()
            val addressLength = when (input.readUnsignedByte()) {
                1 -> 4
                3 -> input.readUnsignedByte()
                4 -> 16
                else -> {
                    reply(output, 8)
                    return
                }
            }
            input.readFully(ByteArray(addressLength + 2))
            if (cmd != 1) {
                reply(output, 7)
                return
            }
            try {
                upstream.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            } catch (_: Exception) {
                reply(output, 5)
                return
            }
            reply(output, 0)
            val back = thread(isDaemon = true) { pipe(upstream, client) }
            pipe(client, upstream)
            back.join()
        } catch (_: IOException) {
        } finally {
            close(client)
            close(upstream)
        }
    }

    /** Copies one direction until EOF, then half-closes the other side; an error ends both. */
    private fun pipe(from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
            to.shutdownOutput()
        } catch (_: IOException) {
            close(from)
            close(to)
        }
    }

    private fun reply(output: OutputStream, code: Int) {
        output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
    }

    private fun close(socket: Socket) {
        sockets -= socket
        try { socket.close() } catch (_: IOException) {}
    }
}
