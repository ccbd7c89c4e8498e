package org.meldaren.emassa.network

// DTO representing a challenge returned by the API
// These mirror the JSON fields used by the backend.
data class ChallengeDTO(
    val id: String,
    val creator_id: String,
    val opponent_id: String,
    val type: String,
    val target_value: Int,
    val start_date: String?,
    val end_date: String?,
    val status: String,
    val winner_id: String?,
    val created_at: String?,
    val updated_at: String?,
    val creator: User? = null,
    val opponent: User? = null,
    val winner: User? = null
)
