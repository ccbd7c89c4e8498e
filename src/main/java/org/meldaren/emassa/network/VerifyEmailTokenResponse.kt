/*
 * Email-token verification reply with a required message and a user_id that defaults to null.
 */
package org.meldaren.emassa.network

data class VerifyEmailTokenResponse(
    val message: String,
    val user_id: String? = null
)
