/*
 * Describes one friend request between two user ids; the embedded sender and receiver users are
 * null unless supplied.
 */
package org.meldaren.emassa.network

data class FriendRequestDTO(
    val id: String,
    val sender_id: String,
    val receiver_id: String,
    val status: String,
    val created_at: String?,
    val updated_at: String?,
    val sender: User? = null,
    val receiver: User? = null
)
