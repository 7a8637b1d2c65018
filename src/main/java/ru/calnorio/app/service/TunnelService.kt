/*
 * Runs the device VPN as an Android foreground service. For each candidate server it starts the
 * proxy core, waits for the local SOCKS port 1080 to accept connections, establishes a TUN
 * interface bridged to that port, and probes HTTPS before declaring success. Intents arriving in
 * onStartCommand drive connect, disconnect, rotate and subscription renewal. Every connect
 * sequence and user teardown holds connectMutex, so only one of them touches tunFd, the core and
 * the bridge at a time. After connecting, a 7-second monitor loop and a default-network callback
 * share failStreak to decide when to call connect again, and all state reaches the UI through
 * TunnelBus.
 */
package ru.calnorio.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.calnorio.app.R
import ru.calnorio.app.core.HevTunnel
import ru.calnorio.app.core.ServerProfile
import ru.calnorio.app.core.XrayConfigGen
import ru.calnorio.app.core.XrayCore
import ru.calnorio.app.data.Store
import ru.calnorio.app.data.SubscriptionManager
import ru.calnorio.app.net.Probes
import ru.calnorio.app.net.TrafficMonitor
import ru.calnorio.app.net.UrlTest
import ru.calnorio.app.ui.MainActivity

/**
 * The VPN service. Once connected it stays connected until an explicit
 * disconnect (or until every server fails while the kill-switch is off).
 *
 * Connection model:
 *  - order servers by cached ping, the manually selected one first when
 *    auto-select is off;
 *  - launch xray, wait for its SOCKS port to open, bring up the TUN bridge
 *    and verify real traffic (not just TCP connect);
 *  - on failure, try the next candidate;
 *  - a watchdog and network events trigger reconnection.
 */
class TunnelService : VpnService() {

    /**
     * SupervisorJob keeps one failing child, such as fetchExitIp, from cancelling the scope and
     * its sibling jobs; the IO dispatcher suits the blocking socket probes, and onDestroy cancels
     * everything launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held across the whole candidate loop, so a second connect or a user teardown waits until the
     * running sequence returns or is cancelled.
     */
    private val connectMutex = Mutex()
    private var monitorJob: Job? = null
    /**
     * Only connectUser stores a job here; connects launched for ACTION_NEXT or by the monitor are
     * not tracked in this field.
     */
    private var connectJob: Job? = null
    /**
     * While non-null and [renewTun] is unset, ensureTun hands back this descriptor instead of
     * building a new interface.
     */
    private var tunFd: ParcelFileDescriptor? = null
    private var renewTun = false
    private var activeServer: ServerProfile? = null
    private var rotateOffset = 0
    /**
     * Counts consecutive failed watchdog probes. It resets on any successful probe or connection;
     * 3 triggers a reconnect and 6 or more makes that reconnect rotate.
     */
    internal var failStreak = 0
    /**
     * Set on each connect; it moves CDN-entry servers first in orderCandidates and lets a
     * vk.com-only answer pass verifyThroughTunnel.
     */
    private var whitelistMode = false
    /**
     * Reset by startMonitor, so the first refresh through the tunnel happens about an hour after
     * connecting.
     */
    private var lastSubRefresh = 0L
    private val running = AtomicBoolean(false)
    /**
     * Checked on entering connect and after all candidates fail, so connects queued behind a
     * disconnect exit without reconnecting.
     */
    private val userStop = AtomicBoolean(false) // explicit disconnect flag

