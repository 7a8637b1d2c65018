/*
 * Checks a remote JSON manifest for a newer build, downloads the chosen APK into app-specific
 * external storage and passes it to the system package installer. check() fetches the manifest
 * through the local SOCKS port while the tunnel is connected and directly otherwise. Its
 * UpdateInfo goes to startDownload, which runs doDownload and then installApk on a process-wide IO
 * scope. Two pieces of shared state block parallel downloads: the progress flow, set only while
 * bytes are arriving, and a version marker in preferences that lasts from startDownload until its
 * job ends. The install outcome comes later as an ACTION_INSTALL_RESULT broadcast, not as a return
 * value.
 */
package ru.calnorio.app.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.calnorio.app.App
import ru.calnorio.app.BuildConfig
import ru.calnorio.app.net.Downloader
import ru.calnorio.app.net.Probes
import ru.calnorio.app.service.TunnelBus
import ru.calnorio.app.service.VpnState

/**
 * Обновление приложения: проверка update.json (check), загрузка APK (doDownload)
 * и установка через PackageInstaller (installApk).
 */
object UpdateManager {
    const val UPDATE_JSON_URL = "https://updates.example/app/update.json"
    private const val PREF = "vpn212_updater"
    private const val KEY_ACTIVE_VERSION = "active_download_version"

    /**
     * Holds versionCode paired with percent; the percent is -1 when the total size is unknown, and
     * null means no download is transferring.
     */
    private val _downloadProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val downloadProgress: StateFlow<Pair<Int, Int>?> = _downloadProgress
    /**
     * With SupervisorJob, one failed download job does not cancel the scope, so later
     * startDownload calls can still launch.
     */
    private val updaterScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun prefs() = App.appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    // Downloads run only in this process, so a marker found when it starts was left by one that died.
    init { prefs().edit().remove(KEY_ACTIVE_VERSION).apply() }

    /** GET по прямому соединению; при ответе вне 2xx возвращает null. */
    private fun fetchText(url: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 9000; readTimeout = 9000
            setRequestProperty("User-Agent", "VPN212/${BuildConfig.VERSION_NAME}")
        }
        return try {
            // Reading responseCode sends the request; a non-2xx status returns null without
            // reading the body, and any exception still passes through finally and reaches the
            // caller.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    /** Есть ли более новая версия (возвращает UpdateInfo или null). */
    suspend fun check(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            // При активном туннеле update.json запрашивается через локальный SOCKS-порт.
            val body = if (TunnelBus.stateValue is VpnState.Connected) {
                Probes.fetchTextViaSocks(UPDATE_JSON_URL, 1080, 9000)
            } else fetchText(UPDATE_JSON_URL)
            // A null body ends the check with null, so a failed fetch looks the same to the caller
            // as no update.
            body ?: return@withContext null
            val j = JSONObject(body)
            val code = j.optInt("versionCode", 0)
            val url = j.optString("url", "")
            // Example: installed VERSION_CODE 40 with manifest versionCode 41 and an https url
            // gives an UpdateInfo; a missing versionCode reads as 0 and is never newer, and a
            // non-https url is rejected.
            if (code <= BuildConfig.VERSION_CODE || !url.startsWith("https://")) null
            else {
                val abiUrls = mutableMapOf<String, String>()
                val abi = j.optJSONObject("abi")
                abi?.keys()?.forEach { k -> val v = abi.optString(k, ""); if (v.startsWith("https://")) abiUrls[k] = v }
                // versionName falls back to the code as text, size to 0 and changelog to an empty
                // string.
                UpdateInfo(
                    code,
                    j.optString("versionName", code.toString()),
                    url,
                    j.optLong("size", 0L),
                    j.optString("changelog", ""),
                    abiUrls,
                )
            }
        } catch (e: Exception) {
            // Malformed JSON and network errors alike are logged and turned into null.
            Log.e("VPN212-UPD", "check failed", e)
            TunnelBus.log("Проверка обновления: ${e.message}"); null
        }
    }

    /** Идёт ли загрузка: есть прогресс или сохранённый маркер активной версии. */
    fun hasActiveDownload(): Boolean =
        _downloadProgress.value != null || prefs().contains(KEY_ACTIVE_VERSION)

