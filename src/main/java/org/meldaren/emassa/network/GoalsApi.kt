/*
 * Retrofit suspend calls on the my-goals resource: list goals, create one from a GoalRequest,
 * delete one by id, or delete all.
 */
package org.meldaren.emassa.network

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface GoalsApi {
    @GET("my-goals")
    suspend fun getGoals(): List<GoalResponse>

    @POST("my-goals")
    suspend fun createGoal(@Body request: GoalRequest): GoalResponse

    /**
     * Both delete calls return untyped maps, so callers read the server's reply by key rather than
     * through a DTO.
     */
    @DELETE("my-goals/{id}")
    suspend fun deleteGoal(@Path("id") id: String): Map<String, String>

    @DELETE("my-goals")
    suspend fun deleteAllGoals(): Map<String, Any>
}
