/*
 * Distance-sync reply holding a success flag, a message and a list of SyncDistanceDay entries.
 */
package org.meldaren.emassa.network

data class SyncDistanceResponse(
    val success: Boolean,
    val message: String,
    val data: List<SyncDistanceDay>
)
