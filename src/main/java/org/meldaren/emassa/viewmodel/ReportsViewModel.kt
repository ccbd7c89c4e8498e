/*
 * Holds the state for a reports screen: the activity catalogue, the user's performed activities, a
 * page of report summaries and one selected report. Each is a read-only StateFlow backed by a
 * private MutableStateFlow. Every loader launches a coroutine in viewModelScope that sets
 * isLoading, calls an API, and then stores the result or writes the failure to errorMessage. Each
 * one clears isLoading in finally. addActivity and deleteActivity call loadMyActivities after
 * their request succeeds, so the list is refreshed after the change.
 */
package org.meldaren.emassa.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.meldaren.emassa.models.Report
import org.meldaren.emassa.models.ReportSummary
import org.meldaren.emassa.network.ActivityApi
import org.meldaren.emassa.network.ActivityResponse
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.PerformedActivityRequest
import org.meldaren.emassa.network.PerformedActivityResponse
import org.meldaren.emassa.network.ReportApi

class ReportsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each API interface is built from its own ApiClient.create(application) call.
     */
    private val activityApi =
        ApiClient.create(application).create(ActivityApi::class.java)

    private val reportApi =
        ApiClient.create(application).create(ReportApi::class.java)

    private val _activities = MutableStateFlow<List<ActivityResponse>>(emptyList())
    val activities: StateFlow<List<ActivityResponse>> = _activities.asStateFlow()

    private val _myActivities = MutableStateFlow<List<PerformedActivityResponse>>(emptyList())
    val myActivities: StateFlow<List<PerformedActivityResponse>> = _myActivities.asStateFlow()

    private val _reports = MutableStateFlow<List<ReportSummary>>(emptyList())
    val reports: StateFlow<List<ReportSummary>> = _reports.asStateFlow()

    private val _selectedReport = MutableStateFlow<Report?>(null)
    val selectedReport: StateFlow<Report?> = _selectedReport.asStateFlow()

    /**
     * One flag is shared by every request, so whichever request finishes first sets it back to
     * false, even if others are still running.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Only loadReports and loadReportDetails reset this to null before calling. The other methods
     * only overwrite it on failure, so an earlier error stays visible until clearError.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun loadActivities() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _activities.value = activityApi.getActivities()
            } catch (e: Exception) {
                // Throwable.message is nullable, so an exception without a message leaves
                // errorMessage null.
                _errorMessage.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadMyActivities() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _myActivities.value = activityApi.getMyActivities()
            } catch (e: Exception) {
                _errorMessage.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun addActivity(activityId: Int, duration: Int, date: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val request = PerformedActivityRequest(activityId, duration, date)
                activityApi.createActivity(request)
                // loadMyActivities launches its own coroutine and returns at once. This method's
                // finally can therefore set isLoading to false while the refresh is still running,
                // and any refresh error is reported by that coroutine.
                loadMyActivities()
            } catch (e: Exception) {
                _errorMessage.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The id is a String here, while addActivity takes an Int activityId.
     */
    fun deleteActivity(activityId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                activityApi.deleteActivity(activityId)
                loadMyActivities()
            } catch (e: Exception) {
                _errorMessage.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The page is passed unchanged with a fixed page size of 10. The result replaces _reports
     * instead of appending, so the list holds only the last page loaded.
     */
    fun loadReports(page: Int = 1) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _errorMessage.value = null
                // 10 reports per page
                val response = reportApi.listReports(page, 10)
                if (response.isSuccessful) {
                    // A successful response with a null body leaves the previous list unchanged
                    // and sets no error.
                    response.body()?.let { reportsResponse ->
                        _reports.value = reportsResponse.data
                    }
                } else {
                    // For an unsuccessful response only the HTTP status is reported; for example,
                    // a 404 gives "Erro ao carregar relatórios: 404".
                    _errorMessage.value = "Erro ao carregar relatórios: ${response.code()}"
                }
            } catch (e: Exception) {
                _errorMessage.value = "Erro ao carregar relatórios: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadReportDetails(reportId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _errorMessage.value = null
                val response = reportApi.getReportDetails(reportId)
                if (response.isSuccessful) {
                    // A null body leaves any previously selected report in place.
                    response.body()?.let { report ->
                        _selectedReport.value = report
                    }
                } else {
                    _errorMessage.value = "Erro ao carregar detalhes: ${response.code()}"
                }
            } catch (e: Exception) {
                _errorMessage.value = "Erro ao carregar detalhes: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Returns the selection to null, its state before any loadReportDetails call.
     */
    fun clearSelectedReport() {
        _selectedReport.value = null
    }

    fun clearError() {
        _errorMessage.value = null
    }
}
