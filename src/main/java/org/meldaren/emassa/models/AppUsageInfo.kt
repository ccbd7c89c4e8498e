package org.meldaren.emassa.models

import android.graphics.drawable.Drawable

/**
 * totalTimeInForeground is in milliseconds. Both formatting and percentage depend on that unit.
 */
data class AppUsageInfo(
    val packageName: String,
    val appName: String,
    val appIcon: Drawable?,
    val totalTimeInForeground: Long, // em milissegundos
    val lastTimeUsed: Long // timestamp
) {
    // Converte milissegundos para formato legível
    fun getTotalTimeFormatted(): String {
        // Integer division truncates: 5,400,000 ms gives 1 h and 30 min, and leftover seconds are
        // dropped.
        val hours = totalTimeInForeground / (1000 * 60 * 60)
        val minutes = (totalTimeInForeground % (1000 * 60 * 60)) / (1000 * 60)

        return when {
            hours > 0 -> "${hours}h ${minutes}min"
            minutes > 0 -> "${minutes}min"
            else -> "< 1min"
        }
    }

    // Calcula a porcentagem em relação ao total de uso
    fun getPercentage(totalUsage: Long): Float {
        // A zero total returns 0 instead of dividing by zero, which for floats would yield NaN or
        // Infinity.
        return if (totalUsage == 0L) 0f else {
            (totalTimeInForeground.toFloat() / totalUsage.toFloat()) * 100f
        }
    }
}
