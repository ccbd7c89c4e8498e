/*
 * Retrofit calls for fetching notifications, marking them read one at a time or all at once, and
 * posting device info. Every method returns a Response wrapper, so callers check the HTTP status
 * themselves instead of relying on a thrown error.
 */
package org.meldaren.emassa.network

import org.meldaren.emassa.models.Notification

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface NotificationApi {
    /**
     * The unread_only query parameter is always sent; calling without an argument sends false.
     */
    @GET("notifications")
    suspend fun getNotifications(
        @Query("unread_only") unreadOnly: Boolean = false
    ): Response<List<Notification>>

    @PATCH("notifications/read-all")
    suspend fun markAllAsRead(): Response<Unit>

    @PATCH("notifications/{id}/read")
    suspend fun markAsRead(
        @Path("id") id: String
    ): Response<Unit>

    @POST("device-info")
    suspend fun updateDeviceInfo(
        @Body deviceInfo: DeviceInfoRequest
    ): Response<Unit>
}
