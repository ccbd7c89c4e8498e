/*
 * Carries a required message; user_id and user default to null when not passed to the constructor.
 */
package org.meldaren.emassa.network

data class ConfirmSignUpOTPResponse(
    val message: String,
    val user_id: String? = null,
    val user: User? = null
)
