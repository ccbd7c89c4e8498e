/*
 * Links a user id to a friend id, optionally carrying the friend's full User record.
 */
package org.meldaren.emassa.network

data class FriendshipDTO(
    val id: String,
    val user_id: String,
    val friend_id: String,
    val created_at: String?,
    val friend: User? = null
)
