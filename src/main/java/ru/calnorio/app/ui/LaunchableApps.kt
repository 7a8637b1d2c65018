/*
 * Turns the package manager's launcher activities into label-to-package pairs; a failed query
 * gives an empty list, and an entry whose package or label can't be read is skipped.
 */
package ru.calnorio.app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

// Installed user-facing apps (have a launcher icon) except this app.
// Deduplicated by package name and sorted by label, case-insensitively.
internal suspend fun loadLaunchableApps(ctx: Context): List<Pair<String, String>> {
    val pm = ctx.packageManager
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val activities = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, 0)
        }
    } catch (_: Exception) {
        emptyList()
    }
    return activities.mapNotNull {
        try {
            val pkg = it.activityInfo.packageName
            if (pkg == ctx.packageName) null else it.loadLabel(pm).toString() to pkg
        } catch (_: Exception) {
            null
        }
    }.distinctBy { it.second }.sortedBy { it.first.lowercase() }
}
