/*
 * Drives the screen-time screen through a single state flow that moves between Loading, Success,
 * Error and NoPermission. Each load first checks usage access through the repository. Only with
 * access granted does it run the five repository queries in turn and publish their results
 * together. The check runs once on creation and again on each call to checkPermission or
 * refreshData.
 */
package org.meldaren.emassa.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.meldaren.emassa.models.AppCategory
import org.meldaren.emassa.repository.UsageStatsRepository

class ScreenTimeViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = UsageStatsRepository(application)

    private val _uiState = MutableStateFlow<ScreenTimeUiState>(ScreenTimeUiState.Loading)
    val uiState: StateFlow<ScreenTimeUiState> = _uiState.asStateFlow()

    private val _hasPermission = MutableStateFlow(false)
    val hasPermission: StateFlow<Boolean> = _hasPermission.asStateFlow()

    /**
     * Runs at creation, so collectors see Loading and then a result without the screen having to
     * start the first load.
     */
    init {
        checkPermission()
    }

    /**
     * Verifica se tem permissão e carrega os dados
     */
    fun checkPermission() {
        viewModelScope.launch {
            val hasPerm = repository.hasUsageStatsPermission()
            // Only this path updates hasPermission; refreshData changes uiState alone and leaves
            // hasPermission at its last value.
            _hasPermission.value = hasPerm

            if (hasPerm) {
                loadData()
            } else {
                _uiState.value = ScreenTimeUiState.NoPermission
            }
        }
    }

    /**
     * Abre as configurações de acesso ao uso
     */
    fun openUsageAccessSettings() {
        repository.openUsageAccessSettings()
    }

    /**
     * Verifica a permissão novamente e recarrega os dados
     */
    fun refreshData() {
        viewModelScope.launch {
            // Verifica novamente a permissão
            if (!repository.hasUsageStatsPermission()) {
                _uiState.value = ScreenTimeUiState.NoPermission
                return@launch
            }
            loadData()
        }
    }

    /**
     * Carrega todos os dados necessários para a tela
     */
    private suspend fun loadData() {
        try {
            // Resets to Loading first, so a reload after Success or Error shows loading until the
            // new queries finish.
            _uiState.value = ScreenTimeUiState.Loading

            // The queries run one after another in this coroutine. If any of them throws, none of
            // the results are published.
            val dailySummary = repository.getDailyUsageSummary()
            val weeklySummary = repository.getWeeklyUsageSummary()
            val weeklyBreakdown = repository.getWeeklyBreakdown()
            val appsByCategory = repository.getAppsByCategory()
            val categorySummary = repository.getCategorySummary()

            _uiState.value = ScreenTimeUiState.Success(
                dailySummary = dailySummary,
                weeklySummary = weeklySummary,
                weeklyBreakdown = weeklyBreakdown,
                appsByCategory = appsByCategory,
                categorySummary = categorySummary
            )
        } catch (e: Exception) {
            // A null exception message falls back to a fixed text.
            _uiState.value = ScreenTimeUiState.Error(e.message ?: "Erro desconhecido")
        }
    }

    /**
     * Obtém o resumo por categoria para a tela inicial
     */
    suspend fun getCategorySummaryForHome(): Map<AppCategory, Long> {
        // Queries the repository directly and leaves uiState unchanged, so callers get the map
        // without starting a full load.
        return repository.getCategorySummary()
    }
}