    /** Запускает загрузку и установку в собственном скоупе; маркер версии хранится
     *  в настройках до окончания загрузки.
     */
    fun startDownload(context: Context, info: UpdateInfo, background: Boolean = false) {
        // Because the marker is written before launch, a second call made right away is refused
        // even before doDownload sets progress.
        if (hasActiveDownload()) { TunnelBus.log("Скачивание обновления уже идёт"); return }
        prefs().edit().putInt(KEY_ACTIVE_VERSION, info.versionCode).apply()
        updaterScope.launch {
            // runCatching turns a thrown error into false, so removing the marker below still
            // runs.
            val ok = runCatching { doDownload(context, info, background) }.getOrDefault(false)
            prefs().edit().remove(KEY_ACTIVE_VERSION).apply()
            if (!ok) {
                _downloadProgress.value = null
                TunnelBus.log("Скачивание обновления не удалось — проверьте интернет и попробуйте снова")
                // In background mode a failed download is reported as an available update instead.
                if (background) UpdateWorker.notifyAvailable(context, info)
            }
        }
    }

    /** Скачивает выбранный APK, вызывает установку, возвращает признак успеха. */
    private suspend fun doDownload(context: Context, info: UpdateInfo, background: Boolean): Boolean {
        val updDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // The versionCode in the name means a retry of the same version reuses this file, while
        // APKs of other versions are deleted below.
        val apk = File(updDir, "vpn212-update-${info.versionCode}.apk")
        updDir?.listFiles { f ->
            f.name.startsWith("vpn212-update-") && f.name != apk.name
        }?.forEach { it.delete() }  // удаляем оставшиеся APK других версий
        val via = TunnelBus.stateValue is VpnState.Connected
        TunnelBus.log("Скачивание обновления ${info.versionName} ${if (via) "через VPN..." else "напрямую..."}")
        var lastPct = -1
        _downloadProgress.value = info.versionCode to 0
        // The progress example is traced here: done 3 of total 7 gives 300 / 7 = 42, and total 0
        // gives -1. The flow is updated only when the percent changes.
        val dl = Downloader.download(info.bestUrl(), apk, via, 1080) { done, total ->
            val pct = if (total > 0) (done * 100 / total).toInt() else -1
            if (pct != lastPct) { lastPct = pct; _downloadProgress.value = info.versionCode to pct }
        }
        // Progress is cleared before installing, so from here on hasActiveDownload depends only on
        // the preferences marker.
        _downloadProgress.value = null
        // The partial file is removed so that the next attempt starts empty.
        if (!dl) { apk.delete(); return false }
        TunnelBus.log("Обновление скачано — запуск установки")
        // True here only means the session was committed; the real install result arrives later
        // through InstallReceiver.
        if (!installApk(context, apk)) return false
        if (background) UpdateWorker.notifyReadyToInstall(context, info.versionName)
        return true
    }

    /**
     * Передаёт APK в сессию PackageInstaller; результат приходит в InstallReceiver.
     * Возвращает false, если установку запустить не удалось.
     */
    fun installApk(context: Context, apk: File): Boolean {
        return try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(context.packageName) }
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            try {
                // The whole APK is written as one entry whose length is declared up front, and
                // fsync runs before the stream closes so that the data is on disk before commit.
                session.openWrite("update.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                // From Android 12, a PendingIntent must state its mutability; it is mutable so the
                // installer can add status extras to the result intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // The fixed request code with FLAG_UPDATE_CURRENT makes repeated installs reuse
                // and refresh the same PendingIntent.
                val broadcast = PendingIntent.getBroadcast(
                    context, 2123,
                    Intent(context, InstallReceiver::class.java).setAction(ACTION_INSTALL_RESULT), flags)
                session.commit(broadcast.intentSender)
            } catch (e: Exception) {
                // Abandoning discards the staged session before the error is rethrown to the outer
                // catch, which returns false; close runs in both cases.
                session.abandon(); throw e
            } finally {
                session.close()
            }
            TunnelBus.log("Запущена установка обновления (сессия $sessionId)")
            true
        } catch (e: Exception) {
            TunnelBus.log("Не удалось запустить установку: ${e.message}")
            false
        }
    }

    const val ACTION_INSTALL_RESULT = "ru.calnorio.app.INSTALL_RESULT"
}
