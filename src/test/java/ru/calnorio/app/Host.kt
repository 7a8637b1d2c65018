/*
 * The Android host's part that Robolectric leaves to the tests: a service that the app starts is
 * only recorded, so here it is created once and handed each started intent, as the system would.
 * Also the tests' common starting point: the local peer's defaults and settings that keep every run
 * on this machine.
 */
package ru.calnorio.app

import android.app.Application
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ru.calnorio.app.core.XrayCore
import ru.calnorio.app.data.AppSettings
import ru.calnorio.app.data.Store
import ru.calnorio.app.service.TunnelBus
import ru.calnorio.app.service.TunnelService
import ru.calnorio.app.service.VpnState

object Host {
    const val SUBSCRIPTION = "http://127.0.0.1/sub"
    private const val MARK = "-- test --"
    private var service: ServiceController<TunnelService>? = null
    private var startId = 0

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A vless link to the local peer (port 443), or to a closed port where nothing answers. */
    fun link(name: String, port: Int = 443) = "vless://$name-id@127.0.0.1:$port?security=tls&sni=vk.com#$name"

    fun reset(settings: AppSettings = AppSettings(subscriptionUrl = SUBSCRIPTION, whitelistAuto = false)) {
        LocalPeer.reset()
        Store.updateSettings { settings }
        Store.saveServers(emptyList())
        Store.savePings(emptyMap())
        Store.select("")
        TunnelBus.setState(VpnState.Idle)
        mark()
    }

    /** The log lines written since the test began (or since [mark]). */
    fun log(): List<String> = TunnelBus.logs.value.let { it.drop(it.indexOfLast { l -> l.endsWith(MARK) } + 1) }

    fun mark() = TunnelBus.log(MARK)

    /** Hands every intent that the app started since the last call to the one TunnelService. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(TunnelService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun service(): TunnelService = service!!.get()

    /** Destroys the service as the system may, without a disconnect. */
    fun destroy() {
        service?.destroy()
        service = null
    }

    fun start(action: String) {
        TunnelService.start(app, action)
        deliver()
    }

    fun await(timeoutMs: Long = 20000, what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!what()) {
            check(System.currentTimeMillis() < deadline) { "timed out; state ${TunnelBus.stateValue}, log ${TunnelBus.logs.value.takeLast(8)}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Ends a test: disconnects, lets the service go and frees the SOCKS port. */
    fun stop() {
        if (TunnelBus.stateValue != VpnState.Idle || service != null) {
            start(TunnelService.ACTION_DISCONNECT)
            await { TunnelBus.stateValue == VpnState.Idle }
            await { shadowOf(service()).isStoppedBySelf }
        }
        destroy()
        XrayCore.stop()
        // A URL test that the service began ends on its own and would keep the next one from starting.
        await { !TunnelBus.urlTestRunning.value }
    }
}
