/*
 * Collects step counts from Health Connect or the phone's step sensor, chosen by a stored
 * preference, and publishes them to the UI as state flows. checkPermissions decides between a
 * NoPermissions state and a call to refreshData. refreshData sets Loading, then builds the daily
 * and weekly figures and publishes Success or Error. The steps goal is observed from init and
 * cached in currentGoal, which the daily progress reads. loadHourlyData is a separate suspend call
 * that fills hourlyData. In AUTO mode Health Connect is preferred, and the sensor is used when
 * Health Connect gives no steps.
 */
package org.meldaren.emassa.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.meldaren.emassa.data.local.Goal
import org.meldaren.emassa.repository.GoalsRepository
import org.meldaren.emassa.repository.HealthConnectStepsRepository
import org.meldaren.emassa.repository.SensorStepsRepository
import org.meldaren.emassa.utils.StepsDataSource
import org.meldaren.emassa.utils.StepsDataSourcePreference

class StepsViewModel(application: Application) : AndroidViewModel(application) {

    private val healthConnectRepo = HealthConnectStepsRepository(application)
    private val sensorRepo = SensorStepsRepository(application)
    private val goalsRepo = GoalsRepository(application)

    /**
     * Starts as Loading; every refreshData run resets it to Loading before it ends in Success,
     * Error or NoPermissions.
     */
    private val _uiState = MutableStateFlow<StepsUiState>(StepsUiState.Loading)
    val uiState: StateFlow<StepsUiState> = _uiState.asStateFlow()

    private val _hourlyData = MutableStateFlow<List<HourlyStepsData>>(emptyList())
    val hourlyData: StateFlow<List<HourlyStepsData>> = _hourlyData.asStateFlow()

    /**
     * Null until the goals flow first emits; loadDailyData treats null as a goal of 0, so progress
     * reads 0 until a goal arrives.
     */
    private val _currentGoal = MutableStateFlow<Goal?>(null)
    val currentGoal: StateFlow<Goal?> = _currentGoal.asStateFlow()

    /**
     * Set to true for SENSOR without asking Health Connect, since that source needs no Health
     * Connect permission.
     */
    private val _permissionsGranted = MutableStateFlow(false)
    val permissionsGranted: StateFlow<Boolean> = _permissionsGranted.asStateFlow()

    init {
        // Observar objetivo atual
        viewModelScope.launch {
            // Runs for the life of viewModelScope and only updates the cached goal; uiState is not
            // recomputed, so a new goal shows up on the next refresh.
            goalsRepo.getGoalByType("steps").collect { goal ->
                _currentGoal.value = goal
            }
        }
    }

    /**
     * Only HEALTH_CONNECT without permission ends in NoPermissions; AUTO without permission still
     * refreshes, and the refresh falls back to the sensor.
     */
    fun checkPermissions() {
        viewModelScope.launch {
            try {
                val selectedSource = StepsDataSourcePreference.get(getApplication())
                if (selectedSource == StepsDataSource.SENSOR) {
                    _permissionsGranted.value = true
                    // refreshData launches its own coroutine, so this return only ends the
                    // permission check.
                    refreshData()
                    return@launch
                }

                val hasPermissions = healthConnectRepo.hasPermissions()
                Log.d("StepsViewModel", "Has permissions: $hasPermissions")
                _permissionsGranted.value = hasPermissions
                if (!hasPermissions && selectedSource != StepsDataSource.AUTO) {
                    Log.d("StepsViewModel", "Permissions not granted")
                    _uiState.value = StepsUiState.NoPermissions
                } else {
                    Log.d("StepsViewModel", "Permissions granted, refreshing data")
                    refreshData()
                }
            } catch (e: Exception) {
                Log.e("StepsViewModel", "Error checking permissions", e)
                _uiState.value = StepsUiState.Error("Erro ao verificar permissões: ${e.message}")
            }
        }
    }

    /**
     * Gives the permission strings the UI passes to the Health Connect permission request.
     */
    fun getPermissionRequest(): Set<String> {
        return healthConnectRepo.createPermissionRequest()
    }

