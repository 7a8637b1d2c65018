/*
 * Launches MainActivity with ActivityScenario and drives its Compose screen through semantics
 * nodes, checking the screen's text, Store and TunnelBus. setUp resets Host, clears two
 * pending-dispatch flags on Compose's main dispatcher and swaps in the lifecycle-aware recomposer
 * factory; tearDown undoes this in reverse. Remote answers come from LocalPeer.routes. Each test
 * must call launch, because tearDown closes screen unconditionally.
 */
package ru.calnorio.app.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.calnorio.app.Host
import ru.calnorio.app.LocalPeer
import ru.calnorio.app.core.ShareLinkParser
import ru.calnorio.app.data.Store
import ru.calnorio.app.service.TunnelBus
import ru.calnorio.app.service.TunnelService
import ru.calnorio.app.service.VpnState

/**
 * The opt-in covers WindowRecomposerPolicy and WindowRecomposerFactory, which setUp and tearDown
 * use.
 */
@OptIn(InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule launches no activity; each test launches one through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var screen: ActivityScenario<MainActivity>
    /**
     * Built for each test instance, so A and B are fresh servers in every test.
     */
    private val servers = ShareLinkParser.parseAll(Host.link("A") + "\n" + Host.link("B"))

    // The screen composes with the app's own recomposer on the main looper, as on a device; the
    // rule's test recomposer would run a frame on whichever thread ends an effect's background work.
    @Before
    fun setUp() {
        Host.reset()
        // Robolectric empties the main looper between tests. A dispatch that the last screen's
        // background work posted late is dropped there, and Compose's main dispatcher would wait
        // for it ever after, so it is let to post again.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        // Clearing both flags by reflection lets a dispatch that Robolectric dropped from the main
        // looper be scheduled again.
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
        }
        // Keeps the factory the rule installed, so tearDown can put it back.
        ruleRecomposer = WindowRecomposerPolicy.getAndSetFactory(WindowRecomposerFactory.LifecycleAware)
    }
    private lateinit var ruleRecomposer: WindowRecomposerFactory

    @After
    fun tearDown() {
        // Stopping Host comes before closing the screen, so the service is already down when the
        // activity goes.
        Host.stop()
        // Clears any prepare result a test set, so the next test again needs no VPN consent.
        ShadowVpnService.reset()
        screen.close()
        WindowRecomposerPolicy.setFactory(ruleRecomposer)
    }

    private fun launch() { screen = ActivityScenario.launch(MainActivity::class.java) }

    private fun text(t: String, substring: Boolean = false) = compose.onNodeWithText(t, substring = substring)

    /**
     * Scrolling first reaches buttons placed below the visible part of a scrolling column.
     */
    private fun click(t: String) = text(t).performScrollTo().performClick()

    private fun awaitText(t: String, substring: Boolean = false) =
        compose.waitUntil(15000) { compose.onAllNodesWithText(t, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Host.deliver runs before the wait, and the wait then polls TunnelBus for up to 20 s.
     */
    private fun awaitState(what: (VpnState) -> Boolean) {
        Host.deliver()
        compose.waitUntil(20000) { what(TunnelBus.stateValue) }
    }

    @Test
    fun mainScreenAtStartPingsTheStoredServers() {
        // One reachable server and one on port 9 make the ping report a single live entry.
        Store.saveServers(servers.take(1) + ShareLinkParser.parseAll(Host.link("Dead", port = 9)))
        launch()
        listOf("VPN212", "Отключено", "Подключить", "Сервер", "Тест URL", "IP и скорость", "Журнал").forEach { text(it).assertExists() }
        awaitText("Проверено: 1 живых")
        // The Dead link gets no entry in Store.pings, so only the live server's link is a key.
        assertEquals(setOf(servers[0].rawLink), Store.pings.value.keys)
    }

    @Test
    fun orbAsksVpnConsentThenConnectsAndDisconnects() {
        Store.saveServers(servers.take(1))
        // A non-null prepare result makes the screen ask for consent before connecting.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        launch()
        click("Подключить")
        // Answers the activity that was started for a result with RESULT_OK, standing in for the
        // user's approval.
        screen.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, null)
        }
        awaitState { it is VpnState.Connected }
        awaitText("Подключено: A")
        LocalPeer.routes["ip-api.com/json/"] = JSONObject().put("status", "success").put("query", "192.0.2.9").toString().toByteArray()
        click("Обновить IP")
        awaitText("Через VPN: 192.0.2.9")
        click("Отключить")
        awaitState { it == VpnState.Idle }
    }

    @Test
    fun ipAndSpeedCardShowsBothAddressesAndTheSpeed() {
        LocalPeer.routes["ip-api.com/json/"] = JSONObject().put("status", "success").put("query", "198.51.100.1")
            .put("country", "RU").put("city", "Москва").put("isp", "Local").toString().toByteArray()
        // LocalPeer serves 600,000 zero bytes at this path for the speed test to download.
        LocalPeer.routes["sub.downloads.example/app/vpn212-v1.4.3.apk"] = ByteArray(600_000)
        launch()
        click("Обновить IP")
        awaitText("Прямой IP: 198.51.100.1 · Москва, RU")
        click("Тест скорости")
        awaitText("Мбит/с", substring = true)
    }

    @Test
    fun checkConnectionAndExitIpWriteTheStatusLine() {
        LocalPeer.routes["api.ipify.org/"] = "203.0.113.7".toByteArray()
        launch()
        // No tunnel is running, so the check reports the ordinary network.
        click("Проверить соединение")
        awaitText("Без VPN: обычная сеть")
        click("Узнать IP")
        awaitText("IP: 203.0.113.7")
    }

    @Test
    fun updateBannerShowsANewerVersionUntilLater() {
        LocalPeer.routes["updates.example/app/update.json"] = JSONObject().put("versionCode", 13).put("versionName", "1.5.0")
            .put("url", "https://sub.downloads.example/app/v13.apk").put("changelog", "Исправления").toString().toByteArray()
        launch()
        awaitText("Исправления")
        click("Позже")
        // The banner counts as gone once no node holds the changelog text.
        compose.waitUntil { compose.onAllNodesWithText("Исправления").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun urlTestCardShowsEachTargetTimeAndADashForAFailure() {
        // With the "/" route gone, only targets served elsewhere succeed; the rest get no time.
        LocalPeer.routes.remove("/")
        launch()
        click("Тест URL")
        compose.waitUntil(15000) { !TunnelBus.urlTestRunning.value }
        assertEquals(listOf("google", "youtube"), TunnelBus.urlTests.value.filter { it.ms != null }.map { it.key })
        awaitText(" мс", substring = true)
        // The failed Yandex target shows a dash in the log while Google shows a time in ms.
        assertTrue(Host.log().last { "URL-тест" in it }.let { "Яндекс=—" in it && Regex("Google=\\d+ мс") in it })
    }

    @Test
    fun serverSheetSelectsAServerAndReconnects() {
        Store.saveServers(servers)
        Store.updateSettings { it.copy(autoSelect = false) }
        // The tunnel is connected to A before the screen opens, so picking B has to reconnect.
        Host.start(TunnelService.ACTION_CONNECT)
        Host.await { TunnelBus.stateValue == VpnState.Connected("A", false) }
        launch()
        click("Сервер")
        text("B").performClick()
        assertEquals(servers[1].rawLink, Store.selectedLink.value)
        // Picking a server starts the service with an intent, which awaitState then delivers.
        compose.waitUntil { shadowOf(Host.app).peekNextStartedService() != null }
        awaitState { it == VpnState.Connected("B", false) }
    }

    @Test
    fun settingsSheetSavesSwitchesAndTheLinkThatRenewsTheList() {
        LocalPeer.routes["/other"] = servers.joinToString("\n") { it.rawLink }.toByteArray()
        launch()
        compose.onNodeWithContentDescription("Настройки").performClick()
        // The fourth toggle on the settings sheet is the kill switch, as the next assertion shows.
        compose.onAllNodes(isToggleable())[3].performClick()
        assertEquals(false, Store.settings.value.killSwitch)

        // The subscription link is the only editable text field on the sheet.
        compose.onNode(hasSetTextAction()).performTextReplacement("http://127.0.0.1/other")
        text("Сохранить").performClick()
        Host.deliver()
        compose.waitUntil(10000) { Store.servers.value.size == 2 }
        assertEquals("http://127.0.0.1/other", Store.settings.value.subscriptionUrl)

        // A blank link is not saved as a subscription, and the renew attempt logs that a link is
        // needed.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ")
        text("Сохранить").performClick()
        Host.deliver()
        compose.waitUntil(10000) { Host.log().any { it.endsWith("Подписка: Укажите ссылку подписки в настройках") } }
    }

    @Test
    fun appPickerSavesTheExcludedApps() {
        // Registers a launcher entry so the picker lists the browser under its label.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                nonLocalizedLabel = "Браузер"
                activityInfo = ActivityInfo().apply {
                    packageName = "org.example.browser"
                    name = "Main"
                    applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser" }
                }
            })
        launch()
        compose.onNodeWithContentDescription("Настройки").performClick()
        click("Исключённые приложения: 0")
        awaitText("Браузер")
        // Picks the toggle beside the "Браузер" label, not the first toggle on the sheet.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Браузер"))).performClick()
        text("Готово").performClick()
        assertEquals(setOf("org.example.browser"), Store.settings.value.excludedApps)
    }
}
