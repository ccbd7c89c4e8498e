/*
 * Pairs a timestamp with a distance in meters, one reading per instance.
 */
package org.meldaren.emassa.network

data class DistanceReadingDTO(
    val timestamp: Long,
    val meters: Double
)
