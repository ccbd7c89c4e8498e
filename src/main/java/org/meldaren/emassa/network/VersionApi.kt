package org.meldaren.emassa.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Interface para comunicação com servidor de versões
 */
interface VersionApi {
    
    /**
     * Busca informações da versão mais recente
     */
    @GET("api/releases/latest")
    suspend fun getLatestVersion(): Response<VersionInfo>
    
    /**
     * Busca lista de versões disponíveis
     */
    @GET("api/releases")
    suspend fun getAvailableVersions(
        @Query("limit") limit: Int = 10
    ): Response<List<ReleaseInfo>>
}
