/*
 * Reply to the sign-up code request: a single server message.
 */
package org.meldaren.emassa.network

data class SendSignUpOTPResponse(val message: String)
