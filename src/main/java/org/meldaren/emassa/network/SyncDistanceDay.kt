/*
 * Per-date distance summary: total metres and the number of readings behind it.
 */
package org.meldaren.emassa.network

data class SyncDistanceDay(
    val date: String,
    val totalMeters: Double,
    val readingsCount: Int
)
