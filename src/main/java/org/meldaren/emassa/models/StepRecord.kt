package org.meldaren.emassa.models

import java.util.Date

/**
 * Registro de pasos
 */
data class StepRecord(
    val id: Long = 0,
    val date: Date,
    val totalSteps: Int,
    val stepsPerMinute: Double = 0.0,
    val timestamp: Long,
    val isSynced: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
