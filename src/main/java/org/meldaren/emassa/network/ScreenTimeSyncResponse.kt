/*
 * Result of a screen-time sync: success flag, message and synced entry count.
 */
package org.meldaren.emassa.network

data class ScreenTimeSyncResponse(
    val success: Boolean,
    val message: String,
    val syncedCount: Int
)
