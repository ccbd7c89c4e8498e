package org.meldaren.emassa.network

/**
 * Modelo de datos para la API de Antropometría.
 */
data class AnthropometricData(
    val id: String?,
    val user_id: String?,
    val recorded_at: String?,
    val weight: Double?,
    val height: Double?,
    val gender: Int?,
    val body_fat_mass: Double?,
    val body_fat_percentage: Double?,
    val body_impedance: Double?,
    val body_reactance: Double?,
    val bmi: Double?,
    val notes: String?
)
