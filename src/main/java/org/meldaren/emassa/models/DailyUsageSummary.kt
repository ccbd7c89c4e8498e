package org.meldaren.emassa.models

/**
 * totalScreenTime is in milliseconds; date holds the period label ("Hoje", "Últimos 7 dias").
 */
data class DailyUsageSummary(
    val totalScreenTime: Long,
    val appUsages: List<AppUsageInfo>,
    val date: String
)
