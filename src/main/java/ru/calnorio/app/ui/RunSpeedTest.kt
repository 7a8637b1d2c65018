/*
 * Runs one speed test and reports its progress and outcome through the given Compose states; a
 * null result marks failure.
 */
package ru.calnorio.app.ui

import androidx.compose.runtime.MutableState

import ru.calnorio.app.net.Diagnostics

internal suspend fun runSpeedTest(
    isRunning: Boolean,
    speedRunning: MutableState<Boolean>,
    speedMbps: MutableState<Double?>,
    speedFailed: MutableState<Boolean>,
) {
    speedRunning.value = true
    val result = Diagnostics.speedTest(isRunning)
    speedMbps.value = result
    speedFailed.value = result == null
    speedRunning.value = false
}
