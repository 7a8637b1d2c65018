/*
 * Samples this app's UID byte counters once a second in a background coroutine. It publishes the
 * current rate and the totals since start into TunnelBus. start cancels any earlier sampling loop
 * before launching a new one. stop cancels the loop and, by default, zeroes both published values.
 */
package ru.calnorio.app.net

import android.net.TrafficStats
import android.os.Process
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.calnorio.app.service.TunnelBus

object TrafficMonitor {

    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun start() {
        // The earlier loop is cancelled without clearing, so the old values stay visible until the
        // new loop's first tick.
        stop(reset = false)
        job = scope.launch {
            val uid = Process.myUid()
            // These baselines make sessionTraffic count only the bytes used after this start call.
            val baseRx = TrafficStats.getUidRxBytes(uid)
            val baseTx = TrafficStats.getUidTxBytes(uid)
            var lastRx = baseRx
            var lastTx = baseTx
            var lastTime = System.currentTimeMillis()

            while (isActive) {
                delay(1000)
                val rx = TrafficStats.getUidRxBytes(uid)
                val tx = TrafficStats.getUidTxBytes(uid)
                val now = System.currentTimeMillis()

                // If either counter went down, speed is set to zero and the session totals are
                // left unchanged. Example: rx rising by 500000 over 1000 ms gives rxBps 500000.
                if (rx >= lastRx && tx >= lastTx) {
                    // The value is clamped to at least 1 ms, so the division cannot be by zero
                    // when the clock has not advanced.
                    val dtMs = (now - lastTime).coerceAtLeast(1)
                    TunnelBus.setSpeed(TunnelBus.Speed(
                        downBps = (rx - lastRx) * 1000 / dtMs,
                        upBps = (tx - lastTx) * 1000 / dtMs
                    ))
                    if (rx >= baseRx && tx >= baseTx) {
                        TunnelBus.setSessionTraffic(TunnelBus.SessionTraffic(
                            downBytes = rx - baseRx,
                            upBytes = tx - baseTx
                        ))
                    }
                } else {
                    TunnelBus.setSpeed(TunnelBus.Speed())
                }
                // The last values are updated even after a drop, so the next rate is measured from
                // the new counter values.
                lastRx = rx
                lastTx = tx
                lastTime = now
            }
        }
    }

    fun stop(reset: Boolean = true) {
        job?.cancel()
        job = null
        if (reset) {
            TunnelBus.setSpeed(TunnelBus.Speed())
            TunnelBus.setSessionTraffic(TunnelBus.SessionTraffic())
        }
    }
}
