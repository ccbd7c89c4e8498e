/*
 * Pairs an email address with the code entered to confirm sign-up.
 */
package org.meldaren.emassa.network

data class ConfirmSignUpOTPRequest(val email: String, val code: String)
