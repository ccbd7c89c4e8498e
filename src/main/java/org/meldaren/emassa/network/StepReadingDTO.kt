/*
 * One step sample at a timestamp with total and per-minute counts; source may be null.
 */
package org.meldaren.emassa.network

data class StepReadingDTO(
    val timestamp: Long,
    val totalSteps: Int,
    val stepsPerMinute: Int,
    val source: String?
)
