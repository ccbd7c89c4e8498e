package org.meldaren.emassa.network

/**
 * Response object when fetching or uploading an avatar image.
 */
data class AvatarResponse(
    val id: String?,
    val user_id: String?,
    val url: String?,
    val file_name: String?,
    val mime_type: String?,
    val size: Long?,
    val created_at: String?,
    val updated_at: String?,
    val source: String?
)
