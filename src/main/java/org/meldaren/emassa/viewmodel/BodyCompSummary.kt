/*
 * Immutable body-composition snapshot in which every field except weightMessage is nullable, so
 * any may be absent.
 */
package org.meldaren.emassa.viewmodel

data class BodyCompSummary(
        val currentWeight: Double?,
        val previousWeight: Double?,
        val height: Double?,
        val bmi: Double?,
        val bmiCategory: String?,
        val weightDelta: Double?,
        val weightMessage: String,
        val lastDateLabel: String?,
        val prevBmi: Double?
)
