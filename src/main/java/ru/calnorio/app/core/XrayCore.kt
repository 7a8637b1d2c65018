/*
 * The app's thin wrapper around the proxy core. init hands the core the VpnService.protect
 * callback, run starts it with an Xray-format JSON config (throwing when it can't start), stop
 * shuts it down, and invoke dispatches the core's JSON calls; only "pingBatch" exists.
 */
package ru.calnorio.app.core

import org.json.JSONObject
import proxycore.ProxyEngine

object XrayCore {

    fun init(protect: (Int) -> Boolean) {
        ProxyEngine.protector = protect
    }

    fun run(config: String) {
        ProxyEngine.start(config)
    }

    fun stop() {
        ProxyEngine.stop()
    }

    /**
     * pingBatch takes {configs: [{xrayJson, outboundTag}], timeout, url} and answers
     * {results: [{success, delay}]} in config order; the engine times a TCP connect, so url is
     * not used.
     */
    fun invoke(method: String, args: JSONObject): JSONObject = when (method) {
        "pingBatch" -> ProxyEngine.pingBatch(args.getJSONArray("configs"), args.optInt("timeout", 4000))
        else -> throw IllegalArgumentException("XrayCore: неизвестный метод $method")
    }
}
