package ru.calnorio.app.net

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Параллельная HTTP-загрузка: напрямую или через локальный SOCKS-прокси.
 *
 * Через прокси заголовки собираются сырым сокетом в HTTP/1.0, тело
 * качается диапазонами в RandomAccessFile по нескольким соединениям.
 */
object Downloader {
    /**
     * Used only as a divisor for the chunk size, so it does not cap the number of ranges: a 10 MiB
     * file gives seven ranges, not six.
     */
    private const val CONNECTIONS = 6
    /**
     * Acts both as the size threshold for single-stream download and as the lower bound on chunk
     * size.
     */
    private const val MIN_CHUNK = 1L shl 20 // 1 MB
    /**
     * Covers connect timeouts and HEAD reads; GET bodies are read with a 60 000 ms timeout
     * instead.
     */
    private const val TIMEOUT_MS = 25_000

    /**
     * Качает [url] в [dest] параллельно. Возвращает true при успехе.
     * [viaSocks] + [socksPort] — качать через локальный SOCKS-прокси.
     */
    suspend fun download(
        url: String,
        dest: File,
        viaSocks: Boolean,
        socksPort: Int,
        onProgress: ((done: Long, total: Long) -> Unit)? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            dest.parentFile?.mkdirs()
            val total = headSize(url, viaSocks, socksPort)
            // headSize returns -1 when the length is unknown, so this branch also catches failed
            // or lengthless HEAD responses.
            if (total <= MIN_CHUNK) {
                return@withContext singleStream(url, dest, viaSocks, socksPort, onProgress)
            }
            dest.delete()
            // Sets the file to its final size up front, so every range writer can seek to its
            // offset in an existing file of the right length.
            RandomAccessFile(dest, "rw").use { it.setLength(total) }
            // Example: total 10485760 gives 10485760 / 6 = 1747626, which is above the 1 MiB
            // floor; total 3145728 gives 524288, so the floor of 1048576 is used and there are
            // three ranges.
            val chunk = max(MIN_CHUNK, total / CONNECTIONS)
            val ranges = buildList {
                var s = 0L
                while (s < total) {
                    // Ranges are inclusive pairs; min clamps the last end to total - 1. With chunk
                    // 1747626 on 10485760, the seventh range is 10485756..10485759.
                    add(s to min(s + chunk, total) - 1)
                    s += chunk
                }
            }
            // One slot per range holds the bytes that range reported, so summing the array gives
            // overall progress without a shared counter.
            val done = LongArray(ranges.size)
            var lastPct = -1
            coroutineScope {
                ranges.mapIndexed { i, (from, to) ->
                    async(Dispatchers.IO) {
                        // До двух попыток на диапазон.
                        repeat(2) { attempt ->
                            val got = fetchRange(url, dest, from, to, viaSocks, socksPort)
                            // A range counts only when all its bytes came; a connection closed early
                            // would leave a gap of zeros in the file.
                            if (got == to - from + 1) {
                                // Ranges finish on several threads, so the sum and the last
                                // percentage are taken one range at a time.
                                synchronized(done) {
                                    done[i] = got
                                    val sum = done.sum()
                                    // Example: 5242880 of 10485760 bytes gives 50; the callback
                                    // fires only when this whole percentage changes.
                                    val pct = (100 * sum / total).toInt()
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        onProgress?.invoke(sum, total)
                                    }
                                }
                                return@async
                            }
                            // A throw from any async child fails coroutineScope, cancels the other
                            // ranges, and lands in the catch below, which returns false.
                            if (attempt == 1) throw IOException("chunk $i failed twice")
                        }
                    }
                }.awaitAll()
            }
            // Reports completion explicitly, since the last percentage report may have come from
            // an earlier range.
            onProgress?.invoke(total, total)
            // Every range came whole, and the file length must still match the HEAD length.
            dest.length() == total
        } catch (e: Exception) {
            Log.e("VPN212-DL", "parallel download failed: $url", e)
            false
        }
    }

    /** HEAD: Content-Length или -1. Через прокси — сырым запросом HEAD. */
    private fun headSize(url: String, viaSocks: Boolean, socksPort: Int): Long {
        if (viaSocks) {
            // The second element of the triple carries the Content-Length, or the total from
            // Content-Range, parsed by rawRequest.
            return rawRequest(url, socksPort, "HEAD", null, 0, 0)?.second ?: -1
        }
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = TIMEOUT_MS
            c.readTimeout = TIMEOUT_MS
            c.instanceFollowRedirects = true
            c.requestMethod = "HEAD"
            c.setRequestProperty("User-Agent", "VPN212-Updater")
            val code = c.responseCode
            // Non-2xx replies count as unknown size; contentLengthLong is itself -1 when the
            // header is absent.
            val len = if (code in 200..299) c.contentLengthLong else -1L
            c.disconnect()
            len
        } catch (e: Exception) { -1L }
    }

    /**
     * GET диапазона [from..to] → запись в [dest] со смещения from.
     * Если сервер ответил не 206 или запрос не удался — возвращает -1.
     */
    private fun fetchRange(url: String, dest: File, from: Long, to: Long, viaSocks: Boolean, socksPort: Int): Long {
        if (viaSocks) {
            // got is the byte count writeStreamAt wrote; a null result from rawRequest (bad URL,
            // socket failure, malformed headers) becomes -1.
            val (code, _, got) = rawRequest(url, socksPort, "GET", dest, from, to) ?: return -1
            return if (code == 206) got else -1
        }
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = TIMEOUT_MS
            c.readTimeout = TIMEOUT_MS
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "VPN212-Updater")
            c.setRequestProperty("Range", "bytes=$from-$to")
            // A 200 reply would mean the server ignored Range and sends the whole file, which must
            // not be written at this range's offset.
            if (c.responseCode != 206) { c.disconnect(); return -1 }
            val n = c.inputStream.use { inp ->
                RandomAccessFile(dest, "rw").use { raf ->
                    raf.seek(from)
                    val buf = ByteArray(65536)
                    var total = 0L
                    while (true) {
                        val r = inp.read(buf)
                        if (r < 0) break
                        raf.write(buf, 0, r)
                        total += r
                    }
                    total
                }
            }
            c.disconnect()
            n
        } catch (e: Exception) { -1L }
    }

    /** Один поток (для мелких файлов или неизвестного размера). */
    private fun singleStream(
        url: String, dest: File, viaSocks: Boolean, socksPort: Int,
        onProgress: ((done: Long, total: Long) -> Unit)?,
    ): Boolean {
        dest.delete()
        if (viaSocks) {
            // from = -1 means no Range header is sent and the body replaces the whole file;
            // onProgress is not called on this path.
            val (code, _, _) = rawRequest(url, socksPort, "GET", dest, -1, -1) ?: return false
            // The body must be larger than 100_000 bytes for the download to count as successful.
            return code in 200..299 && dest.length() > 100_000
        }
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = TIMEOUT_MS
            // A whole-file body may take longer, so the read timeout is longer than TIMEOUT_MS.
            c.readTimeout = 60_000
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "VPN212-Updater")
            if (c.responseCode !in 200..299) { c.disconnect(); return false }
            val total = c.contentLengthLong
            dest.outputStream().use { out ->
                c.inputStream.use { inp ->
                    val buf = ByteArray(65536)
                    var done = 0L
                    while (true) {
                        val r = inp.read(buf)
                        if (r < 0) break
                        out.write(buf, 0, r)
                        done += r
                        // total may be -1 when the server sends no length, and callers receive it
                        // as is.
                        onProgress?.invoke(done, total)
                    }
                }
            }
            c.disconnect()
            dest.length() > 100_000
        } catch (e: Exception) { false }
    }

    /**
     * Сырой HTTP/1.0 GET/HEAD через локальный SOCKS-прокси. Возвращает
     * (status, contentLengthOrTotal, bytesWritten). Для GET c Range тело
     * пишется в dest со смещения from; при ответе не 206 bytesWritten = -1.
     */
    private fun rawRequest(
        url: String, socksPort: Int, method: String,
        dest: File?, from: Long, to: Long,
    ): Triple<Int, Long, Long>? {
        val u = try { URL(url) } catch (_: Exception) { return null }
        val host = u.host
        val path = (u.path?.ifBlank { null } ?: "/") + (if (u.query != null) "?${u.query}" else "")
        // Without an explicit port, the URL scheme default is used, such as 443 for https.
        val port = if (u.port > 0) u.port else u.defaultPort
        return try {
            val proxy = Proxy(Proxy.Type.SOCKS,
                InetSocketAddress("127.0.0.1", socksPort))
            val raw = Socket(proxy)
            try {
                // unresolved — имя хоста резолвит прокси.
                raw.connect(InetSocketAddress.createUnresolved(host, port), TIMEOUT_MS)
                raw.soTimeout = if (method == "HEAD") TIMEOUT_MS else 60_000
                // Closing the TLS socket also closes raw.
                val sock: Socket = if (u.protocol == "https") Probes.tlsOver(raw, host, port) else raw
                try {
                    val req = buildString {
                        // HTTP/1.0, so the body comes plain and never in chunks.
                        append("$method $path HTTP/1.0\r\n")
                        append("Host: $host\r\n")
                        append("User-Agent: VPN212-Updater\r\n")
                        append("Accept: */*\r\n")
                        if (from >= 0) append("Range: bytes=$from-$to\r\n")
                        // Connection: close makes the server end the body at EOF, which is how the
                        // body readers below know where it stops.
                        append("Connection: close\r\n\r\n")
                    }
                    sock.getOutputStream().write(req.toByteArray(Charsets.US_ASCII))
                    val inp = sock.getInputStream()
                    // Заголовки до CRLF CRLF.
                    val hdr = ByteArrayOutputStream()
                    var matched = 0
                    val seq = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())
                    while (true) {
                        val b = inp.read()
                        if (b < 0) return null
                        hdr.write(b)
                        // Counts how much of CRLF CRLF has been seen so far; a CR that breaks the
                        // sequence restarts the count at 1 instead of 0, so CR LF CR CR LF still
                        // finishes the match.
                        matched = if (b == seq[matched].toInt()) matched + 1
                                  else if (b == seq[0].toInt()) 1 else 0
                        if (matched == 4) break
                    }
                    // ISO-8859-1 maps each byte to exactly one char, so any header byte decodes
                    // without error.
                    val head = hdr.toString("ISO-8859-1")
                    val lines = head.split("\r\n")
                    // Example: "HTTP/1.1 206 Partial Content" splits into words, and the second
                    // word gives 206; a missing or non-numeric code returns null.
                    val status = lines.firstOrNull()?.trim()?.split(" ")?.getOrNull(1)?.toIntOrNull() ?: return null
                    var length = -1L
                    // Headers are checked in order and each match overwrites length, so whichever
                    // of Content-Length or a parseable Content-Range comes last wins.
                    for (ln in lines) {
                        val low = ln.lowercase()
                        when {
                            low.startsWith("content-length:") ->
                                length = low.substringAfter(':').trim().toLongOrNull() ?: -1
                            low.startsWith("content-range:") ->
                                // bytes 0-1023/227253244
                                length = low.substringAfter('/').trim().toLongOrNull() ?: length
                        }
                    }
                    // HEAD responses have no body, so they return after the headers with 0 bytes
                    // written.
                    if (method == "HEAD" || dest == null) return Triple(status, length, 0)
                    // Тело читаем до EOF (Connection: close).
                    val written: Long = if (from >= 0) {
                        // диапазон: 206 — пишем как есть со смещения
                        (if (status == 206) writeStreamAt(inp, dest, from) else return Triple(status, length, -1))
                    } else {
                        // сплошная загрузка: тело целиком
                        writeStreamAt(inp, dest, -1)
                    }
                    Triple(status, length, written)
                } finally {
                    // Runs before raw.close, so the TLS layer is shut down first.
                    sock.close()
                }
            } finally {
                raw.close()
            }
        } catch (e: Exception) {
            // Every failure, including timeouts and TLS errors, is logged and turned into null.
            Log.e("VPN212-DL", "raw request failed", e)
            null
        }
    }

    /** Пишет поток в dest: from>=0 → RandomAccessFile со смещения, иначе → целиком. */
    private fun writeStreamAt(inp: InputStream, dest: File, from: Long): Long {
        var total = 0L
        // from >= 0 keeps the existing file and overwrites only from that offset on; otherwise the
        // file is rewritten from the start.
        if (from >= 0) {
            RandomAccessFile(dest, "rw").use { raf ->
                raf.seek(from)
                val buf = ByteArray(65536)
                while (true) {
                    val r = inp.read(buf)
                    if (r < 0) break
                    raf.write(buf, 0, r)
                    total += r
                }
            }
        } else {
            // A file output stream truncates dest, so a whole-file body replaces any earlier
            // content.
            dest.outputStream().use { out ->
                val buf = ByteArray(65536)
                while (true) {
                    val r = inp.read(buf)
                    if (r < 0) break
                    out.write(buf, 0, r)
                    total += r
                }
                out.flush()
            }
        }
        // The count is of bytes actually received up to EOF, not the requested range length.
        return total
    }

    /** Пишет [data] в [dest] со смещения [start]; возвращает число байт. */
    private fun writeAt(dest: File, start: Long, data: ByteArray): Long {
        // Mode rw creates the file if needed and leaves bytes outside [start, start + data.size)
        // unchanged.
        RandomAccessFile(dest, "rw").use { raf ->
            raf.seek(start)
            raf.write(data)
        }
        return data.size.toLong()
    }
}
