package org.meldaren.emassa.network

/**
 * Only the email is sent; the server mails the code to it.
 */
data class SendLoginOTPRequest(val email: String)
