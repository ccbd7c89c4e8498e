/*
 * Request body holding one screen-time duration for a date; type defaults to "daily".
 */
package org.meldaren.emassa.network

data class ScreenTimeRequest(
    val date: String,
    val duration: Int,
    val type: String = "daily"
)
