/*
 * Stores one app's usage time for a date as a row of the Room table app_usage.
 */
package org.meldaren.emassa.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * An id of 0 makes Room assign a new key on insert, and synced starts as false.
 */
@Entity(tableName = "app_usage")
data class ScreenTimeRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val packageName: String,
    val appName: String,
    val usageTime: Long,
    val date: Date,
    val synced: Boolean = false
)
