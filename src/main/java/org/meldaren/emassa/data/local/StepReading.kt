package org.meldaren.emassa.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 makes Room assign a new rowid. Passing an existing id to a REPLACE insert overwrites
 * that reading.
 */
@Entity(tableName = "step_readings")
data class StepReading(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    @ColumnInfo(name = "timestamp")
    val timestamp: Long,                 // Momento de lectura

    @ColumnInfo(name = "total_steps")
    val totalSteps: Int,                 // Pasos totales

    @ColumnInfo(name = "steps_per_minute")
    val stepsPerMinute: Int,             // Tasa de pasos por minuto

    @ColumnInfo(name = "synced")
    val synced: Boolean = false,         // Si ya se sincronizó

    @ColumnInfo(name = "source")
    val source: String = "SENSOR"        // Origen de la lectura
)
