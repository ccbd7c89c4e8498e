package org.meldaren.emassa.network

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * API for avatar operations.
 */
interface AvatarApi {
    /** Upload a new avatar image (multipart/form-data). */
    @Multipart
    @POST("avatar")
    suspend fun uploadAvatar(
        @Part avatar: MultipartBody.Part
    ): Response<AvatarResponse>

    /** Get current user's avatar. */
    @GET("avatar")
    suspend fun getAvatar(): Response<AvatarResponse>

    /** Delete current user's avatar. */
    @DELETE("avatar")
    suspend fun deleteAvatar(): Response<ApiResponse>
}
