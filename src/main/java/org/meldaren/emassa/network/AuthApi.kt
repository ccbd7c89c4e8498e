/*
 * Retrofit service for sign-in, profile and activity sync. Each suspend method maps to one path
 * relative to the client's base URL, sends its request object as the body or a multipart part, and
 * returns the parsed reply.
 */
package org.meldaren.emassa.network

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part

interface AuthApi {
    @GET("customer")
    suspend fun getProfile(): User

    @POST("login/send-otp")
    suspend fun sendLoginOTP(@Body req: SendLoginOTPRequest): SendLoginOTPResponse

    @POST("login/verify-otp")
    suspend fun verifyLoginOTP(@Body req: VerifyLoginOTPRequest): VerifyLoginOTPResponse

    @POST("register/customer")
    suspend fun sendSignUpOTP(@Body req: SendSignUpOTPRequest): SendSignUpOTPResponse

    @POST("register/confirm")
    suspend fun confirmSignUpOTP(@Body req: ConfirmSignUpOTPRequest): ConfirmSignUpOTPResponse

    @POST("verify-email")
    suspend fun verifyEmailToken(@Body req: VerifyEmailTokenRequest): VerifyEmailTokenResponse

    @PUT("customer")
    suspend fun updateProfile(@Body req: UpdateProfileRequest): User

    /**
     * The file goes as a single form part, so the caller must build the MultipartBody.Part with
     * its own part name and content type.
     */
    @POST("raw-accel/sync")
    @Multipart
    suspend fun uploadRawAccelerationData(@Part file: MultipartBody.Part): ApiResponse

    @POST("steps/sync")
    suspend fun syncSteps(@Body req: SyncStepsRequest): SyncStepsResponse

    @POST("distance/sync")
    suspend fun syncDistance(@Body req: SyncDistanceRequest): SyncDistanceResponse

    @POST("calories")
    suspend fun syncCalories(@Body req: CaloriesRequest): CaloricBurnDTO

    @POST("screen-time/sync")
    suspend fun syncScreenTimeApps(@Body req: ScreenTimeSyncRequest): ScreenTimeSyncResponse

    /**
     * Unlike the other sync calls, the reply is read as an untyped map, so callers must cast each
     * value themselves.
     */
    @POST("screen-time/auto")
    suspend fun syncScreenTime(@Body req: ScreenTimeAutoRequest): Map<String, Any?>
}
