/*
 * Retrofit suspend endpoints: a read-only catalogue at activities, plus list, create, update and
 * delete of performed activities at my-activity, addressed by a String id.
 */
package org.meldaren.emassa.network

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ActivityApi {
    @GET("activities")
    suspend fun getActivities(): List<ActivityResponse>

    @POST("my-activity")
    suspend fun createActivity(@Body request: PerformedActivityRequest): PerformedActivityResponse

    @GET("my-activity")
    suspend fun getMyActivities(): List<PerformedActivityResponse>

    /**
     * Update reuses the create request body; the id fills the {id} path segment.
     */
    @PUT("my-activity/{id}")
    suspend fun updateActivity(
        @Path("id") id: String,
        @Body request: PerformedActivityRequest
    ): PerformedActivityResponse

    @DELETE("my-activity/{id}")
    suspend fun deleteActivity(@Path("id") id: String): Map<String, String>
}
