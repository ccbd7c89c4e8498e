/*
 * Declares suspend Retrofit endpoints for friends, friend requests, user search, challenges and
 * pokes, with paths resolved against the Retrofit instance's base URL. Each call must run inside a
 * coroutine, and a non-2xx reply surfaces as a thrown exception. Nullable query filters are
 * omitted from the URL when null. Write calls take loosely typed maps as bodies, so their keys are
 * not checked at compile time.
 */
package org.meldaren.emassa.network

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface SocialApi {

    // ==================== Friends ====================

    @GET("friends")
    suspend fun getFriends(): List<FriendshipDTO>

    /**
     * The id fills the {id} segment and Retrofit URL-encodes it.
     */
    @DELETE("friends/{id}")
    suspend fun removeFriend(@Path("id") friendId: String): Map<String, Any>

    // ==================== Friend Requests ====================

    @GET("friends/requests")
    suspend fun getFriendRequests(@Query("status") status: String? = null): List<FriendRequestDTO>

    /**
     * Body keys are chosen by the caller, so a wrong key only shows up in the server's reply.
     */
    @POST("friends/request")
    suspend fun sendFriendRequest(@Body payload: Map<String, String>): Map<String, Any>

    @POST("friends/requests/{id}/respond")
    suspend fun respondFriendRequest(
        @Path("id") id: String,
        @Body payload: Map<String, String>
    ): Map<String, Any>

    // ==================== User Search ====================

    @GET("users/search")
    suspend fun searchUsers(@Query("q") q: String): List<User>

    // ==================== Challenges ====================

    @GET("challenges")
    suspend fun getChallenges(@Query("status") status: String? = null): List<ChallengeDTO>

    @POST("challenges")
    suspend fun createChallenge(@Body payload: Map<String, @JvmSuppressWildcards Any>): ChallengeDTO

    @POST("challenges/{id}/respond")
    suspend fun respondChallenge(
        @Path("id") id: String,
        @Body payload: Map<String, String>
    ): ChallengeDTO

    /**
     * Returns an untyped map, while the PUT on this same path returns ChallengeProgressDTO.
     */
    @GET("challenges/{id}/progress")
    suspend fun getChallengeProgress(@Path("id") id: String): Map<String, Any>

    /**
     * Map values are Int, so each progress field sent here must be a whole number.
     */
    @PUT("challenges/{id}/progress")
    suspend fun updateChallengeProgress(
        @Path("id") id: String,
        @Body payload: Map<String, Int>
    ): ChallengeProgressDTO

    @DELETE("challenges/{id}")
    suspend fun cancelChallenge(@Path("id") id: String): Map<String, Any>

    // ==================== Pokes ====================

    @GET("pokes")
    suspend fun getPokes(@Query("unread") unread: Boolean? = null): List<PokeDTO>

    @POST("pokes")
    suspend fun sendPoke(@Body payload: Map<String, String>): PokeDTO

    /**
     * Sends no body; the path alone identifies the poke.
     */
    @PUT("pokes/{id}/read")
    suspend fun markPokeAsRead(@Path("id") id: String): Map<String, Any>
}
