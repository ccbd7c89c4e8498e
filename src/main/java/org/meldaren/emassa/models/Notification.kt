package org.meldaren.emassa.models

/**
 * created_at is an ISO-8601 instant; type selects how NotificationCheckWorker shows it.
 */
data class Notification(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val created_at: String
)
