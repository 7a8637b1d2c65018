/*
 * Drives TrafficMonitor with byte counts from UidTrafficShadow and checks what it publishes on
 * TunnelBus. Session totals are the counts minus those read when the monitor's loop starts, and
 * stop sets both the speed and the totals back to their empty values.
 */
package ru.calnorio.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calnorio.app.Host
import ru.calnorio.app.service.TunnelBus

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UidTrafficShadow::class])
class TrafficMonitorTest {
    @Test
    fun speedPanelGetsRatesAndSessionTotalsUntilStop() {
        UidTrafficShadow.rx = 1_000
        UidTrafficShadow.tx = 100
        // The read count before start, used to tell when the loop has read its baseline.
        val reads = UidTrafficShadow.txReads
        TrafficMonitor.start()
        // The new counts come only after the loop has taken its baseline.
        Host.await(5000) { UidTrafficShadow.txReads > reads }
        UidTrafficShadow.rx = 501_000
        UidTrafficShadow.tx = 50_100
        // 501,000 − 1,000 and 50,100 − 100 give the totals of 500,000 received and 50,000 sent.
        Host.await(5000) { TunnelBus.sessionTraffic.value == TunnelBus.SessionTraffic(500_000, 50_000) }
        // Only lower bounds are checked, since the rate depends on how long the loop's interval
        // took.
        assertTrue(TunnelBus.speed.value.downBps > 100_000 && TunnelBus.speed.value.upBps > 10_000)

        TrafficMonitor.stop()
        assertEquals(TunnelBus.Speed(), TunnelBus.speed.value)
        assertEquals(TunnelBus.SessionTraffic(), TunnelBus.sessionTraffic.value)
    }
}
