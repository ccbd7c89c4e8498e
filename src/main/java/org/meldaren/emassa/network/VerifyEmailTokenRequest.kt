/*
 * Request body that carries one email verification token.
 */
package org.meldaren.emassa.network

data class VerifyEmailTokenRequest(val token: String)
