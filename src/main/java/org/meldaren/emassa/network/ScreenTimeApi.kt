/*
 * Syncs and reads screen time; HTTP errors surface as thrown exceptions, not Response wrappers.
 */
package org.meldaren.emassa.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ScreenTimeApi {
    @POST("screen-time")
    suspend fun syncScreenTime(@Body request: ScreenTimeRequest): Map<String, String>

    @GET("screen-time")
    suspend fun getScreenTime(): List<ScreenTimeResponse>
}
