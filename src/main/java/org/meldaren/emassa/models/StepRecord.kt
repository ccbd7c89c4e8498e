package org.meldaren.emassa.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Registro de pasos
 */
@Entity(tableName = "steps")
data class StepRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val date: Date,
    val totalSteps: Int,
    val stepsPerMinute: Double = 0.0,
    val timestamp: Long,
    val isSynced: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
