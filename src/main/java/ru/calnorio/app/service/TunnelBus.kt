/*
 * Holds process-wide tunnel status as StateFlows, each a private mutable flow written through a
 * setter and exposed as a read-only view for observers. Setters replace whole values, so
 * collectors get a complete Speed, SessionTraffic or list at once. Only the URL test list and the
 * log are built from their previous value.
 */
package ru.calnorio.app.service

import java.util.Date

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import ru.calnorio.app.net.Probes

/**
 * Глобальная шина состояния туннеля.
 */
object TunnelBus {

    private val _state = MutableStateFlow<VpnState>(VpnState.Idle)
    val state: StateFlow<VpnState> = _state

    private val _netMode = MutableStateFlow(Probes.NetMode.UNKNOWN)
    val netMode: StateFlow<Probes.NetMode> = _netMode

    private val _exitIp = MutableStateFlow("")
    val exitIp: StateFlow<String> = _exitIp

    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs

    /** Скорость текущей сессии, байт/с. */
    data class Speed(val downBps: Long = 0, val upBps: Long = 0)
    private val _speed = MutableStateFlow(Speed())
    val speed: StateFlow<Speed> = _speed

    /** Трафик текущей сессии, байты. */
    data class SessionTraffic(val downBytes: Long = 0, val upBytes: Long = 0)
    private val _sessionTraffic = MutableStateFlow(SessionTraffic())
    val sessionTraffic: StateFlow<SessionTraffic> = _sessionTraffic

    // Момент подключения (мс).
    private val _connectedAt = MutableStateFlow<Long?>(null)
    val connectedAt: StateFlow<Long?> = _connectedAt

    // ── Тест URL ──────────────────────────────────────────────────────────────
    data class UrlTestItem(val key: String, val label: String, val ms: Long? = null)
    private val _urlTests = MutableStateFlow<List<UrlTestItem>>(emptyList())
    val urlTests: StateFlow<List<UrlTestItem>> = _urlTests
    private val _urlTestRunning = MutableStateFlow(false)
    val urlTestRunning: StateFlow<Boolean> = _urlTestRunning

    val stateValue: VpnState get() = _state.value

    fun setState(s: VpnState) { _state.value = s }
    fun setNetMode(m: Probes.NetMode) { _netMode.value = m }
    fun setExitIp(ip: String) { _exitIp.value = ip }
    fun setSpeed(sp: Speed) { _speed.value = sp }
    fun setSessionTraffic(t: SessionTraffic) { _sessionTraffic.value = t }
    fun setConnectedAt(t: Long?) { _connectedAt.value = t }

    fun setUrlTests(items: List<UrlTestItem>) { _urlTests.value = items }
    /**
     * Merges results into the current list by key: items with no result keep their old ms, and
     * keys not already in the list are ignored, so setUrlTests must seed the items first. Example:
     * a(ms=null), b(ms=40) with results {a=120, c=5} become a=120, b=40.
     */
    fun updateUrlTest(results: Map<String, Long?>) {
        _urlTests.value = _urlTests.value.map { it.copy(ms = results[it.key] ?: it.ms) }
    }
    fun setUrlTestRunning(r: Boolean) { _urlTestRunning.value = r }

    fun log(msg: String) {
        // %tT formats the current time as hours:minutes:seconds on a 24-hour clock.
        val ts = String.format("%tT", Date())
        val line = "$ts $msg"
        // Keeps only the newest 200 lines, dropping the oldest once the list grows past that;
        // update retries when another thread logged in between, so no line is lost.
        _logs.update { cur -> (cur + line).takeLast(200) }
    }
}
