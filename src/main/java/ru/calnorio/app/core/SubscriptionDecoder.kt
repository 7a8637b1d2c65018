/*
 * Turns a downloaded subscription body into the link text ShareLinkParser.parseAll reads. A body
 * that already holds vless/vmess/trojan links is returned as is; otherwise it is read as Base64
 * (standard or URL-safe alphabet, padding optional, line breaks ignored). Anything else throws.
 */
package ru.calnorio.app.core

import java.util.Base64

object SubscriptionDecoder {

    private val SCHEMES = listOf("vless://", "vmess://", "trojan://")

    fun decode(raw: String): String {
        val text = raw.trim()
        require(text.isNotEmpty()) { "пустой ответ" }
        if (hasLink(text)) return text
        // Whitespace and padding are dropped and the URL-safe letters mapped back, so one decoder
        // reads every variant.
        val b64 = text.filterNot { it.isWhitespace() }.trimEnd('=').replace('-', '+').replace('_', '/')
        val decoded = try {
            String(Base64.getDecoder().decode(b64), Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("ответ не Base64 и не содержит ссылок")
        }
        require(hasLink(decoded)) { "в ответе нет ссылок vless/vmess/trojan" }
        return decoded
    }

    private fun hasLink(text: String): Boolean =
        text.lines().any { line -> SCHEMES.any { line.trim().startsWith(it) } }
}
