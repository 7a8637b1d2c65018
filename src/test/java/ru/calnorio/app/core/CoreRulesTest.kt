/*
 * Checks the parsing and config rules in plain JVM code, stage by stage. SubscriptionDecoder turns
 * a subscription body into link text. ShareLinkParser.parseAll turns that text into server
 * profiles. XrayConfigGen.build turns one profile into a JSON config. The outbound helper chains
 * the last two stages and first asserts the parts every config shares, so each config test only
 * looks at the proxy outbound.
 */
package ru.calnorio.app.core

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    /**
     * Two links, one per line: VLESS with reality keys and a flow, and Trojan over gRPC. The same
     * string is the decoder's expected output and the parser's input.
     */
    private val links = "vless://u1@a.example:8443?security=reality&pbk=K&sid=S&flow=xtls-rprx-vision#One\n" +
        "trojan://pw@b.example:443?type=grpc&path=svc#Two"

    @Test
    fun decoderReadsPlainTextAndEveryBase64Form() {
        // The surrounding newlines are dropped, but plain text is otherwise returned unchanged.
        assertEquals(links, SubscriptionDecoder.decode("\n$links\n"))
        // The extra line with non-ASCII letters and "?>>" gives bytes whose URL-safe encoding uses
        // '-' or '_', which the assertion below makes sure of, so the decoder is really tried on
        // that alphabet.
        val bytes = (links + "\n#ünï?>>").toByteArray()
        // MIME encoding breaks the text into 20-character lines joined by CRLF, so the decoder
        // must skip line breaks inside the Base64.
        val wrapped = Base64.getMimeEncoder(20, "\r\n".toByteArray()).encodeToString(bytes)
        // The URL-safe form has no '=' padding, so the decoder must also accept a length that is
        // not a multiple of four.
        val urlSafe = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        assertTrue(urlSafe.contains('-') || urlSafe.contains('_'))
        for (body in listOf(wrapped, urlSafe)) assertEquals(String(bytes), SubscriptionDecoder.decode(body))
    }

    @Test
    fun decoderRejectsBodiesItCannotRead() {
        // "hello" is valid Base64 whose text holds no link, so decoding without an error is not
        // enough for the body to be accepted.
        for (body in listOf("", "<html>Not found</html>", Base64.getEncoder().encodeToString("hello".toByteArray()))) {
            assertThrows(IllegalArgumentException::class.java) { SubscriptionDecoder.decode(body) }
        }
    }

    @Test
    fun parserDropsBadLinesAndDuplicatesAndFillsDefaults() {
        val vmess = "vmess://" + Base64.getEncoder().encodeToString(
            JSONObject().put("add", "c.example").put("id", "u3").put("ps", "Three").put("tls", "tls").put("host", "h.example").toString().toByteArray())
        // Seven lines give three profiles: the ss link, the link without '@', the repeated plain
        // link and the blank line are all left out.
        val list = ShareLinkParser.parseAll(
            listOf("ss://x@y:1", "vless://no-at-sign", "vless://u@[::1]:8443#IPv6%20One", "vless://u@plain.example", "vless://u@plain.example", vmess, "  ").joinToString("\n"))
        // The fragment is percent-decoded ("IPv6%20One" gives "IPv6 One"), and a link without a
        // fragment gets an empty name.
        assertEquals(listOf("IPv6 One", "", "Three"), list.map { it.name })
        // The brackets around an IPv6 host are removed and the explicit port is kept.
        assertEquals("::1" to 8443, list[0].host to list[0].port)
        val plain = list[1]
        // A bare host gets port 443, security "none", fingerprint "chrome" and network "tcp".
        assertEquals(listOf("plain.example", "443", "none", "chrome", "tcp"),
            listOf(plain.host, "${plain.port}", plain.security, plain.fingerprint, plain.network))
        // Fields of the vmess JSON map as follows: "add" to host, "tls" to security, "host" to
        // sni, and a missing port to 443.
        assertEquals(listOf("vmess", "c.example", "443", "tls", "h.example"),
            listOf(list[2].protocol, list[2].host, "${list[2].port}", list[2].security, list[2].sni))
    }

    private fun outbound(link: String): JSONObject {
        // single() fails the test unless the link yields exactly one profile.
        val cfg = JSONObject(XrayConfigGen.build(ShareLinkParser.parseAll(link).single()))
        val inbound = cfg.getJSONArray("inbounds").getJSONObject(0)
        assertEquals(listOf("socks", "127.0.0.1", "1080", "true"), listOf(inbound.getString("protocol"),
            inbound.getString("listen"), "${inbound.getInt("port")}", "${inbound.getJSONObject("settings").getBoolean("udp")}"))
        val outs = cfg.getJSONArray("outbounds")
        // The outbound order is fixed, with proxy first, which is why index 0 is returned.
        assertEquals(listOf("proxy", "direct", "block"), (0 until outs.length()).map { outs.getJSONObject(it).getString("tag") })
        return outs.getJSONObject(0)
    }

    @Test
    fun configCarriesEachProtocolNetworkAndSecurity() {
        val vless = outbound(links.lines()[0])
        val user = vless.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals("u1" to "xtls-rprx-vision", user.getString("id") to user.getString("flow"))
        val reality = vless.getJSONObject("streamSettings").getJSONObject("realitySettings")
        // The link carries no fingerprint, so "chrome" here is the default.
        assertEquals(listOf("K", "S", "chrome"), listOf(reality.getString("publicKey"), reality.getString("shortId"), reality.getString("fingerprint")))

        val trojan = outbound(links.lines()[1])
        val server = trojan.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals(listOf("b.example", "443", "pw"), listOf(server.getString("address"), "${server.getInt("port")}", server.getString("password")))
        val grpc = trojan.getJSONObject("streamSettings")
        assertEquals("svc", grpc.getJSONObject("grpcSettings").getString("serviceName"))
        // The Trojan link names no security, yet the stream uses TLS.
        assertEquals("tls", grpc.getString("security"))

        val ws = outbound("vless://u@d.example:80?type=ws&path=%2Fws&host=cdn.example&security=tls&sni=s.example#W")
            .getJSONObject("streamSettings")
        // The path "%2Fws" is decoded to "/ws", and the host parameter becomes the WebSocket Host
        // header.
        assertEquals("/ws" to "cdn.example", ws.getJSONObject("wsSettings").let { it.getString("path") to it.getJSONObject("headers").getString("Host") })
        assertEquals("s.example", ws.getJSONObject("tlsSettings").getString("serverName"))
        // With no security parameter, the stream has no tlsSettings at all.
        assertFalse(outbound("vless://u@e.example:80#N").getJSONObject("streamSettings").has("tlsSettings"))
    }
}
