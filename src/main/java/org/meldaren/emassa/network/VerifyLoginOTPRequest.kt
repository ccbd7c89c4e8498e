/*
 * Login OTP check body: email and code are required, while the device details and push_token are
 * optional and default to null.
 */
package org.meldaren.emassa.network

data class VerifyLoginOTPRequest(
    val email: String,
    val code: String,
    val device_type: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val os_version: String? = null,
    val app_version: String? = null,
    val push_token: String? = null
)
