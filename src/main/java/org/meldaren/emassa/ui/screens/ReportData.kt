/*
 * Holds report values: steps, distance, calories and screen time in minutes.
 */
package org.meldaren.emassa.ui.screens

data class ReportData(
    val steps: Long,
    val distance: Double,
    val calories: Double,
    val screenTimeMinutes: Int
)
