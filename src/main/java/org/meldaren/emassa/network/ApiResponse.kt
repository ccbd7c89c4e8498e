/*
 * Plain reply pairing a success flag with a message text.
 */
package org.meldaren.emassa.network

data class ApiResponse(
    val success: Boolean,
    val message: String
)
