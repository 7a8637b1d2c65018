/*
 * Turns pasted subscription text into server profiles. parseAll trims each line, picks a parser by
 * scheme prefix, drops unknown or unparsable lines, and removes duplicate links. The vless and
 * trojan parsers split a URL-like string by hand at '#', '?' and the last '@'. The vmess parser
 * decodes a Base64 JSON object instead. All of them fall back to port 443, fingerprint chrome and
 * network tcp, and any exception yields null, so one bad line never aborts the batch.
 */
package ru.calnorio.app.core

import android.util.Base64
import org.json.JSONObject
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object ShareLinkParser {

    /**
     * distinctBy keeps the first profile for each exact rawLink and preserves order, so links that
     * differ only in their fragment both stay.
     */
    fun parseAll(text: String): List<ServerProfile> =
        text.lines()
            .map { it.trim() }
            .mapNotNull { line ->
                when {
                    line.startsWith("vless://") -> parseVless(line)
                    line.startsWith("trojan://") -> parseTrojan(line)
                    line.startsWith("vmess://") -> parseVmess(line)
                    else -> null
                }
            }
            .distinctBy { it.rawLink }

    private fun parseVless(link: String): ServerProfile? {
        return try {
            val withoutScheme = link.removePrefix("vless://")
            // The first '#' splits off the display name, which is percent-decoded: "#My%20Server"
            // becomes "My Server".
            val hash = withoutScheme.indexOf('#')
            val fragment = if (hash >= 0) URLDecoder.decode(withoutScheme.substring(hash + 1), "UTF-8") else ""
            val mainPart = if (hash >= 0) withoutScheme.substring(0, hash) else withoutScheme

            val q = mainPart.indexOf('?')
            val queryPart = if (q >= 0) mainPart.substring(q + 1) else ""
            val authority = if (q >= 0) mainPart.substring(0, q) else mainPart

            // lastIndexOf allows '@' inside the user part. With no '@', at is -1 and substring(0,
            // -1) throws, so the line is dropped.
            val at = authority.lastIndexOf('@')
            val id = authority.substring(0, at)
            val hostPort = authority.substring(at + 1)

            // Bracketed IPv6: for "[::1]:8443", end is 4, so the host is "::1", and substring(end
            // + 2) skips "]:" to read 8443.
            val (host, port) = if (hostPort.startsWith("[")) {
                val end = hostPort.indexOf(']')
                val h = hostPort.substring(1, end)
                val p = hostPort.substring(end + 2).toIntOrNull() ?: 443
                h to p
            } else {
                // Without a colon, both calls return the whole string, so "example.com" becomes
                // the host and the port falls back to 443.
                val h = hostPort.substringBeforeLast(':')
                val p = hostPort.substringAfterLast(':').toIntOrNull() ?: 443
                h to p
            }

            val params = parseQuery(queryPart)
            ServerProfile(
                id = id,
                name = fragment,
                protocol = "vless",
                host = host,
                port = port,
                security = params["security"] ?: "none",
                sni = params["sni"] ?: "",
                fingerprint = params["fp"] ?: "chrome",
                publicKey = params["pbk"] ?: "",
                shortId = params["sid"] ?: "",
                flow = params["flow"] ?: "",
                network = params["type"] ?: "tcp",
                path = params["path"]?.let { URLDecoder.decode(it, "UTF-8") } ?: "",
                wsHost = params["host"] ?: "",
                rawLink = link
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun parseTrojan(link: String): ServerProfile? {
        return try {
            val withoutScheme = link.removePrefix("trojan://")
            val hash = withoutScheme.indexOf('#')
            val fragment = if (hash >= 0) URLDecoder.decode(withoutScheme.substring(hash + 1), "UTF-8") else ""
            val mainPart = if (hash >= 0) withoutScheme.substring(0, hash) else withoutScheme

            val q = mainPart.indexOf('?')
            val queryPart = if (q >= 0) mainPart.substring(q + 1) else ""
            val authority = if (q >= 0) mainPart.substring(0, q) else mainPart

            val at = authority.lastIndexOf('@')
            val id = authority.substring(0, at)
            val hostPort = authority.substring(at + 1)
            val host = hostPort.substringBeforeLast(':')
            val port = hostPort.substringAfterLast(':').toIntOrNull() ?: 443

            val params = parseQuery(queryPart)
            // Trojan profiles always get security tls, and publicKey, shortId and flow are always
            // empty.
            ServerProfile(
                id = id,
                name = fragment,
                protocol = "trojan",
                host = host,
                port = port,
                security = "tls",
                sni = params["sni"] ?: "",
                fingerprint = params["fp"] ?: "chrome",
                publicKey = "",
                shortId = "",
                flow = "",
                network = params["type"] ?: "tcp",
                path = params["path"]?.let { URLDecoder.decode(it, "UTF-8") } ?: "",
                wsHost = params["host"] ?: "",
                rawLink = link
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun parseVmess(link: String): ServerProfile? {
        return try {
            // Any '#' suffix is cut before Base64 decoding; the name comes from the JSON "ps"
            // field, and bad Base64 or JSON throws into the catch.
            val b64 = link.removePrefix("vmess://").substringBefore('#')
            val json = String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8)
            val o = JSONObject(json)
            // optString gives "" for missing keys, so the port falls back to 443 and sni falls
            // back to the "host" field when blank.
            ServerProfile(
                id = o.optString("id"),
                name = o.optString("ps"),
                protocol = "vmess",
                host = o.optString("add"),
                port = o.optString("port").toIntOrNull() ?: 443,
                security = if (o.optString("tls") == "tls") "tls" else "none",
                sni = o.optString("sni").ifBlank { o.optString("host") },
                fingerprint = "chrome",
                publicKey = "",
                shortId = "",
                flow = "",
                network = o.optString("net").ifBlank { "tcp" },
                path = o.optString("path"),
                wsHost = o.optString("host"),
                rawLink = link
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keys are lowercased, so "SNI" and "sni" match, while values keep their raw encoding. A part
     * with no '=' or starting with '=' is dropped, and a repeated key keeps its last value because
     * toMap overwrites.
     */
    private fun parseQuery(query: String): Map<String, String> =
        query.split('&')
            .mapNotNull { part ->
                val eq = part.indexOf('=')
                if (eq > 0) part.substring(0, eq).lowercase() to part.substring(eq + 1) else null
            }
            .toMap()
}
