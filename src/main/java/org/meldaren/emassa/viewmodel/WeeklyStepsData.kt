package org.meldaren.emassa.viewmodel

/**
 * Dados semanais
 */
data class WeeklyStepsData(
    val days: List<DaySteps> = emptyList(),
    val weekTotal: Long = 0L,
    val weekAverage: Long = 0L
)
