/*
 * Reply to an OTP login check, in which both token and user are nullable.
 */
package org.meldaren.emassa.network

data class VerifyLoginOTPResponse(
    val token: String?,
    val user: User?
)
