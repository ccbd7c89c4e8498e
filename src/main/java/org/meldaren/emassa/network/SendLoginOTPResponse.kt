/*
 * Reply to the login code request: a single server message.
 */
package org.meldaren.emassa.network

data class SendLoginOTPResponse(val message: String)
