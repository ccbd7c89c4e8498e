package org.meldaren.emassa.health

import java.time.Instant

/**
 * One day's steps from Health Connect; date is the local midnight that starts the day.
 */
data class DailySteps(
    val date: Instant,
    val steps: Int,
    val stepsPerMinute: Double,
    val source: String?
)
