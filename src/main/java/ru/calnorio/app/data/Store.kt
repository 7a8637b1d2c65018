/*
 * Keeps settings, the server list, pings and the selected server as JSON strings in one private
 * SharedPreferences file. Each one is mirrored in a StateFlow that is filled from disk once, when
 * the object is first used. Every setter queues the preference write with apply and then replaces
 * the flow value, so flows and disk agree only while all writes go through these methods.
 */
package ru.calnorio.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.calnorio.app.App
import ru.calnorio.app.core.ServerProfile

object Store {
    private const val PREF = "vpn212"
    private const val KEY_SETTINGS = "settings"
    private const val KEY_SERVERS = "servers"
    private const val KEY_PINGS = "pings"
    private const val KEY_SELECTED = "selected_server"
    private const val KEY_SUB_UPDATED = "sub_updated"

    // Встроенная подписка по умолчанию
    const val BUILTIN_SUBSCRIPTION =
        "https://sub.provider.example/sub/YOUR_SUBSCRIPTION_TOKEN"

    /**
     * App.appContext must be set before Store is first touched, because the flow initialisers
     * below call this while the object loads.
     */
    private fun prefs(): SharedPreferences = App.appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<AppSettings> = _settings

    private val _servers = MutableStateFlow(loadServers())
    val servers: StateFlow<List<ServerProfile>> = _servers

    private val _pings = MutableStateFlow(loadPings())
    val pings: StateFlow<Map<String, Long>> = _pings

    // rawLink выбранного сервера — переживает перезапуск приложения
    private val _selectedLink = MutableStateFlow(prefs().getString(KEY_SELECTED, "") ?: "")
    val selectedLink: StateFlow<String> = _selectedLink

    // время последней замены списка серверов (обновления подписки)
    val subscriptionUpdatedAt: Long
        get() = prefs().getLong(KEY_SUB_UPDATED, 0)

