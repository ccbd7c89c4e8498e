/*
 * Models the four states of the screen-time screen: loading, a fully loaded result, an error with
 * its message, or no usage-access permission. The screen shows one state at a time.
 */
package org.meldaren.emassa.viewmodel

import org.meldaren.emassa.models.AppCategory
import org.meldaren.emassa.models.AppsByCategory
import org.meldaren.emassa.models.DailyUsageSummary

sealed class ScreenTimeUiState {
    object Loading : ScreenTimeUiState()
    /**
     * Holds the results of one complete load together, so the screen never shows a mix of old and
     * new values.
     */
    data class Success(
        val dailySummary: DailyUsageSummary,
        val weeklySummary: DailyUsageSummary,
        val weeklyBreakdown: List<Pair<String, Long>>,
        val appsByCategory: List<AppsByCategory>,
        val categorySummary: Map<AppCategory, Long>
    ) : ScreenTimeUiState()
    data class Error(val message: String) : ScreenTimeUiState()
    object NoPermission : ScreenTimeUiState()
}
