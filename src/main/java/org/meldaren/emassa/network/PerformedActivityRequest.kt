/*
 * Request body for logging a performed activity: the activity id, a duration and a date string.
 */
package org.meldaren.emassa.network

data class PerformedActivityRequest(
    val activity_id: Int,
    val duration: Int,
    val date: String
)
