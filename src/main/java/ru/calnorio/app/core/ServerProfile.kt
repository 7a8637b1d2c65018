/*
 * Holds one server entry built by ShareLinkParser, keeping the source link in rawLink, plus
 * helpers to classify and label it.
 */
package ru.calnorio.app.core

data class ServerProfile(
    val id: String,
    val name: String,
    val protocol: String,
    val host: String,
    val port: Int,
    val security: String,
    val sni: String,
    val fingerprint: String,
    val publicKey: String,
    val shortId: String,
    val flow: String,
    val network: String,
    val path: String,
    val wsHost: String,
    val rawLink: String
) {
    /**
     * Case-insensitive substring checks on name, host and path; any host ending in .ru also counts
     * as a CDN entry.
     */
    fun isCdnEntry(): Boolean {
        val n = name.lowercase()
        val h = host.lowercase()
        val p = path.lowercase()
        return n.contains("бел") || n.contains("cdn") || n.contains("обход") ||
            n.contains("white") || h.contains("cdn") || h.endsWith(".ru") ||
            p.contains("wstunnel")
    }

    fun displayName(): String =
        if (name.isNotBlank()) name else "$host:$port"
}
