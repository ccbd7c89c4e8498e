/*
 * Step upload body: an optional source label plus a list of StepReadingDTO readings.
 */
package org.meldaren.emassa.network

data class SyncStepsRequest(
    val source: String?,
    val readings: List<StepReadingDTO>
)
