/*
 * Pairs a category with its installed apps and a usage total in milliseconds, which
 * getTotalUsageFormatted shows as whole hours and minutes, e.g. 5,400,000 ms becomes "1h 30min".
 */
package org.meldaren.emassa.models

data class AppsByCategory(
    val category: AppCategory,
    val apps: List<InstalledApp>,
    val totalUsageTime: Long = 0
) {
    fun getTotalUsageFormatted(): String {
        val hours = totalUsageTime / (1000 * 60 * 60)
        val minutes = (totalUsageTime % (1000 * 60 * 60)) / (1000 * 60)

        return when {
            hours > 0 -> "${hours}h ${minutes}min"
            minutes > 0 -> "${minutes}min"
            else -> "< 1min"
        }
    }
}