    /**
     * The order matters: source and permission are resolved first, then today's Health Connect
     * read, then daily and weekly loads, and uiState is set once at the end. Any exception in
     * these steps becomes an Error state.
     */
    fun refreshData() {
        viewModelScope.launch {
            try {
                Log.d("StepsViewModel", "refreshData called")
                _uiState.value = StepsUiState.Loading
                val selectedSource = StepsDataSourcePreference.get(getApplication())
                val shouldUseHealthConnect = selectedSource != StepsDataSource.SENSOR
                val hasPermissions = if (shouldUseHealthConnect) {
                    healthConnectRepo.hasPermissions()
                } else {
                    false
                }

                if (selectedSource == StepsDataSource.HEALTH_CONNECT && !hasPermissions) {
                    Log.d("StepsViewModel", "Health Connect selected but permissions are missing")
                    _uiState.value = StepsUiState.NoPermissions
                    return@launch
                }

                // Runs before loadDailyData, which takes only the first value of todaySteps and
                // todayDistanceMeters; when AUTO lacks permission this read is skipped and those
                // flows are used as they stand.
                if (shouldUseHealthConnect && hasPermissions) {
                    Log.d("StepsViewModel", "Reading today's data from Health Connect")
                    healthConnectRepo.readToday()
                }

                Log.d("StepsViewModel", "Loading daily data")
                val daily = loadDailyData(selectedSource)
                Log.d("StepsViewModel", "Daily steps: ${daily.steps}")
                
                Log.d("StepsViewModel", "Loading weekly data")
                val weekly = loadWeeklyData(selectedSource)
                
                _uiState.value = StepsUiState.Success(daily, weekly)
                Log.d("StepsViewModel", "Success state set")

            } catch (e: Exception) {
                Log.e("StepsViewModel", "Error in refreshData", e)
                _uiState.value = StepsUiState.Error(e.message ?: "Erro desconhecido")
            }
        }
    }

    /**
     * Both sources are read on every call whatever the selection, and the choice is made
     * afterwards.
     */
    private suspend fun loadDailyData(selectedSource: StepsDataSource): DailyStepsData {
        val sensorSteps = sensorRepo.getTodaySteps()
        val healthConnectSteps = healthConnectRepo.todaySteps.first()
        val healthConnectMeters = healthConnectRepo.todayDistanceMeters.first()

        // Combinar dados respeitando a seleção do usuário
        val steps = when (selectedSource) {
            StepsDataSource.HEALTH_CONNECT -> healthConnectSteps
            StepsDataSource.SENSOR -> sensorSteps
            // Example: AUTO with Health Connect 0 and sensor 3200 gives 3200 steps, and then 3200
            // × 0.75 = 2400 m, so 2.4 km.
            StepsDataSource.AUTO -> if (healthConnectSteps > 0) healthConnectSteps else sensorSteps
        }

        val meters = when (selectedSource) {
            // Sensor distance is derived at 0.75 m per step, for example 4000 steps give 3000 m.
            StepsDataSource.SENSOR -> steps * 0.75
            StepsDataSource.HEALTH_CONNECT -> healthConnectMeters
            StepsDataSource.AUTO -> if (healthConnectSteps > 0) healthConnectMeters else steps * 0.75
        }
        Log.d("StepsViewModel", "Daily source=$selectedSource, healthSteps=$healthConnectSteps, sensorSteps=$sensorSteps, result=$steps")

        // Buscar objetivo
        val goal = _currentGoal.value
        // With no goal stored, goalValue is 0 and progress is forced to 0 instead of dividing by
        // zero.
        val goalValue = goal?.value ?: 0

        // Calcular progresso
        val progressPercent = if (goalValue > 0) {
            ((steps.toFloat() / goalValue.toFloat()) * 100).toInt()
        } else 0

        // Example: 7500 steps against a goal of 10000 gives 75 % and 300 kcal; 12000 steps would
        // give 120, capped to 100 here.
        return DailyStepsData(
            steps = steps,
            distanceKm = meters / 1000.0,
            // Estimativa simples: ~0.04 kcal por step
            calories = steps * 0.04,
            goal = goalValue,
            goalPercentage = progressPercent.coerceAtMost(100)
        )
    }

