/*
 * Handles the status broadcast from a PackageInstaller session. It opens the installer's
 * confirmation screen when user action is needed, logs failures and acknowledges success through
 * UpdateWorker.
 */
package ru.calnorio.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import ru.calnorio.app.service.TunnelBus

// Результат PackageInstaller-сессии: если установщику
// нужно подтверждение — стартуем его UI.
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra gives -1, which matches no branch, so that broadcast does
        // nothing.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // The flag is needed because a receiver context has no activity task to start into.
            confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            confirm?.let { context.startActivity(it) }
        } else if (status != -1 && status != PackageInstaller.STATUS_SUCCESS) {
            val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            TunnelBus.log("Установка обновления не удалась: $msg")
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // Сбрасываем отметку об уведомлении
            UpdateWorker.resetNotified()
        }
    }
}
