/*
 * Runs once at process start: publishes the application context, registers the low-importance
 * tunnel notification channel, then lets UpdateWorker create its own channel and schedule its
 * work.
 */
package ru.calnorio.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import ru.calnorio.app.data.UpdateWorker
import ru.calnorio.app.service.TunnelService

class App : Application(), Configuration.Provider {
    companion object {
        /**
         * Set only in onCreate, so reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
            private set
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                TunnelService.CHANNEL_ID,
                getString(R.string.vpn_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        UpdateWorker.ensureChannel(this)
        UpdateWorker.schedule()
    }

    // On-demand WorkManager initialisation, so WorkManager.getInstance works without a provider.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
