package org.meldaren.emassa.health

import java.time.Instant

/**
 * Steps of one minute bucket, starting at timestamp.
 */
data class StepMinute(
    val timestamp: Instant,
    val steps: Int,
    val source: String
)
