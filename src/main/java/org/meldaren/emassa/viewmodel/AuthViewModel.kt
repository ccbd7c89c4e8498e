/*
 * Turns each login, sign-up and email-token request into AuthState values that the UI reads from
 * state. Every call sets Loading at once, then runs the repository call in viewModelScope and
 * replaces Loading with a success state or Error. Calls are not serialized, so with overlapping
 * requests the last one to finish sets the final state.
 */
package org.meldaren.emassa.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.meldaren.emassa.repository.AuthRepository

class AuthViewModel(context: Context) : ViewModel() {

    private val repo = AuthRepository(context)
    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)
    /**
     * Read-only view of _state that new collectors receive with its current value.
     */
    val state: StateFlow<AuthState> = _state

    fun sendLoginOTP(email: String) {
        _state.value = AuthState.Loading
        viewModelScope.launch {
            // On failure, a Throwable with a null message falls back to the fixed Portuguese text.
            repo.sendLoginOTP(email)
                .onSuccess { _state.value = AuthState.OTPSent(it) }
                .onFailure { _state.value = AuthState.Error(it.message ?: "Erro ao enviar código") }
        }
    }

    fun verifyLoginOTP(email: String, code: String) {
        _state.value = AuthState.Loading
        viewModelScope.launch {
            repo.verifyLoginOTP(email, code)
                .onSuccess { _state.value = AuthState.SignedIn(it) }
                .onFailure { _state.value = AuthState.Error(it.message ?: "Código inválido") }
        }
    }

    fun sendSignUpOTP(email: String, firstName: String, lastName: String, birthDate: String, phone: String) {
        _state.value = AuthState.Loading
        viewModelScope.launch {
            repo.sendSignUpOTP(email, firstName, lastName, birthDate, phone)
                .onSuccess { _state.value = AuthState.SignUpInitiated(it) }
                .onFailure { _state.value = AuthState.Error(it.message ?: "Erro ao enviar código") }
        }
    }

    fun confirmSignUpOTP(email: String, code: String) {
        _state.value = AuthState.Loading
        viewModelScope.launch {
            repo.confirmSignUpOTP(email, code)
                .onSuccess { _state.value = AuthState.SignUpConfirmed(it) }
                .onFailure { _state.value = AuthState.Error(it.message ?: "Código inválido") }
        }
    }

    fun verifyEmailToken(token: String) {
        _state.value = AuthState.Loading
        viewModelScope.launch {
            // Success goes back to Idle, the same value as before any request, so only Error tells
            // the outcome apart.
            repo.verifyEmailToken(token)
                .onSuccess { _state.value = AuthState.Idle }
                .onFailure { _state.value = AuthState.Error(it.message ?: "Token inválido ou expirado") }
        }
    }
}
