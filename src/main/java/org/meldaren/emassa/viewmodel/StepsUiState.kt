/*
 * The screen state is one of: loading, missing permissions, an error message, or daily plus weekly
 * step data.
 */
package org.meldaren.emassa.viewmodel

/**
 * Estado da UI
 */
sealed class StepsUiState {
    object Loading : StepsUiState()
    object NoPermissions : StepsUiState()
    data class Success(
        val dailyData: DailyStepsData,
        val weeklyData: WeeklyStepsData
    ) : StepsUiState()
    data class Error(val message: String) : StepsUiState()
}
