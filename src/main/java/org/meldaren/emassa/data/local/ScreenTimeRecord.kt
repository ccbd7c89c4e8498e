/*
 * Screen-time row keyed by a random UUID: a date string, minutes, a type defaulting to "daily",
 * creation time in milliseconds and a synced flag starting false.
 */
package org.meldaren.emassa.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "screen_time_records")
data class ScreenTimeRecord(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),

    val date: String,
    val durationMinutes: Int,
    val type: String = "daily",
    val createdAt: Long = System.currentTimeMillis(),
    val synced: Boolean = false
)
