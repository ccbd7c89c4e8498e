/*
 * Holds one month's totals: goal days out of month days, activities, minutes.
 */
package org.meldaren.emassa.ui.screens

data class ActivityMetricMonth(
    val monthYear: String,
    val daysWithGoal: Int,
    val daysInMonth: Int,
    val totalActivities: Int,
    val totalMinutes: Int
)
