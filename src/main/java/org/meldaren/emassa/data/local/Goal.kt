/*
 * Holds one user goal row: a random UUID key, a type and integer value, creation and update times
 * in epoch milliseconds, and a synced flag starting false.
 */
package org.meldaren.emassa.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "user_goals")
data class Goal(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),

    val userId: String,
    val type: String,
    val value: Int,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val synced: Boolean = false
)
