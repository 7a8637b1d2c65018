/*
 * Handles the "Скачать" action of UpdateWorker's "available" notification: the broadcast carries
 * the APK url and the version code, and the download starts in the background as the worker's own
 * path starts it.
 */
package ru.calnorio.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UpdateActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_DOWNLOAD_UPDATE) return
        val url = intent.getStringExtra("url") ?: return
        val code = intent.getIntExtra("versionCode", 0)
        UpdateManager.startDownload(
            context.applicationContext,
            UpdateInfo(code, code.toString(), url, 0L, ""),
            background = true,
        )
    }

    companion object {
        const val ACTION_DOWNLOAD_UPDATE = "ru.calnorio.app.action.DOWNLOAD_UPDATE"
    }
}
