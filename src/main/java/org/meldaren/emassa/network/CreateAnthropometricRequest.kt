/*
 * Groups one body measurement record, such as weight, height, fat mass and impedance; every field
 * is nullable, so any of them may be left null, and gender is an Int here.
 */
package org.meldaren.emassa.network

data class CreateAnthropometricRequest(
    val recorded_at: String?,
    val weight: Double?,
    val height: Double?,
    val gender: Int?,
    val body_fat_mass: Double?,
    val body_fat_percentage: Double?,
    val body_impedance: Double?,
    val body_reactance: Double?,
    val notes: String?
)
