/*
 * Wraps each authentication call to AuthApi in a Result through runCatching, so network or parsing
 * exceptions come back as failures instead of being thrown. Sign-up and login each take two steps:
 * the first asks for a code by e-mail, and the second confirms it. A successful login hands its
 * token to AuthInterceptor, which isLoggedIn and logout later read and clear. Any returned user
 * profile is copied into the shared preferences file so other code can read it.
 */
package org.meldaren.emassa.repository

import android.content.Context
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.AuthApi
import org.meldaren.emassa.network.AuthInterceptor
import org.meldaren.emassa.network.ConfirmSignUpOTPRequest
import org.meldaren.emassa.network.ConfirmSignUpOTPResponse
import org.meldaren.emassa.network.SendLoginOTPRequest
import org.meldaren.emassa.network.SendSignUpOTPRequest
import org.meldaren.emassa.network.User
import org.meldaren.emassa.network.VerifyEmailTokenRequest
import org.meldaren.emassa.network.VerifyLoginOTPRequest
import org.meldaren.emassa.network.VerifyLoginOTPResponse
import org.meldaren.emassa.utils.toApiBirthDate
import org.meldaren.emassa.utils.toUiBirthDate

/**
 * Repository for authentication operations (OTP sign-up, OTP login, profile).
 */
class AuthRepository(private val context: Context) {

    /**
     * The client is only built on first use, so constructing the repository does no network setup;
     * the stored context is kept for the repository's lifetime.
     */
    private val api: AuthApi by lazy {
        ApiClient.create(context).create(AuthApi::class.java)
    }

    /** Stap 1 registratie: stuur OTP naar e-mail */
    suspend fun sendSignUpOTP(
        email: String,
        firstName: String,
        lastName: String,
        birthDate: String,
        phone: String
    ): Result<String> = runCatching {
        // If toApiBirthDate returns null for the given text, the raw input is sent unchanged
        // rather than failing.
        val response = api.sendSignUpOTP(
            SendSignUpOTPRequest(
                email = email,
                firstName = firstName,
                lastName = lastName,
                birthDate = toApiBirthDate(birthDate) ?: birthDate,
                phone = phone
            )
        )
        response.message
    }

    /** Stap 2 registratie: bevestig OTP */
    suspend fun confirmSignUpOTP(email: String, code: String): Result<ConfirmSignUpOTPResponse> = runCatching {
        // The profile is only saved when the response includes a user; otherwise preferences are
        // left as they were.
        val response = api.confirmSignUpOTP(ConfirmSignUpOTPRequest(email = email, code = code))
        // Sla profiel op als user aanwezig is
        response.user?.let { user -> saveProfileToPrefs(user) }
        response
    }

    /** Stap 1 login: stuur OTP naar e-mail */
    suspend fun sendLoginOTP(email: String): Result<String> = runCatching {
        val response = api.sendLoginOTP(SendLoginOTPRequest(email = email))
        response.message
    }

    /** Stap 2 login: verifieer OTP en ontvang token */
    suspend fun verifyLoginOTP(
        email: String,
        code: String,
        deviceType: String? = null,
        manufacturer: String? = null,
        model: String? = null,
        osVersion: String? = null,
        appVersion: String? = null,
        pushToken: String? = null
    ): Result<VerifyLoginOTPResponse> = runCatching {
        // The device fields default to null and are passed through as given, so callers may omit
        // any of them.
        val response = api.verifyLoginOTP(
            VerifyLoginOTPRequest(
                email = email,
                code = code,
                device_type = deviceType,
                manufacturer = manufacturer,
                model = model,
                os_version = osVersion,
                app_version = appVersion,
                push_token = pushToken
            )
        )
        // Sla token op via AuthInterceptor
        response.token?.let { token -> AuthInterceptor.saveToken(context, token) }
        // Sla profiel op als user aanwezig is
        response.user?.let { user -> saveProfileToPrefs(user) }
        // When the response carries no token, nothing is stored, so isLoggedIn keeps its previous
        // answer even though this call succeeds.
        response
    }

    /** Haal profiel op van ingelogde gebruiker */
    suspend fun getProfile(): Result<User> = runCatching {
        val user = api.getProfile()
        // The profile is saved on every successful fetch, and an exception while saving also turns
        // the result into a failure.
        saveProfileToPrefs(user)
        user
    }

    /** Verifieer e-mail token */
    suspend fun verifyEmailToken(token: String): Result<String> = runCatching {
        val response = api.verifyEmailToken(VerifyEmailTokenRequest(token = token))
        response.message
    }

    /** Sla profielgegevens op in SharedPreferences */
    private fun saveProfileToPrefs(user: User) {
        val prefs = context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            // Only non-null fields are written, so a missing field keeps whatever value was stored
            // earlier.
            user.email?.let { putString("user_email", it) }
            user.customer_info?.let { info ->
                info.name?.let { putString("user_name", it) }
                info.birth_date?.let { putString("user_birth_date", toUiBirthDate(it)) }
                // Numeric fields are stored as strings through toString.
                info.weight?.let { putString("user_weight", it.toString()) }
                info.height?.let { putString("user_height", it.toString()) }
                info.phone?.let { putString("user_phone", it) }
                info.gender?.let { putString("user_gender", it) }
            }
        }.apply()
    }

    /** Uitloggen: verwijder token */
    fun logout() {
        // Only the token is removed; the cached profile values remain in preferences after logout.
        AuthInterceptor.clearToken(context)
    }

    /** Controleer of gebruiker ingelogd is */
    fun isLoggedIn(): Boolean = AuthInterceptor.getToken(context) != null
}
