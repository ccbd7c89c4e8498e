/*
 * Holds seven-day totals: days meeting the goal, activity count and minutes.
 */
package org.meldaren.emassa.ui.screens

data class ActivityMetrics7Days(
    val daysWithGoal: Int,
    val totalActivities: Int,
    val totalMinutes: Int
)
