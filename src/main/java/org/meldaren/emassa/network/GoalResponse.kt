/*
 * A stored goal returned by the goals endpoints, tied to user_id, with creation and update stamps.
 */
package org.meldaren.emassa.network

data class GoalResponse(
    val id: String,
    val user_id: String,
    val type: String,
    val value: Int,
    val created_at: String,
    val updated_at: String
)
