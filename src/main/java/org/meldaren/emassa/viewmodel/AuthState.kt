/*
 * One value per stage of the emailed-code login and sign-up flows; Idle and Loading carry nothing,
 * success states carry text or a response, and Error carries a message.
 */
package org.meldaren.emassa.viewmodel

import org.meldaren.emassa.network.ConfirmSignUpOTPResponse
import org.meldaren.emassa.network.VerifyLoginOTPResponse

sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    data class OTPSent(val message: String) : AuthState()
    data class SignUpInitiated(val message: String) : AuthState()
    data class SignedIn(val data: VerifyLoginOTPResponse) : AuthState()
    data class SignUpConfirmed(val data: ConfirmSignUpOTPResponse) : AuthState()
    data class Error(val message: String) : AuthState()
}