    /**
     * SENSOR returns the sensor's weekly pairs at once. Other sources read seven local days from
     * Health Connect, and AUTO replaces them with sensor data when all seven days are zero.
     */
    private suspend fun loadWeeklyData(selectedSource: StepsDataSource): WeeklyStepsData {
        val now = ZonedDateTime.now(ZoneId.systemDefault())
        val daySteps = mutableListOf<DaySteps>()

        if (selectedSource == StepsDataSource.SENSOR) {
            val sensorWeekly = sensorRepo.getWeeklySteps()
            var totalWeekSteps = 0L

            for ((dayName, steps) in sensorWeekly) {
                val stepsLong = steps.toLong()
                totalWeekSteps += stepsLong
                // Sensor entries carry an empty date, because the sensor data gives only a day
                // name.
                daySteps.add(DaySteps("", dayName, stepsLong))
            }

            // Integer division over the number of entries, for example 50000 steps over 7 days
            // gives 7142.
            val averageSteps = if (daySteps.isNotEmpty()) totalWeekSteps / daySteps.size else 0L
            return WeeklyStepsData(
                days = daySteps,
                weekTotal = totalWeekSteps,
                weekAverage = averageSteps
            )
        }

        // Ler últimos 7 dias do Health Connect (soma DIRETO)
        var totalWeekSteps = 0L
        var hasHealthConnectWeeklyData = false

        // Counts down so the list runs oldest first and ends with today; each day costs one Health
        // Connect read.
        for (i in 6 downTo 0) {
            val day = now.minusDays(i.toLong())

            val dayStart = day.toLocalDate()
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()

            // The next local midnight, so a daylight-saving day of 23 or 25 hours is covered exactly.
            val dayEnd = day.toLocalDate().plusDays(1)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()

            val records = healthConnectRepo.readStepsBetween(dayStart, dayEnd)
            
            var stepsForDay = 0L
            for (record in records) {
                stepsForDay += record.count
            }

            // A single day above zero is enough to keep the Health Connect week in AUTO.
            if (stepsForDay > 0) {
                hasHealthConnectWeeklyData = true
            }

            totalWeekSteps += stepsForDay

            // LocalDate.toString gives the ISO form, such as 2-digit month and day.
            val date = day.toLocalDate().toString()
            // DayOfWeek.value runs from 1 for Monday to 7 for Sunday.
            val dayName = getDayOfWeekShort(day.dayOfWeek.value)

            daySteps.add(
                DaySteps(
                    date = date,
                    dayOfWeek = dayName,
                    steps = stepsForDay
                )
            )
        }

        // Only AUTO falls back; HEALTH_CONNECT keeps its seven zero days so the chart still shows
        // the week.
        if (!hasHealthConnectWeeklyData && selectedSource == StepsDataSource.AUTO) {
            Log.d("StepsViewModel", "Health Connect weekly data empty, using sensor")
            daySteps.clear()

            val sensorWeekly = sensorRepo.getWeeklySteps()
            totalWeekSteps = 0L
            for ((dayName, steps) in sensorWeekly) {
                val stepsLong = steps.toLong()
                daySteps.add(DaySteps("", dayName, stepsLong))
                totalWeekSteps += stepsLong
            }
            Log.d("StepsViewModel", "Using sensor weekly data: $totalWeekSteps total steps")
        } else {
            Log.d("StepsViewModel", "Using Health Connect weekly data: $totalWeekSteps total steps")
        }

        val averageSteps = if (daySteps.isNotEmpty()) {
            totalWeekSteps / daySteps.size
        } else 0L

        return WeeklyStepsData(
            days = daySteps,
            weekTotal = totalWeekSteps,
            weekAverage = averageSteps
        )
    }

    /**
     * Maps the ISO day number to a short Portuguese label; any other number gives an empty label.
     */
    private fun getDayOfWeekShort(dayOfWeek: Int): String {
        return when (dayOfWeek) {
            1 -> "Seg"
            2 -> "Ter"
            3 -> "Qua"
            4 -> "Qui"
            5 -> "Sex"
            6 -> "Sáb"
            7 -> "Dom"
            else -> ""
        }
    }

    /**
     * Writes through the repository; currentGoal changes only when the getGoalByType flow
     * collected in init emits.
     */
    fun setGoal(userId: String, value: Int) {
        viewModelScope.launch {
            goalsRepo.setGoal(
                userId = userId,
                type = "steps",
                value = value
            )
        }
    }

