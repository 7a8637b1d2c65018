/*
 * Runs a daily WorkManager check for a newer build through UpdateManager. When auto-update is on
 * and the network is unmetered, it starts a background download with auto-install; otherwise it
 * posts a notification whose "Download" action broadcasts to UpdateActionReceiver. The version
 * code already handled is kept in private SharedPreferences, so each version is acted on once.
 * schedule must be called to enqueue the job, and resetNotified clears the stored version. The
 * notification helpers share one channel and use separate ids, so the "available" and "ready"
 * notices can be shown together.
 */
package ru.calnorio.app.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import ru.calnorio.app.App
import ru.calnorio.app.ui.MainActivity

/**
 * Фоновая проверка обновлений: раз сутки (при наличии сети). Если доступна новая версия —
 * качаем и ставим в фоне ТОЛЬКО когда включено авто-обновление И сеть не тарифицируемая; иначе
 * показываем уведомление «скачать».
 */
class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // A null result ends the run as success rather than retry, so the next check waits for the
        // next daily period.
        val info = UpdateManager.check() ?: return Result.success()
        val prefs = prefs()
        // уже уведомляли об этой версии — не спамим каждые сутки
        if (prefs.getInt(KEY_NOTIFIED, 0) == info.versionCode) return Result.success()
        // This returns before the version is recorded, so a version skipped here is evaluated
        // again on the next run.
        if (UpdateManager.hasActiveDownload()) return Result.success()

        val autoUpdate = Store.settings.value.autoUpdate
        val ctx = applicationContext
        // For example, with auto-update on over Wi-Fi the download starts silently, while on
        // metered mobile data the user gets a notification instead.
        if (autoUpdate && !isMetered(ctx)) {
            // тихая загрузка в фоне
            UpdateManager.startDownload(ctx, info, background = true)
        } else {
            notifyAvailable(ctx, info)
        }
        // The version is recorded in both branches, so a silently downloaded version is never also
        // announced. If 57 is stored and the next check returns 57 again, the run stops at the
        // early return above.
        prefs.edit().putInt(KEY_NOTIFIED, info.versionCode).apply()
        return Result.success()
    }

    companion object {
        private const val PREF = "vpn212_updater_worker"
        private const val KEY_NOTIFIED = "last_notified_version"
        const val NOTIF_AVAILABLE = 4212
        const val NOTIF_READY = 4213
        const val CHANNEL_UPDATES = "updates"

        fun prefs(): SharedPreferences =
            App.appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        /** Планируем раз на сутки (сеть любая; ограничение по тарифной сети — на момент скачивания). */
        fun schedule() {
            // The constraint only requires some connection; the metered check happens at run time
            // in doWork, because a request constraint could not choose between the two branches.
            val request = PeriodicWorkRequestBuilder<UpdateWorker>(1, TimeUnit.DAYS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With KEEP, repeated calls leave an already enqueued job and its period unchanged
            // instead of restarting it.
            WorkManager.getInstance(App.appContext).enqueueUniquePeriodicWork(
                "vpn212-update-check", ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }

        /** Сбрасываем запоминание уведомлённой версии. */
        fun resetNotified() {
            // After this, the next run treats the latest version as new and downloads or notifies
            // again.
            prefs().edit().remove(KEY_NOTIFIED).apply()
        }

        fun isMetered(context: Context): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered

        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists is allowed, so each notify path calls this
            // before posting.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_UPDATES, "Обновления", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        /**
         * Проверка разрешения на уведомления (Android 13+).
         */
        fun notificationsAllowed(context: Context): Boolean {
            // Below API 33 there is no runtime permission for posting notifications, so posting is
            // always allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        }

        /** PendingIntent на открытие главного Activity при тапе по телу уведомления. */
        private fun contentIntent(context: Context, requestCode: Int): PendingIntent {
            val open = Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            // The request code keeps this intent apart from other PendingIntents: NOTIF_AVAILABLE
            // and NOTIF_READY give two distinct activity intents. FLAG_IMMUTABLE is required when
            // targeting API 31 or higher.
            return PendingIntent.getActivity(
                context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Уведомление «доступна новая версия». Тап по телу — открывает приложение;
         * action «Скачать» — через BroadcastReceiver.
         */
        fun notifyAvailable(context: Context, info: UpdateInfo) {
            if (!notificationsAllowed(context)) return
            ensureChannel(context)
            // The receiver gets the download URL and version code only through these extras.
            val download = Intent(context, UpdateActionReceiver::class.java)
                .setAction(UpdateActionReceiver.ACTION_DOWNLOAD_UPDATE)
                .putExtra("url", info.bestUrl())
                .putExtra("versionCode", info.versionCode)
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending broadcast, so a newer
            // version's URL overrides a stale one.
            val pi = PendingIntent.getBroadcast(
                context, NOTIF_AVAILABLE, download,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The collapsed text shows at most 120 characters of the changelog, and the expanded
            // BigTextStyle shows all of it.
            val notif = NotificationCompat.Builder(context, CHANNEL_UPDATES)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Доступно обновление VPN212 ${info.versionName}")
                .setContentText(info.changelog.take(120))
                .setStyle(NotificationCompat.BigTextStyle().bigText(info.changelog))
                .setContentIntent(contentIntent(context, NOTIF_AVAILABLE))
                .addAction(0, "Скачать", pi)
                .setAutoCancel(true)
                .build()
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIF_AVAILABLE, notif)
        }

        /**
         * Уведомление «обновление скачано, нажмите для установки». Тап по телу — открывает приложение.
         */
        fun notifyReadyToInstall(context: Context, versionName: String) {
            // Without permission this returns silently; the downloaded update is unaffected, and
            // only the prompt is missing.
            if (!notificationsAllowed(context)) return
            ensureChannel(context)
            val notif = NotificationCompat.Builder(context, CHANNEL_UPDATES)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("VPN212 $versionName скачан")
                .setContentText("Нажмите для завершения установки")
                .setContentIntent(contentIntent(context, NOTIF_READY))
                .setAutoCancel(true)
                .build()
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIF_READY, notif)
        }
    }
}
