/*
 * Wraps the notification endpoints in Kotlin Result values. One call sends the device details, the
 * other fetches the notifications, and any exception thrown inside either call becomes a failure
 * instead of reaching the caller.
 */
package org.meldaren.emassa.repository

import android.content.Context
import org.meldaren.emassa.models.Notification
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.DeviceInfoRequest
import org.meldaren.emassa.network.NotificationApi
import retrofit2.HttpException

/**
 * NotificationApi answers with Response, so a non-2xx reply is turned into a failed Result here.
 */
class NotificationRepository(context: Context) {
    private val api = ApiClient.create(context).create(NotificationApi::class.java)

    suspend fun updateDeviceInfo(
        deviceType: String,
        manufacturer: String,
        model: String,
        osVersion: String,
        appVersion: String,
        pushToken: String?
    ): Result<Unit> = runCatching {
        val response = api.updateDeviceInfo(
            DeviceInfoRequest(deviceType, manufacturer, model, osVersion, appVersion, pushToken)
        )
        // HttpException keeps the response, so a caller can read the status code from the failure.
        if (!response.isSuccessful) throw HttpException(response)
    }

    suspend fun getNotifications(onlyUnread: Boolean = false): Result<List<Notification>> = runCatching {
        val response = api.getNotifications(onlyUnread)
        if (!response.isSuccessful) throw HttpException(response)
        // A successful reply with no body gives an empty list, not a failure.
        response.body().orEmpty()
    }
}
