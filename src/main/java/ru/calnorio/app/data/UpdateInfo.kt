/*
 * Describes an available app update and picks a download link matching the device's CPU ABI.
 */
package ru.calnorio.app.data

import android.os.Build

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val size: Long,
    val changelog: String,
    val abiUrls: Map<String, String> = emptyMap()
) {
    /** Ссылка под ABI устройства, иначе общая url. */
    fun bestUrl(): String {
        if (abiUrls.isEmpty()) return url
        // SUPPORTED_ABIS lists the device's ABIs in preference order, so [arm64-v8a, armeabi-v7a]
        // with only an armeabi-v7a key picks that key's link.
        val abi = Build.SUPPORTED_ABIS.firstOrNull { it in abiUrls }
        return abi?.let { abiUrls[it] } ?: url
    }
}
