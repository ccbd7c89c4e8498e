/*
 * Screen-time record as returned for a user: id, owner, date, duration and type.
 */
package org.meldaren.emassa.network

data class ScreenTimeResponse(
    val id: String,
    val user_id: String,
    val date: String,
    val duration: Int,
    val type: String
)
