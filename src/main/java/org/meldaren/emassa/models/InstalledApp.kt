/*
 * One installed app: package, label, optional icon, category, system flag, install and update
 * times.
 */
package org.meldaren.emassa.models

import android.graphics.drawable.Drawable

data class InstalledApp(
    val packageName: String,
    val appName: String,
    val appIcon: Drawable?,
    val category: AppCategory,
    val isSystemApp: Boolean,
    val installTime: Long,
    val lastUpdateTime: Long
)
