/*
 * On boot-completed, and only when the stored autostart setting is on, logs the event and starts
 * TunnelService with the connect action.
 */
package ru.calnorio.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.calnorio.app.data.Store

/** Автозапуск после загрузки, если включено в настройках. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && Store.settings.value.autostart) {
            TunnelBus.log("Автозапуск после загрузки")
            try {
                // Exceptions from starting are dropped, so onReceive always returns normally.
                TunnelService.start(context, TunnelService.ACTION_CONNECT)
            } catch (_: Exception) {}
        }
    }
}
