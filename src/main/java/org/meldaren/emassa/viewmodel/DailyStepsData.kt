/*
 * Immutable daily step totals in which every field defaults to zero when omitted.
 */
package org.meldaren.emassa.viewmodel

data class DailyStepsData(
        val steps: Long = 0L,
        val distanceKm: Double = 0.0,
        val calories: Double = 0.0,
        val goal: Int = 0,
        val goalPercentage: Int = 0
)