    override fun onCreate() {
        super.onCreate()
        // The callback calls VpnService.protect on each socket descriptor the core reports, so the
        // core's own outbound sockets bypass the TUN instead of looping back into it.
        XrayCore.init { socket: Int -> protect(socket) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connectUser()
            ACTION_DISCONNECT -> {
                // promote to foreground first
                goForeground()
                disconnectUser()
            }
            // Clears userStop so "next server" also works after a disconnect; this job is not
            // stored in connectJob.
            ACTION_NEXT -> { userStop.set(false); scope.launch { connect(rotate = true) } }
            // When already connected the subscription is fetched through the SOCKS proxy,
            // otherwise directly.
            ACTION_RENEW_SUB -> scope.launch { refreshSubscription(viaSocks = isConnectedNow()) }
        }
        // On a sticky restart the system may deliver a null intent, which matches no branch above,
        // so no reconnect starts by itself.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    override fun onDestroy() {
        // Cancels every coroutine on scope, including the monitor loop and any connect waiting on
        // the mutex; the bridge, the core and the interface stop with the service.
        scope.cancel()
        teardown(full = false)
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback?.let { cm.unregisterNetworkCallback(it) }
        // A service that the system stops shows as stopped; an error it stopped on stays shown.
        if (TunnelBus.stateValue !is VpnState.Error) TunnelBus.setState(VpnState.Idle)
        super.onDestroy()
    }

    // ---------------- user actions ----------------

    private fun connectUser() {
        userStop.set(false)
        // Cancellation reaches the previous connect at its next suspension point, even while it
        // waits for the mutex, so the new job can take the lock.
        connectJob?.cancel()
        connectJob = scope.launch { connect(rotate = false) }
    }

    private fun disconnectUser() {
        // Set before cancelling so that connects not held in connectJob also see the flag when
        // they enter the mutex; teardown then runs under the lock and stopSelf after it is
        // released.
        userStop.set(true)
        connectJob?.cancel()
        scope.launch {
            connectMutex.withLock {
                teardown(full = true)
                TunnelBus.setState(VpnState.Idle)
            }
            stopSelf()
        }
    }

    // ---------------- connection engine ----------------

    private suspend fun connect(rotate: Boolean) {
        connectMutex.withLock {
            // Returning inside the inline withLock still releases the mutex.
            if (userStop.get()) return
            if (rotate) rotateOffset++
            goForeground()

            // The first candidate's ensureTun builds a fresh interface and only then closes the
            // old one, so no traffic leaves outside it; later candidates in the same loop reuse it.
            renewTun = true // the VPN interface will be re-established for the new server
            val settings = Store.settings.value
            val servers = Store.servers.value
            if (servers.isEmpty()) {
                // first run / empty list: try to fetch subscription now
                val ok = refreshSubscription(viaSocks = false)
                if (!ok || Store.servers.value.isEmpty()) {
                    TunnelBus.setState(VpnState.Error(
                        "Нет серверов. Проверьте интернет и ссылку подписки в настройках."
                    ))
                    return
                }
            }

            // decide network mode
            val whitelist = if (settings.whitelistAuto && Probes.detectMode() ==
                Probes.NetMode.WHITELIST) true else settings.whitelistManual
            whitelistMode = whitelist
            TunnelBus.setNetMode(if (whitelist) Probes.NetMode.WHITELIST else Probes.NetMode.NORMAL)
            TunnelBus.log("Режим сети: ${if (whitelist) "белые списки" else "обычный"}")

            // Re-reads the store because the refresh above may have replaced the list; each rotation
            // moves one more candidate from the front to the back.
            val candidates = orderCandidates(Store.servers.value).let {
                if (it.isEmpty()) it else it.drop(rotateOffset % it.size) + it.take(rotateOffset % it.size)
            }
            if (candidates.isEmpty()) {
                TunnelBus.setState(VpnState.Error("Нет доступных серверов"))
                return
            }

            var attempts = 0
            // Candidates are tried strictly in order and the first one that passes ends the loop,
            // starting traffic stats, the exit-IP lookup, UrlTest and the watchdog.
            for (server in candidates) {
                attempts++
                TunnelBus.setState(VpnState.Connecting(server.displayName(), attempts, candidates.size))
                updateNotification("Подключение: ${server.displayName()} ($attempts/${candidates.size})")
                TunnelBus.log("Пробуем ${server.displayName()}")
                if (tryServer(server)) {
                    activeServer = server
                    failStreak = 0
                    TunnelBus.setState(VpnState.Connected(server.displayName(), whitelistMode))
                    TunnelBus.setConnectedAt(System.currentTimeMillis())
                    updateNotification("Подключено: ${server.displayName()}" +
                        if (whitelistMode) " (белые списки)" else "")
                    TunnelBus.log("Подключено: ${server.displayName()}")
                    TrafficMonitor.start()
                    scope.launch { fetchExitIp() }
                    UrlTest.run(scope)
                    startMonitor()
                    return
                }
            }

            // all candidates failed
            TunnelBus.log("Ни один сервер не пропустил трафик ($attempts проверено)")
            // disconnectUser may have set the flag while candidates were being tried.
            if (userStop.get()) {
                teardown(full = true); TunnelBus.setState(VpnState.Idle); stopSelf(); return
            }
            if (Store.settings.value.killSwitch) {
                // blackhole: keep an empty TUN up so no traffic leaks, retry periodically
                keepBlackholeTun()
                TunnelBus.setState(VpnState.Blocked("Интернет заблокирован до подключения"))
                updateNotification("Интернет заблокирован до подключения")
                startMonitor() // keeps trying to find a working server
            } else {
                teardown(full = true)
                TunnelBus.setState(VpnState.Error(
                    "Ни один из $attempts серверов не пропустил трафик"
                ))
                stopSelf()
            }
        }
    }

