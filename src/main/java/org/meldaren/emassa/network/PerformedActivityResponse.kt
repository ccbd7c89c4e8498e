/*
 * Holds one performed activity record, optionally embedding its activity's details.
 */
package org.meldaren.emassa.network

data class PerformedActivityResponse(
    val id: String,
    val user_id: String,
    val activity_id: Int,
    val duration: Int,
    val date: String,
    val activity: ActivityResponse?
)
