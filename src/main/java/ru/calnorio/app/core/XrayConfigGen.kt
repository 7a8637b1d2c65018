/*
 * Builds the proxy core's Xray-format JSON config for one server: a SOCKS5 inbound on
 * 127.0.0.1:1080 tagged "socks", the server's outbound tagged "proxy" (vless, vmess or trojan with
 * its transport and tls/reality settings), then "direct" (freedom) and "block" (blackhole).
 * Blank optional values are left out.
 */
package ru.calnorio.app.core

import org.json.JSONArray
import org.json.JSONObject

object XrayConfigGen {

    /**
     * The proxy outbound is put first in outbounds on purpose: this config has no routing rules,
     * so Xray sends all inbound traffic through the first outbound, and moving "direct" or "block"
     * ahead of it would change where traffic goes.
     */
    fun build(server: ServerProfile): String {
        // udp true lets the SOCKS inbound relay UDP as well, and noauth means clients connect
        // without credentials; the probes in ConnectionChecks reach this inbound on the same port
        // 1080.
        val inbound = JSONObject()
            .put("tag", "socks")
            .put("protocol", "socks")
            .put("listen", "127.0.0.1")
            .put("port", 1080)
            .put("settings", JSONObject().put("udp", true).put("auth", "noauth"))
        val proxy = JSONObject()
            .put("tag", "proxy")
            .put("protocol", server.protocol)
            .put("settings", settings(server))
            .put("streamSettings", streamSettings(server))
        val outbounds = JSONArray()
            .put(proxy)
            .put(JSONObject().put("protocol", "freedom").put("tag", "direct"))
            .put(JSONObject().put("protocol", "blackhole").put("tag", "block"))
        return JSONObject()
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", outbounds)
            .toString()
    }

    /**
     * vless and vmess share the vnext shape with the profile id as the user id, while trojan puts
     * that same id in password. Any other protocol throws here, so build returns no JSON for it.
     */
    private fun settings(s: ServerProfile): JSONObject = when (s.protocol) {
        "vless" -> vnext(
            s,
            JSONObject().put("id", s.id).put("encryption", "none").putIfNotBlank("flow", s.flow)
        )
        "vmess" -> vnext(s, JSONObject().put("id", s.id).put("alterId", 0).put("security", "auto"))
        "trojan" -> JSONObject().put(
            "servers",
            JSONArray().put(JSONObject().put("address", s.host).put("port", s.port).put("password", s.id))
        )
        else -> throw IllegalArgumentException("неизвестный протокол: ${s.protocol}")
    }

    /**
     * Wraps exactly one server holding exactly one user.
     */
    private fun vnext(s: ServerProfile, user: JSONObject): JSONObject {
        val server = JSONObject().put("address", s.host).put("port", s.port).put("users", JSONArray().put(user))
        return JSONObject().put("vnext", JSONArray().put(server))
    }

    /**
     * network and security are always written as they are, even when blank. Only ws and grpc get
     * extra settings, and for grpc the profile's path doubles as serviceName.
     */
    private fun streamSettings(s: ServerProfile): JSONObject {
        val stream = JSONObject().put("network", s.network).put("security", s.security)
        when (s.network) {
            "ws" -> stream.put(
                "wsSettings",
                JSONObject().putIfNotBlank("path", s.path).apply {
                    // With both path and wsHost blank, wsSettings is still written, as an empty
                    // object.
                    if (s.wsHost.isNotBlank()) put("headers", JSONObject().put("Host", s.wsHost))
                }
            )
            "grpc" -> stream.put("grpcSettings", JSONObject().putIfNotBlank("serviceName", s.path))
        }
        // tls and reality share serverName and fingerprint; reality adds the key and short id.
        val tls = JSONObject().putIfNotBlank("serverName", s.sni).putIfNotBlank("fingerprint", s.fingerprint)
        // A security value other than tls or reality, such as none, adds neither settings block.
        when (s.security) {
            "tls" -> stream.put("tlsSettings", tls)
            "reality" -> stream.put(
                "realitySettings",
                tls.putIfNotBlank("publicKey", s.publicKey).putIfNotBlank("shortId", s.shortId)
            )
        }
        return stream
    }

    /**
     * Returns the receiver either way, so calls chain.
     */
    private fun JSONObject.putIfNotBlank(key: String, value: String): JSONObject =
        if (value.isNotBlank()) put(key, value) else this
}
