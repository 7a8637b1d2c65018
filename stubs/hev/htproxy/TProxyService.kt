/*
 * Stand-in for the native tun2socks bridge, which can't be loaded here. start checks the YAML
 * config HevTunnel wrote and the TUN descriptor and keeps the running state; no packets are moved.
 */
package hev.htproxy

import java.io.File

object TProxyService {

    @Volatile
    private var running = false

    /** False for a bad descriptor, a missing file, or a config without a port under socks5. */
    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        val file = File(configPath)
        if (fd < 0 || !file.isFile) return false
        // The lines indented under "socks5:" must include one like "port: 1080".
        val socks5 = file.readLines()
            .dropWhile { it.trim() != "socks5:" }
            .drop(1)
            .takeWhile { it.startsWith(" ") }
        if (socks5.none { Regex("""port:\s*\d+""").matches(it.trim()) }) return false
        running = true
        return true
    }

    @JvmStatic
    fun TProxyStopService() {
        running = false
    }

    @JvmStatic
    fun TProxyIsRunning(): Boolean = running
}
