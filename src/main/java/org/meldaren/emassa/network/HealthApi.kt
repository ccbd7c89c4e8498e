/*
 * Makes a single suspend call to the health endpoint and returns the server's reported status.
 */
package org.meldaren.emassa.network

import retrofit2.http.GET

// Interfaz Retrofit
interface HealthApi {
    @GET("health")
    suspend fun healthCheck(): HealthCheckResponse
}
