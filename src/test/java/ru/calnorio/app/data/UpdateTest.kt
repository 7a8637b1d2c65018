/*
 * Follows an app update from start to end against LocalPeer. publish serves an update.json that
 * UpdateManager.check reads. Downloader fetches the APK directly or through XrayCore's SOCKS port.
 * startDownload hands the file to the package installer, and InstallReceiver acts on each status
 * the installer sends. UpdateWorker is run through WorkManager to see whether it downloads at once
 * or posts a notification. setUp serves the APK, clears the worker's record of notified versions
 * and grants the notification permission.
 */
package ru.calnorio.app.data

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import ru.calnorio.app.Host
import ru.calnorio.app.LocalPeer
import ru.calnorio.app.core.ShareLinkParser
import ru.calnorio.app.core.XrayConfigGen
import ru.calnorio.app.core.XrayCore
import ru.calnorio.app.net.Downloader
import ru.calnorio.app.service.TunnelBus

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A repeating pattern of 251 byte values, so any byte out of place makes the array comparison
     * fail. It is small enough to be fetched in one piece, as the end of the downloader test
     * shows.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Served by the path-only route "/app/v13.apk", since LocalPeer falls back from "host/path" to
     * "/path".
     */
    private val apkUrl = "https://sub.downloads.example/app/v13.apk"
    private val nm get() = Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun publish(code: Int, url: String = apkUrl) {
        // The update.json is bound to the host updates.example, and its size matches the APK that
        // is served.
        LocalPeer.routes["updates.example/app/update.json"] = JSONObject().put("versionCode", code)
            .put("versionName", "1.5.0").put("url", url).put("size", apk.size).put("changelog", "Новое").toString().toByteArray()
    }

    /**
     * Host.await keeps idling the main looper while it waits, so work posted there can finish.
     */
    private fun awaitDownloadEnd() = Host.await { !UpdateManager.hasActiveDownload() }

    @Before
    fun setUp() {
        Host.reset()
        LocalPeer.routes["/app/v13.apk"] = apk
        UpdateWorker.resetNotified()
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun checkAcceptsOnlyANewerVersionWithAnHttpsLink() {
        publish(13)
        // Version 13 over https comes back whole. Version 12 is rejected, and so is 14 with an
        // http link.
        assertEquals(UpdateInfo(13, "1.5.0", apkUrl, apk.size.toLong(), "Новое"), runBlocking { UpdateManager.check() })
        publish(12)
        assertNull(runBlocking { UpdateManager.check() })
        publish(14, "http://sub.downloads.example/app/v13.apk")
        assertNull(runBlocking { UpdateManager.check() })
    }

    @Test
    fun downloaderSplitsALargeFileIntoRangesAndTakesASmallOneWhole() {
        // 3 shl 20 is 3,145,728 bytes, which comes back through exactly three range GETs.
        val big = ByteArray(3 shl 20) { (it % 253).toByte() }
        LocalPeer.routes["/big.apk"] = big
        val dest = File(Host.app.cacheDir, "big.apk")
        // false fetches directly, true goes through the SOCKS port given last (1080, the config's
        // inbound).
        assertTrue(runBlocking { Downloader.download("https://sub.downloads.example/big.apk", dest, false, 1080) })
        assertArrayEquals(big, dest.readBytes())
        assertEquals(3, LocalPeer.hits.count { it.startsWith("GET sub.downloads.example/big.apk bytes=") })

        // Through the tunnel's SOCKS port the same split runs over raw requests.
        XrayCore.run(XrayConfigGen.build(ShareLinkParser.parseAll(Host.link("Local")).single()))
        try {
            dest.delete()
            assertTrue(runBlocking { Downloader.download("https://sub.downloads.example/big.apk", dest, true, 1080) })
            assertArrayEquals(big, dest.readBytes())
        } finally {
            XrayCore.stop()
        }

        // A range that comes short would leave a gap in the file, so the download fails.
        LocalPeer.cuts["/big.apk"] = 1000
        // With each range cut to 1000 bytes, download returns false instead of saving a file with
        // gaps.
        assertFalse(runBlocking { Downloader.download("https://sub.downloads.example/big.apk", dest, false, 1080) })

        // hits is cleared so the exact sequence can be compared: one HEAD, then a single GET with
        // no Range.
        LocalPeer.hits.clear()
        assertTrue(runBlocking { Downloader.download(apkUrl, dest, false, 1080) })
        assertArrayEquals(apk, dest.readBytes())
        assertEquals(listOf("HEAD sub.downloads.example/app/v13.apk", "GET sub.downloads.example/app/v13.apk"), LocalPeer.hits)
    }

    @Test
    fun downloadHandsTheApkToTheInstallerAndTheReceiverActsOnTheResult() {
        publish(13)
        val info = runBlocking { UpdateManager.check() }!!
        UpdateManager.startDownload(Host.app, info)
        awaitDownloadEnd()
        val installer = Host.app.packageManager.packageInstaller
        val session = installer.mySessions.single()
        // The log line must name the same session id that the installer holds, which ties the
        // download to that session.
        Host.await { Host.log().any { it.endsWith("Запущена установка обновления (сессия ${session.sessionId})") } }

        // Robolectric's session sends no status, so each result comes as the installer would send it.
        UpdateWorker.prefs().edit().putInt("last_notified_version", 13).commit()
        InstallReceiver().onReceive(Host.app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals(0, UpdateWorker.prefs().getInt("last_notified_version", 0))

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        InstallReceiver().onReceive(Host.app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // Pending user action starts the installer's confirm intent as an activity.
        assertEquals(confirm.action, shadowOf(Host.app).nextStartedActivity.action)
        InstallReceiver().onReceive(Host.app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "нет места"))
        // substringAfter(' ') drops the first field of the log line before the message is
        // compared.
        assertEquals(TunnelBus.logs.value.last().substringAfter(' '), "Установка обновления не удалась: нет места")
    }

    private fun runWorker() {
        val request = OneTimeWorkRequestBuilder<UpdateWorker>().build()
        val wm = WorkManager.getInstance(Host.app)
        wm.enqueue(request)
        // Waits for SUCCEEDED only, so a worker that fails or retries ends with Host.await timing
        // out.
        Host.await { wm.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun workerDownloadsOnAnUnmeteredNetworkWithAutoUpdate() {
        publish(13)
        val cm = Host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A connected, unmetered Wi-Fi network with autoUpdate left on from reset, so the worker
        // downloads at once and posts no notification.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        runWorker()
        awaitDownloadEnd()
        assertTrue(Host.log().any { it.endsWith("Скачивание обновления 1.5.0 напрямую...") })
        assertNull(shadowOf(nm).getNotification(UpdateWorker.NOTIF_AVAILABLE))
    }

    @Test
    fun workerNotifiesOnceAndTheDownloadActionStartsTheDownload() {
        publish(13)
        // With autoUpdate off, the worker posts a notification with a single action instead of
        // downloading.
        Store.updateSettings { it.copy(autoUpdate = false) }
        runWorker()
        val action = shadowOf(nm).getNotification(UpdateWorker.NOTIF_AVAILABLE).actions.single()
        assertEquals("Скачать", action.title)
        action.actionIntent.send()
        // Sending the PendingIntent queues its delivery, and idling the main looper runs it.
        shadowOf(Looper.getMainLooper()).idle()
        awaitDownloadEnd()
        // The log line shows "13" where the worker's own download showed "1.5.0".
        assertTrue(Host.log().any { it.endsWith("Скачивание обновления 13 напрямую...") })

        nm.cancelAll()
        runWorker()
        // The notifications are cleared, yet the same version 13 is not notified a second time.
        assertNull(shadowOf(nm).getNotification(UpdateWorker.NOTIF_AVAILABLE))
    }
}
