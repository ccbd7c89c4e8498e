/*
 * Batch of distance readings sent under one shared, nullable source label.
 */
package org.meldaren.emassa.network

data class SyncDistanceRequest(
    val source: String?,
    val readings: List<DistanceReadingDTO>
)