    private fun loadSettings(): AppSettings {
        // A missing key means nothing was ever saved, so defaults are used with the built-in
        // subscription as the URL.
        val raw = prefs().getString(KEY_SETTINGS, null)
            ?: return AppSettings(subscriptionUrl = BUILTIN_SUBSCRIPTION)
        // Absent fields fall back one by one to the defaults given here. If parsing throws, the
        // whole result is AppSettings() with the data-class defaults.
        return try {
            val o = JSONObject(raw)
            AppSettings(
                // если в настройках нет URL — подставляем встроенную подписку
                subscriptionUrl = o.optString("subscriptionUrl", BUILTIN_SUBSCRIPTION),
                autoSelect = o.optBoolean("autoSelect", true),
                whitelistAuto = o.optBoolean("whitelistAuto", true),
                whitelistManual = o.optBoolean("whitelistManual", false),
                killSwitch = o.optBoolean("killSwitch", true),
                autostart = o.optBoolean("autostart", false),
                proxyOnly = o.optBoolean("proxyOnly", false),
                refreshViaTunnel = o.optBoolean("refreshViaTunnel", true),
                autoUpdate = o.optBoolean("autoUpdate", true),
                excludedApps = o.optJSONArray("excludedApps")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }.toSet()
                } ?: emptySet(),
            )
        } catch (_: Exception) { AppSettings() }
    }

    /**
     * Publishes the transformed value, then rewrites the whole settings record. Example:
     * updateSettings { it.copy(killSwitch = false) } keeps the other fields and stores all of them
     * again.
     */
    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        val s = transform(_settings.value)
        _settings.value = s
        // These key names must match those in loadSettings; a key renamed on only one side is read
        // back as its default after restart.
        prefs().edit().putString(KEY_SETTINGS, JSONObject()
            .put("subscriptionUrl", s.subscriptionUrl)
            .put("autoSelect", s.autoSelect)
            .put("whitelistAuto", s.whitelistAuto)
            .put("whitelistManual", s.whitelistManual)
            .put("killSwitch", s.killSwitch)
            .put("autostart", s.autostart)
            .put("proxyOnly", s.proxyOnly)
            .put("refreshViaTunnel", s.refreshViaTunnel)
            .put("autoUpdate", s.autoUpdate)
            .put("excludedApps", JSONArray(s.excludedApps.toList()))
            .toString()).apply()
    }

    private fun loadServers(): List<ServerProfile> {
        val raw = prefs().getString(KEY_SERVERS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                try {
                    // Each entry has its own try, so an entry without id, host or port is dropped
                    // and the others survive; missing optional fields default, for example
                    // protocol to vless and network to tcp.
                    val o = arr.getJSONObject(i)
                    ServerProfile(
                        id = o.getString("id"),
                        name = o.optString("name", ""),
                        protocol = o.optString("protocol", "vless"),
                        host = o.getString("host"),
                        port = o.getInt("port"),
                        security = o.optString("security", "none"),
                        sni = o.optString("sni", ""),
                        fingerprint = o.optString("fingerprint", "chrome"),
                        publicKey = o.optString("publicKey", ""),
                        shortId = o.optString("shortId", ""),
                        flow = o.optString("flow", ""),
                        network = o.optString("network", "tcp"),
                        path = o.optString("path", ""),
                        wsHost = o.optString("wsHost", ""),
                        rawLink = o.optString("rawLink", ""),
                    )
                } catch (_: Exception) { null }
            }
        } catch (_: Exception) { emptyList() }
    }

    fun saveServers(list: List<ServerProfile>) {
        val arr = JSONArray()
        list.forEach { s ->
            arr.put(JSONObject()
                .put("id", s.id).put("name", s.name).put("protocol", s.protocol)
                .put("host", s.host).put("port", s.port).put("security", s.security)
                .put("sni", s.sni).put("fingerprint", s.fingerprint)
                .put("publicKey", s.publicKey).put("shortId", s.shortId)
                .put("flow", s.flow).put("network", s.network).put("path", s.path)
                .put("wsHost", s.wsHost).put("rawLink", s.rawLink))
        }
        // The list and its timestamp share one edit, so subscriptionUpdatedAt marks the last call
        // here even when the list is unchanged.
        prefs().edit()
            .putString(KEY_SERVERS, arr.toString())
            .putLong(KEY_SUB_UPDATED, System.currentTimeMillis())
            .apply()
        _servers.value = list
    }

    // выбранный сервер; фолбэк — первый в списке
    fun selectedServer(): ServerProfile? {
        val link = _selectedLink.value
        val list = _servers.value
        // Matching is by rawLink, not id. If a subscription update removed the chosen link, the
        // first server is returned, and an empty list gives null.
        return list.firstOrNull { it.rawLink == link } ?: list.firstOrNull()
    }

    fun select(rawLink: String) {
        // The link is stored as given, without checking it against the list; selectedServer copes
        // with a stale value by falling back.
        _selectedLink.value = rawLink
        prefs().edit().putString(KEY_SELECTED, rawLink).apply()
    }

    private fun loadPings(): Map<String, Long> {
        val raw = prefs().getString(KEY_PINGS, null) ?: return emptyMap()
        return try {
            val o = JSONObject(raw)
            buildMap {
                // One value that cannot be read as a long makes the whole map fall back to empty
                // in the catch below.
                o.keys().forEach { k -> put(k, o.getLong(k)) }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Declares the JSONException that JSONObject.put may throw, for Java callers.
     */
    @Throws(JSONException::class)
    fun savePings(p: Map<String, Long>) {
        val o = JSONObject()
        p.forEach { (id, ping) -> o.put(id, ping) }
        prefs().edit().putString(KEY_PINGS, o.toString()).apply()
        // The map replaces the old one entirely, so ids the caller leaves out vanish from both the
        // flow and disk.
        _pings.value = p
    }
}
