/*
 * Drives the tunnel service under Robolectric by sending it start actions through Host and checks
 * the state on TunnelBus, the stored servers, the tun2socks stub and the TUN shadow.
 * LocalPeer.routes supplies every remote answer, keyed by path or host plus path; removing "/"
 * leaves the tunnel's probes unanswered. Servers come either from a subscription route or from
 * Store.saveServers. Tests with two phases call Host.stop and Host.mark between them, so that
 * tried() reads only the second phase's attempts.
 */
package ru.calnorio.app.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.ParcelFileDescriptor
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import hev.htproxy.TProxyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import ru.calnorio.app.Host
import ru.calnorio.app.LocalPeer
import ru.calnorio.app.data.AppSettings
import ru.calnorio.app.data.Store
import tundevice.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    /**
     * Each test starts from a reset Host, so Store contents and routes from an earlier test do not
     * carry over.
     */
    @Before
    fun setUp() = Host.reset()

    @After
    fun tearDown() = Host.stop()

    /**
     * The current settings are discarded and replaced by s, so every field the caller leaves out
     * returns to its AppSettings default; subscriptionUrl and whitelistAuto are forced in every
     * case.
     */
    private fun settings(s: AppSettings) = Store.updateSettings { s.copy(subscriptionUrl = Host.SUBSCRIPTION, whitelistAuto = false) }

    /**
     * Turns each log line such as "... Пробуем B" into "B", giving the server names in the order
     * they were tried.
     */
    private fun tried() = Host.log().filter { " Пробуем " in it }.map { it.substringAfter("Пробуем ") }

    @Test
    fun connectFetchesTheSubscriptionAndRunsTheTunnelUntilDisconnect() {
        LocalPeer.routes["/sub"] = Host.link("Local").toByteArray()
        LocalPeer.routes["api.ipify.org/"] = "203.0.113.7".toByteArray()
        // The excluded package must be installed, because the shadow's addDisallowedApplication
        // throws NameNotFoundException for an unknown package.
        shadowOf(Host.app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        settings(AppSettings(excludedApps = setOf("org.example.browser")))

        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue is VpnState.Connected }
        assertEquals(VpnState.Connected("Local", false), TunnelBus.stateValue)
        assertEquals(listOf("Local"), Store.servers.value.map { it.name })
        assertTrue(TProxyService.TProxyIsRunning())
        // The app's own package comes first, followed by the user's exclusions in the order the
        // service added them.
        assertEquals(listOf(Host.app.packageName, "org.example.browser"), ShadowVpnServiceBuilder.disallowedApps)
        // The exit IP arrives after Connected is published, so it gets its own wait.
        Host.await { TunnelBus.exitIp.value == "203.0.113.7" }

        Host.start(TunnelService.ACTION_DISCONNECT)
        Host.await { TunnelBus.stateValue == VpnState.Idle }
        assertFalse(TProxyService.TProxyIsRunning())
    }

    /**
     * Reads the service's private tunFd by reflection; it is null whenever no interface is held.
     */
    private fun tun(): ParcelFileDescriptor? =
        TunnelService::class.java.getDeclaredField("tunFd").apply { isAccessible = true }.get(Host.service()) as ParcelFileDescriptor?

    @Test
    fun aServiceThatTheSystemDestroysStopsTheTunnel() {
        Store.saveServers(ru.calnorio.app.core.ShareLinkParser.parseAll(Host.link("Local")))
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue is VpnState.Connected }
        val tun = tun()!!

        Host.destroy()
        assertEquals(VpnState.Idle, TunnelBus.stateValue)
        assertFalse(TProxyService.TProxyIsRunning())
        // The descriptor taken before destroy must be closed by the service, not merely dropped.
        assertFalse(tun.fileDescriptor.valid())
        // The core's listening socket is let go by its accept thread, just after stop returns.
        Host.await { runCatching { Socket("127.0.0.1", 1080).close() }.isFailure }
    }

    @Test
    fun proxyOnlyConnectsWithoutTheTun() {
        // In proxy-only mode Connected is reached while the tun2socks stub never starts.
        settings(AppSettings(proxyOnly = true))
        Store.saveServers(ru.calnorio.app.core.ShareLinkParser.parseAll(Host.link("Local")))
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue is VpnState.Connected }
        assertFalse(TProxyService.TProxyIsRunning())
    }

    @Test
    fun notificationNextServerRotates() {
        Store.saveServers(ru.calnorio.app.core.ShareLinkParser.parseAll(Host.link("A") + "\n" + Host.link("B")))
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue == VpnState.Connected("A", false) }

        val nm = Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The "connected" notification is posted after the state.
        Host.await { shadowOf(nm).getNotification(TunnelService.NOTIFICATION_ID)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "Подключено: A" }
        // The action is found by its title, so a change to that label breaks the test.
        val next = shadowOf(nm).getNotification(TunnelService.NOTIFICATION_ID).actions
            .first { it.title == "Следующий сервер" }
        next.actionIntent.send()
        Host.deliver()
        Host.await { TunnelBus.stateValue == VpnState.Connected("B", false) }
    }

    @Test
    fun failingServersGiveBlockedWithKillSwitchAndErrorWithout() {
        // A link on port 9 is the one these tests expect to fail, and the default kill switch
        // turns that failure into Blocked.
        Store.saveServers(ru.calnorio.app.core.ShareLinkParser.parseAll(Host.link("Dead", port = 9)))
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue is VpnState.Blocked }
        // A retry keeps an interface up all the time, so no traffic leaves outside it.
        val gaps = AtomicInteger()
        // Samples the interface about every millisecond until interrupted and counts each sample
        // with no valid descriptor. Interrupting makes sleep throw, runCatching then fails and the
        // loop ends.
        val watch = thread { while (runCatching { Thread.sleep(1) }.isSuccess) if (tun()?.fileDescriptor?.valid() != true) gaps.incrementAndGet() }
        Host.mark()
        Host.start(TunnelService.ACTION_NEXT)
        // The log line and Blocked are awaited together, so the retry has finished before the
        // watch stops.
        Host.await { Host.log().any { "Ни один сервер" in it } && TunnelBus.stateValue is VpnState.Blocked }
        watch.interrupt()
        watch.join()
        assertEquals(listOf("Dead"), tried())
        // Zero gaps means the old interface stayed valid for the whole retry.
        assertEquals(0, gaps.get())
        Host.stop()

        // With the kill switch off the same failure ends in Error, and the message counts the
        // single server tried.
        settings(AppSettings(killSwitch = false))
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue is VpnState.Error }
        assertEquals(VpnState.Error("Ни один из 1 серверов не пропустил трафик"), TunnelBus.stateValue)
    }

    @Test
    fun emptyListWithUnreachableSubscriptionGivesNoServersError() {
        // No servers are saved and the subscription fetch fails, so the connect has nothing to
        // try.
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue is VpnState.Error }
        assertTrue((TunnelBus.stateValue as VpnState.Error).message.startsWith("Нет серверов"))
    }

    @Test
    fun candidatesGoByPingWithTheSelectedFirstWhenAutoSelectIsOff() {
        val links = listOf("A", "B", "C").map { Host.link(it, port = 9) }
        Store.saveServers(ru.calnorio.app.core.ShareLinkParser.parseAll(links.joinToString("\n")))
        // B has 40 ms and A 120 ms, while C has no ping. The first phase therefore tries B, A,
        // then C, with unpinged entries last.
        Store.savePings(mapOf(links[0] to 120L, links[1] to 40L))
        settings(AppSettings(killSwitch = false))
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue is VpnState.Error }
        assertEquals(listOf("B", "A", "C"), tried())

        Host.stop()
        Host.mark()
        // With autoSelect off, the selected C goes first and the rest keep ping order, giving C,
        // B, A.
        settings(AppSettings(killSwitch = false, autoSelect = false))
        Store.select(links[2])
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue is VpnState.Error }
        assertEquals(listOf("C", "B", "A"), tried())
    }

    @Test
    fun whitelistModePutsCdnEntriesFirst() {
        val links = listOf("Plain", "CDN white").map { Host.link(it, port = 9) }
        Store.saveServers(ru.calnorio.app.core.ShareLinkParser.parseAll(links.joinToString("\n")))
        // Manual whitelist mode both sets netMode and moves the entry whose name marks it as CDN
        // ahead of Plain.
        settings(AppSettings(killSwitch = false, whitelistManual = true))
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue is VpnState.Error }
        assertEquals(ru.calnorio.app.net.Probes.NetMode.WHITELIST, TunnelBus.netMode.value)
        assertEquals(listOf("CDN white", "Plain"), tried())
    }

    @Test
    fun watchdogReconnectsAfterANetworkChangeAndSilentProbes() {
        Store.saveServers(ru.calnorio.app.core.ShareLinkParser.parseAll(Host.link("Local")))
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue is VpnState.Connected }

        // Without the "/" route the tunnel's probes go unanswered, which is what makes them
        // silent.
        LocalPeer.routes.remove("/")
        val cm = Host.service().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The service registers its callback after it publishes Connected.
        Host.await { shadowOf(cm).networkCallbacks.isNotEmpty() }
        // Announces a new network to every callback the service registered.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
        // failStreak starts at 2 after the change, so the first silent probe reconnects.
        Host.await { TunnelBus.stateValue is VpnState.Blocked }
        // The joined log is the assertion message, so a failure shows everything logged.
        val log = Host.log().joinToString("\n")
        assertTrue(log, "Сеть изменилась, проверка туннеля" in log && "Переподключение..." in log)
    }

    @Test
    fun renewSubscriptionSavesTheServers() {
        // The subscription body is Base64 this time, so the renew path must decode it.
        LocalPeer.routes["/sub"] = java.util.Base64.getEncoder()
            .encode((Host.link("A") + "\n" + Host.link("B")).toByteArray())
        Host.start(TunnelService.ACTION_RENEW_SUB)
        Host.await { Store.servers.value.size == 2 }
        // The log line only ends with this text, so endsWith skips whatever comes before it.
        Host.await { Host.log().any { it.endsWith("Подписка обновлена: 2 серверов") } }
    }
}
