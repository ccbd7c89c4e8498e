package org.meldaren.emassa.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interfaz Retrofit para la API de Antropometría.
 */
interface AnthropometricApi {

    /**
     * Dates are passed as raw query strings, so callers must supply the format the server expects;
     * a null date leaves its parameter out.
     */
    @GET("anthropometric")
    suspend fun getSeries(
        @Query("start_date") startDate: String?,
        @Query("end_date") endDate: String?
    ): List<AnthropometricData>

    @POST("anthropometric")
    suspend fun create(@Body req: CreateAnthropometricRequest): AnthropometricData

    @GET("anthropometric/latest")
    suspend fun getLatest(): AnthropometricData
}
