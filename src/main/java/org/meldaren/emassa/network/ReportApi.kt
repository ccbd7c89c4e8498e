/*
 * Declares suspending Retrofit calls for reports and anthropometric records, all returning a
 * Response wrapper, so callers must check success and read the body.
 */
package org.meldaren.emassa.network

import org.meldaren.emassa.models.Report
import org.meldaren.emassa.models.ReportsResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ReportApi {
    
    /**
     * Fetches one page of reports; null type or status filters are left out of the query.
     */
    @GET("reports")
    suspend fun listReports(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10,
        @Query("type") type: String? = null,
        @Query("status") status: String? = null
    ): Response<ReportsResponse>

    @GET("reports/{id}")
    suspend fun getReportDetails(
        @Path("id") reportId: String
    ): Response<Report>
    
    @GET("anthropometric")
    suspend fun listAnthropometric(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): Response<ReportsResponse>

    /**
     * Returns the same Report model as report details.
     */
    @GET("anthropometric/{id}")
    suspend fun getAnthropometric(
        @Path("id") recordId: String
    ): Response<Report>
}