    /**
     * Example: pings {A:120, B:40} with C unknown gives B, A, C. With autoSelect off and C
     * selected the result is C, B, A.
     */
    private fun orderCandidates(all: List<ServerProfile>): List<ServerProfile> {
        val settings = Store.settings.value
        val pings = Store.pings.value
        // sort by cached ping ascending, unknown (no ping yet) last
        val sorted = all.sortedBy { pings[it.rawLink] ?: Long.MAX_VALUE }
        val base = if (settings.autoSelect) sorted else {
            val chosen = Store.selectedServer()
            // Servers are matched by rawLink, so the selected server is not listed twice.
            if (chosen != null) listOf(chosen) + sorted.filter { it.rawLink != chosen.rawLink } else sorted
        }
        // in whitelist mode prefer CDN entry servers
        return if (whitelistMode) base.sortedByDescending { it.isCdnEntry() } else base
    }

    /** Start core+tunnel for one server and VERIFY real traffic. Returns success. */
    private suspend fun tryServer(server: ServerProfile): Boolean {
        // The previous bridge and core are stopped before the new configuration starts.
        stopTunnelParts()
        return try {
            XrayCore.stop()
            delay(150)
            val cfg = XrayConfigGen.build(server)
            XrayCore.run(cfg)

            // Must match the port hard-coded in awaitSocks, the probes and fetchExitIp.
            val socksPort = 1080 // fixed
            if (!awaitSocks(4000)) {
                TunnelBus.log("${server.displayName()}: ядро не поднялось SOCKS")
                return false
            }

            // In proxy-only mode success means only that the SOCKS port opened; no traffic is
            // verified.
            if (Store.settings.value.proxyOnly) {
                // SOCKS only, no TUN
                closeTun()
                return true
            }

            // bring up TUN + hev and verify real traffic through it
            val fd = ensureTun() ?: run {
                TunnelBus.log("Android не выдал VPN-интерфейс")
                return false
            }
            HevTunnel.start(this, socksPort, fd.fd)
            // Gives the bridge 600 ms before the probes run.
            delay(600)
            verifyThroughTunnel()
        } catch (ce: CancellationException) {
            // Rethrown so a cancel from connectUser or disconnectUser ends the whole connect
            // instead of counting as a server failure.
            throw ce
        } catch (e: Exception) {
            TunnelBus.log("${server.displayName()}: ${e.message}")
            // Any other error is logged and the loop moves on to the next candidate.
            false
        }
    }

    /** Real traffic through the tunnel: 1.1.1.1 must answer; vk.com alone
     *  counts only in whitelist mode. */
    private suspend fun verifyThroughTunnel(): Boolean {
        if (Probes.httpViaSocks(Probes.TUNNEL_GLOBAL_URL, 1080, 6000)) return true
        if (Probes.httpViaSocks(Probes.TUNNEL_RF_URL, 1080, 6000)) return whitelistMode
        return false
    }

