/*
 * Holds one user's current value toward a challenge, with nullable timestamps and an optional
 * embedded user that defaults to null.
 */
package org.meldaren.emassa.network

data class ChallengeProgressDTO(
    val id: String,
    val challenge_id: String,
    val user_id: String,
    val current_value: Int,
    val last_updated_at: String?,
    val created_at: String?,
    val updated_at: String?,
    val user: User? = null
)
