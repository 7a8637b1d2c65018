/*
 * Wraps the native TProxyService bridge. start writes a YAML config that points the tunnel at a
 * local SOCKS5 port, then hands that file and the TUN descriptor to the native service. stop and
 * running swallow bridge exceptions, so callers never see errors from them.
 */
package ru.calnorio.app.core

import android.content.Context
import hev.htproxy.TProxyService
import java.io.File
import java.io.IOException

object HevTunnel {

    fun start(context: Context, socksPort: Int, tunFd: Int) {
        val yaml = """
            tunnel:
              mtu: 8500
            socks5:
              address: 127.0.0.1
              port: $socksPort
              udp: 'udp'
            misc:
              log-level: error
              connect-timeout: 8000
        """.trimIndent()

        val file = File(context.filesDir, "hev-socks5-tunnel.yml")
        // The file is overwritten on every start, so each launch uses the port it was given.
        file.writeText(yaml)
        if (!TProxyService.TProxyStartService(file.absolutePath, tunFd)) {
            throw IOException("hev-socks5-tunnel: не удалось запустить")
        }
    }

    fun stop() {
        try {
            TProxyService.TProxyStopService()
        } catch (_: Exception) {
        }
    }

    fun running(): Boolean {
        return try {
            TProxyService.TProxyIsRunning()
        } catch (_: Exception) {
            false
        }
    }
}