    /**
     * Polls until the deadline, which is checked only at the top of the loop. A refused connect
     * returns at once, giving roughly 20 tries over 4000 ms; tries that time out take 700 ms each,
     * giving about 6.
     */
    private suspend fun awaitSocks(timeoutMs: Int): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress("127.0.0.1", 1080), 500)
                }
                return true
            } catch (_: Exception) {}
            delay(200)
        }
        return false
    }

    // ---------------- TUN management ----------------

    private fun ensureTun(): ParcelFileDescriptor? {
        tunFd?.let { if (!renewTun) return it }
        val settings = Store.settings.value
        val builder = Builder()
            .setSession("VPN212")
            .setMtu(8500)
            .addAddress("10.212.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
            .setBlocking(false)
        // Excludes this app from the TUN; an unknown package name makes addDisallowedApplication
        // throw, and that entry is then skipped.
        try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}
        settings.excludedApps.forEach { pkg ->
            try { builder.addDisallowedApplication(pkg) } catch (_: Exception) {}
        }
        val fd = try {
            // establish returns null when VPN permission is not granted or has been revoked; that
            // null is stored and makes tryServer fail.
            builder.establish()
        } catch (e: Exception) {
            TunnelBus.log("VPN permission revoked: ${e.message}")
            null
        }
        // The bridge was stopped before this, and the old interface closes only now that the new
        // one is up, so no traffic leaves outside the tunnel in between.
        val old = tunFd
        tunFd = fd
        renewTun = false
        try { old?.close() } catch (_: Exception) {}
        return fd
    }

    /** Bring the TUN up with no working proxy: packets are dropped (kill-switch). */
    private fun keepBlackholeTun() {
        // Unlike teardown, this keeps tunFd, so the interface from the failed attempts stays in
        // place.
        stopTunnelParts()
        XrayCore.stop()
        ensureTun()
    }

    private fun stopTunnelParts() { HevTunnel.stop() }

    private fun closeTun() {
        try { tunFd?.close() } catch (_: Exception) {}
        tunFd = null
    }

    private fun teardown(full: Boolean) {
        // The watchdog is cancelled first so it cannot start a reconnect while parts are being
        // stopped.
        monitorJob?.cancel(); monitorJob = null
        stopTunnelParts()
        XrayCore.stop()
        closeTun()
        // Only a full teardown clears the active server and stats and drops foreground status with
        // its notification.
        if (full) {
            activeServer = null
            TrafficMonitor.stop()
            TunnelBus.setConnectedAt(null)
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    // ---------------- monitor / watchdog ----------------

    private fun startMonitor() {
        // When connect runs inside the monitor loop, this cancels that same coroutine, which ends
        // at its next suspension while the new loop takes over.
        monitorJob?.cancel()
        lastSubRefresh = System.currentTimeMillis()
        monitorJob = scope.launch {
            while (true) {
                delay(7000)
                tickMonitor()
            }
        }
        registerNetworkCallbackOnce()
    }

    private suspend fun tickMonitor() {
        val state = TunnelBus.stateValue
        // Connecting, Error and Idle do nothing. Blocked waits another 20 s, about 27 s per retry
        // with the tick delay, then tries a rotated connect.
        if (state !is VpnState.Connected) {
            if (state is VpnState.Blocked) {
                // periodically probe for a server to come back
                delay(20000)
                connect(rotate = true)
            }
            return
        }
        // Either endpoint answering counts as alive here, unlike verifyThroughTunnel; the timeouts
        // are 5000 ms.
        val alive = Probes.httpViaSocks(Probes.TUNNEL_GLOBAL_URL, 1080, 5000) ||
            Probes.httpViaSocks(Probes.TUNNEL_RF_URL, 1080, 5000)
        if (!alive) {
            failStreak++
            TunnelBus.log("Туннель молчит ($failStreak)")
            // Three silent ticks, about 21 s, trigger a reconnect; a successful connect resets the
            // streak to zero.
            if (failStreak >= 3) {
                TunnelBus.log("Переподключение...")
                updateNotification("Переподключение...")
                connect(rotate = failStreak >= 6) // rotate server after repeated fails
            }
        } else {
            failStreak = 0
        }

        // opportunistic subscription refresh over the tunnel
        maybeRefreshSubscription()
    }

    private suspend fun maybeRefreshSubscription() {
        val settings = Store.settings.value
        if (!settings.refreshViaTunnel) return
        if (!isConnectedNow()) return
        val now = System.currentTimeMillis()
        // Allows one refresh per hour; the timestamp moves before the call, so a failed refresh
        // also waits a full hour.
        if (now - lastSubRefresh < 60 * 60 * 1000L) return
        lastSubRefresh = now
        refreshSubscription(viaSocks = true)
    }

    private suspend fun refreshSubscription(viaSocks: Boolean): Boolean {
        TunnelBus.log("Обновление подписки ${if (viaSocks) "через туннель" else "напрямую"}")
        val result = SubscriptionManager.refresh(viaSocks)
        // onSuccess is inline, so this return exits refreshSubscription with true; any failure
        // falls through to false.
        result.onSuccess { list ->
            TunnelBus.log("Подписка обновлена: ${list.size} серверов")
            return true
        }
        result.onFailure { TunnelBus.log("Подписка: ${it.message}") }
        return false
    }

    internal fun isConnectedNow(): Boolean = TunnelBus.stateValue is VpnState.Connected

    private fun registerNetworkCallbackOnce() {
        // Guards against registering again on every reconnect; if registration throws, the flag
        // stays true and it is not retried.
        if (networkCallbackRegistered) return
        networkCallbackRegistered = true
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            // Kept so that onDestroy unregisters it.
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // After a default-network change, a 1.5 s pause and still being connected set the
                // streak to 2, so one failed probe on the next tick triggers a reconnect.
                override fun onAvailable(network: Network) {
                    if (isConnectedNow()) scope.launch {
                        delay(1500)
                        if (isConnectedNow()) {
                            TunnelBus.log("Сеть изменилась, проверка туннеля")
                            failStreak = 2
                        }
                    }
                }
                override fun onLost(network: Network) {
                    TunnelBus.log("Сеть потеряна")
                }
            }.also { networkCallback = it })
        } catch (_: Exception) { networkCallback = null }
    }
    private var networkCallbackRegistered = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    internal suspend fun fetchExitIp() {
        // The lookup goes through the SOCKS proxy with an 8000 ms timeout; a null or blank answer
        // leaves the previously published IP.
        val ip = Probes.fetchTextViaSocks("https://api.ipify.org", 1080, 8000)?.trim()
        if (!ip.isNullOrBlank()) TunnelBus.setExitIp(ip)
    }

    // ---------------- notification ----------------

    private fun goForeground() {
        // A service started with startForegroundService must call startForeground soon after;
        // connect and the disconnect branch do this here.
        startForeground(NOTIFICATION_ID, buildNotification("VPN212"))
    }

    private fun buildNotification(text: String): Notification {
        // Distinct request codes 0, 1 and 2 keep the three PendingIntents separate; the service
        // actions route back to onStartCommand.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val disconnect = PendingIntent.getService(
            this, 1, intent(this, ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val next = PendingIntent.getService(
            this, 2, intent(this, ACTION_NEXT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("VPN212")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(0, getString(R.string.action_next_server), next)
            .addAction(0, getString(R.string.action_disconnect), disconnect)
            .build()
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification in place.
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }

    companion object {
        const val ACTION_CONNECT = "ru.calnorio.app.CONNECT"
        const val ACTION_DISCONNECT = "ru.calnorio.app.DISCONNECT"
        const val ACTION_NEXT = "ru.calnorio.app.NEXT_SERVER"
        const val ACTION_RENEW_SUB = "ru.calnorio.app.RENEW_SUB"
        const val CHANNEL_ID = "vpn212_tunnel"
        const val NOTIFICATION_ID = 212

        fun intent(context: Context, action: String): Intent =
            Intent(context, TunnelService::class.java).setAction(action)

        fun start(context: Context, action: String) {
            // Starting as a foreground service obliges the service to reach goForeground quickly
            // after delivery.
            context.startForegroundService(intent(context, action))
        }
    }
}
