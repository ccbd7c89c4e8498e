/*
 * Step-sync reply holding a success flag, a message and a list of SyncStepDay entries.
 */
package org.meldaren.emassa.network

data class SyncStepsResponse(
    val success: Boolean,
    val message: String,
    val data: List<SyncStepDay>
)