    /**
     * Suspends in the caller's coroutine rather than viewModelScope. It fills one bucket per hour
     * of day for the last 24 or 12 hours, ending with the current hour.
     */
    suspend fun loadHourlyData(last24Hours: Boolean = true) {
        try {
            val now = ZonedDateTime.now(ZoneId.systemDefault())
            val hoursToFetch = if (last24Hours) 24 else 12
            val hourlyStepsMap = mutableMapOf<Int, Long>()
            val selectedSource = StepsDataSourcePreference.get(getApplication())

            // Inicializar mapa com zeros para todas as horas
            for (i in 0 until hoursToFetch) {
                // floorMod wraps hours across midnight, for example at 03:00 with 24 hours the
                // first key is 3 − 23 = −20, which wraps to 4, and the last is 3.
                val hourIndex = Math.floorMod(now.hour - (hoursToFetch - 1) + i, 24)
                hourlyStepsMap[hourIndex] = 0L
            }

            // The window starts at its oldest hour, which lies in the previous day early in the
            // morning, and ends at the next local midnight.
            val windowStart = now.truncatedTo(ChronoUnit.HOURS).minusHours(hoursToFetch - 1L).toInstant()
            // The window ends at the next local midnight, so records after the current hour fall
            // into today's buckets.
            val dayEnd = now.toLocalDate()
                .plusDays(1)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()

            // AUTO reads Health Connect only with its permission, and falls back to the sensor
            // when the window holds no Health Connect steps, as the daily and weekly data do.
            val records = if (selectedSource == StepsDataSource.SENSOR ||
                (selectedSource == StepsDataSource.AUTO && !healthConnectRepo.hasPermissions())
            ) emptyList() else healthConnectRepo.readStepsBetween(windowStart, dayEnd)

            // The sensor is used for SENSOR, and also for AUTO when Health Connect returned no
            // steps in the window, which includes the case with no permission.
            if (selectedSource == StepsDataSource.SENSOR ||
                (selectedSource == StepsDataSource.AUTO && records.sumOf { it.count } == 0L)
            ) {
                val readings = sensorRepo.getSensorReadingsBetween(windowStart.toEpochMilli(), dayEnd.toEpochMilli())
                for (reading in readings) {
                    val hour = Instant.ofEpochMilli(reading.timestamp)
                        .atZone(ZoneId.systemDefault())
                        .hour
                    // Readings from the same hour add up, each contributing its stepsPerMinute
                    // value.
                    hourlyStepsMap[hour] = (hourlyStepsMap[hour] ?: 0L) + reading.stepsPerMinute
                }
            } else {
                // Buckets use only the hour of day of each record's start.
                for (record in records) {
                    // Hours outside the prefilled keys can still be added here, but the output
                    // loop below reads only the window's hours.
                    val hour = record.startTime.atZone(ZoneId.systemDefault()).hour
                    hourlyStepsMap[hour] = (hourlyStepsMap[hour] ?: 0L) + record.count
                }
            }

            // Converter para lista de HourlyStepsData na ordem correta
            val hourlyList = mutableListOf<HourlyStepsData>()
            // The same floorMod order as the prefill gives the output list, oldest hour first and
            // the current hour last.
            for (i in 0 until hoursToFetch) {
                val hourIndex = Math.floorMod(now.hour - (hoursToFetch - 1) + i, 24)
                val steps = hourlyStepsMap[hourIndex] ?: 0L
                // For example, hour 4 becomes the label "04:00".
                val label = String.format("%02d:00", hourIndex)
                hourlyList.add(
                    HourlyStepsData(
                        hour = hourIndex,
                        steps = steps,
                        timeLabel = label
                    )
                )
            }

            // Emitir para StateFlow
            _hourlyData.emit(hourlyList)
            // The list holds exactly hoursToFetch entries, with 0 for hours that had no data.
            Log.d("StepsViewModel", "Loaded hourly data: ${hourlyList.size} hours")

        } catch (e: Exception) {
            Log.e("StepsViewModel", "Error loading hourly data", e)
            // On failure the flow is cleared rather than left with the previous hours.
            _hourlyData.emit(emptyList())
        }
    }
}
