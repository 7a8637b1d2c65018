/*
 * Checks what Store keeps across a restart. Values are written through Store, then read back by
 * calling its private load methods by reflection, as a fresh start would. The preferences are also
 * edited directly to feed in partial or broken data. Each test starts from Host.reset().
 */
package ru.calnorio.app.data

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.calnorio.app.Host
import ru.calnorio.app.core.ShareLinkParser
import ru.calnorio.app.service.TunnelService

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * The preferences file that these tests edit directly to plant stored data.
     */
    private val prefs get() = Host.app.getSharedPreferences("vpn212", Context.MODE_PRIVATE)
    private val servers = ShareLinkParser.parseAll(Host.link("A") + "\n" + Host.link("B"))

    /** What Store reads back when the app starts again. */
    private fun reload(what: String): Any? =
        Store::class.java.getDeclaredMethod(what).apply { isAccessible = true }.invoke(Store)

    @Before
    fun setUp() = Host.reset()

    @Test
    fun settingsComeBackAfterARestartWithDefaultsForMissingFields() {
        Store.updateSettings { it.copy(killSwitch = false, autostart = true, excludedApps = setOf("org.example")) }
        assertEquals(Store.settings.value, reload("loadSettings"))

        prefs.edit().putString("settings", """{"killSwitch":false}""").commit()
        // A stored object with one field keeps that field and fills the rest with defaults,
        // including the built-in subscription instead of the link set by Host.reset().
        assertEquals(AppSettings(subscriptionUrl = Store.BUILTIN_SUBSCRIPTION, killSwitch = false), reload("loadSettings"))
        prefs.edit().remove("settings").commit()
        assertEquals(AppSettings(subscriptionUrl = Store.BUILTIN_SUBSCRIPTION), reload("loadSettings"))
    }

    @Test
    fun serversComeBackAndABadEntryIsDropped() {
        Store.saveServers(servers)
        assertEquals(servers, reload("loadServers"))

        // The first entry has no host and is dropped. The second keeps its id, host and port and
        // takes defaults for everything else.
        prefs.edit().putString("servers", """[{"id":"x","port":1},{"id":"y","host":"h","port":2}]""").commit()
        val restored = reload("loadServers") as List<*>
        assertEquals(listOf(ru.calnorio.app.core.ServerProfile("y", "", "vless", "h", 2, "none", "", "chrome", "", "", "", "tcp", "", "", "")), restored)
    }

    @Test
    fun selectedServerFallsBackToTheFirst() {
        assertNull(Store.selectedServer())
        Store.saveServers(servers)
        Store.select(servers[1].rawLink)
        assertEquals(servers[1], Store.selectedServer())
        // A selected link that matches no stored server falls back to the first server, not to
        // null.
        Store.select("vless://gone")
        assertEquals(servers[0], Store.selectedServer())
    }

    @Test
    fun pingMergesLiveDelaysIntoTheStoredOnes() {
        // Port 9 is closed, so this server's ping fails.
        val dead = ShareLinkParser.parseAll(Host.link("Dead", port = 9)).single()
        Store.savePings(mapOf("vless://old" to 5L, dead.rawLink to 300L))
        val found = kotlinx.coroutines.runBlocking { SubscriptionManager.pingAll(listOf(servers[0], dead)) }
        // pingAll returns only the delays it measured now.
        assertEquals(setOf(servers[0].rawLink), found.keys)
        assertEquals(setOf("vless://old", dead.rawLink, servers[0].rawLink), Store.pings.value.keys)
        assertEquals(300L, Store.pings.value[dead.rawLink])
    }

    @Test
    fun bootStartsTheTunnelOnlyWithAutostart() {
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // With the reset settings, a boot broadcast starts no service.
        assertNull(shadowOf(Host.app).nextStartedService)
        Store.updateSettings { it.copy(autostart = true) }
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TunnelService.ACTION_CONNECT, shadowOf(Host.app).nextStartedService.action)
    }
}
