/*
 * Batch body wrapping per-app screen-time entries for a single sync call.
 */
package org.meldaren.emassa.network

data class ScreenTimeSyncRequest(
    val apps: List<AppScreenTimeDTO>
)
