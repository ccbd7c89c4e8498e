/*
 * Wraps the social calls (user search, friend requests, friendships, pokes and challenges) on the
 * SocialApi object built from ApiClient. Each method makes one suspend call and wraps it in
 * runCatching, so exceptions come back as Result.failure instead of being thrown to the caller.
 * Request bodies are small maps with snake_case keys, built inline per call.
 */
package org.meldaren.emassa.repository

import android.content.Context
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.ChallengeDTO
import org.meldaren.emassa.network.ChallengeProgressDTO
import org.meldaren.emassa.network.FriendRequestDTO
import org.meldaren.emassa.network.FriendshipDTO
import org.meldaren.emassa.network.PokeDTO
import org.meldaren.emassa.network.SocialApi
import org.meldaren.emassa.network.User

class SocialRepository(context: Context) {
    /**
     * The API object is built once when the repository is constructed and is shared by every
     * method of this instance.
     */
    private val api = ApiClient.create(context).create(SocialApi::class.java)
    
    // Search
    suspend fun search(q: String): Result<List<User>> = runCatching {
        api.searchUsers(q)
    }
    
    // Friendship
    suspend fun sendFriendRequest(receiverId: String): Result<Unit> = runCatching {
        api.sendFriendRequest(mapOf("receiver_id" to receiverId))
    }
    
    /**
     * With no argument, the status "pending" is sent.
     */
    suspend fun getFriendRequests(status: String = "pending"): Result<List<FriendRequestDTO>> = runCatching {
        api.getFriendRequests(status)
    }
    
    suspend fun respondFriendRequest(id: String, action: String): Result<Unit> = runCatching {
        api.respondFriendRequest(id, mapOf("action" to action))
    }
    
    suspend fun getFriends(): Result<List<FriendshipDTO>> = runCatching {
        api.getFriends()
    }
    
    suspend fun removeFriend(friendId: String): Result<Unit> = runCatching {
        api.removeFriend(friendId)
    }
    
    // Pokes
    suspend fun sendPoke(receiverId: String, message: String?): Result<PokeDTO> = runCatching {
        // The message key is left out when the message is null, empty or whitespace-only, so a
        // message of "  " sends only receiver_id.
        val body = buildMap {
            put("receiver_id", receiverId)
            if (!message.isNullOrBlank()) put("message", message)
        }
        api.sendPoke(body)
    }
    
    suspend fun getPokes(unreadOnly: Boolean = false): Result<List<PokeDTO>> = runCatching {
        // False is mapped to null, so a filter value is passed only when unread pokes are
        // requested.
        api.getPokes(if (unreadOnly) true else null)
    }
    
    suspend fun markPokeAsRead(id: String): Result<Unit> = runCatching {
        api.markPokeAsRead(id)
    }
    // Challenges
    suspend fun createChallenge(opponentId: String): Result<ChallengeDTO> = runCatching {
        api.createChallenge(mapOf("opponent_id" to opponentId))
    }
    
    /**
     * A null status is passed through as null.
     */
    suspend fun getChallenges(status: String? = null): Result<List<ChallengeDTO>> = runCatching {
        api.getChallenges(status)
    }
    
    suspend fun respondChallenge(id: String, action: String): Result<ChallengeDTO> = runCatching {
        api.respondChallenge(id, mapOf("action" to action))
    }
    
    /**
     * Progress comes back as an untyped map, unlike the typed results of the other methods.
     */
    suspend fun getChallengeProgress(id: String): Result<Map<String, Any>> = runCatching {
        api.getChallengeProgress(id)
    }
    
    suspend fun updateChallengeProgress(id: String, value: Int): Result<ChallengeProgressDTO> = runCatching {
        api.updateChallengeProgress(id, mapOf("value" to value))
    }
    
    suspend fun cancelChallenge(id: String): Result<Unit> = runCatching {
        api.cancelChallenge(id)
    }
}
