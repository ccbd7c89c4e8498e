/*
 * Profile details sent together with the email when requesting a sign-up code.
 */
package org.meldaren.emassa.network

data class SendSignUpOTPRequest(
    val email: String,
    val firstName: String,
    val lastName: String,
    val birthDate: String,
    val phone: String
)
