package org.meldaren.emassa.sensors

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.utils.StepsDataSource
import org.meldaren.emassa.utils.StepsDataSourcePreference
import java.util.Calendar

/**
 * StepCounterManager - Data facade for step counting with per-minute samples.
 * 
 * - Provides step data from the local Room database
 * - Supports dual-source data (SENSOR & HEALTH_CONNECT)
 * - Includes data source filtering based on user preferences
 */
class StepCounterManager(context: Context) {
    
    // Application context
    private val appContext = context.applicationContext
    
    private val database = AppDatabase.getDatabase(context)
    
    /**
     * Get total steps for today (accumulated from all sensor samples).
     * Respects data source preference to filter between SENSOR and HEALTH_CONNECT.
     */
    fun getTotalStepsFlow(): Flow<Float> {
        // The data source preference and the start of day are read again on each database
        // emission. Changing the preference or passing midnight alone does not emit a new value.
        return database.stepReadingDao().getAllReadings().map { readings ->
            // Filter readings from today only
            val todayStart = getStartOfDayTimestamp()
            // Readings stamped at or after local midnight count as today.
            val todayReadings = readings.filter { it.timestamp >= todayStart }
            
            // Use different strategies based on selected data source
            when (StepsDataSourcePreference.get(appContext)) {
                // Each SENSOR reading holds one minute of steps, so the day's total is their sum.
                // For example, 10 + 20 + 5 gives 35.
                StepsDataSource.SENSOR -> {
                    // Sum all sensor readings
                    todayReadings
                        .asSequence()
                        .filter { it.source == "SENSOR" }
                        .map { it.stepsPerMinute }
                        .sum()
                        .toFloat()
                }
                // Only the newest reading's totalSteps is used, and earlier readings are not added
                // to it. If there are no readings, the total is 0.
                StepsDataSource.HEALTH_CONNECT -> {
                    // Use the latest total from Health Connect
                    todayReadings
                        .filter { it.source == "HEALTH_CONNECT" }
                        .maxByOrNull { it.timestamp }
                        ?.totalSteps
                        ?.toFloat() ?: 0f
                }
                StepsDataSource.AUTO -> {
                    // Prefer Health Connect if available, fallback to SENSOR
                    val healthConnectReading = todayReadings
                        .filter { it.source == "HEALTH_CONNECT" }
                        .maxByOrNull { it.timestamp }
                    
                    // Any Health Connect reading today wins, even when newer SENSOR readings
                    // exist. Sensor minutes are summed only when there is none.
                    if (healthConnectReading != null) {
                        healthConnectReading.totalSteps.toFloat()
                    } else {
                        // Fallback to sensor readings
                        todayReadings
                            .asSequence()
                            .filter { it.source == "SENSOR" }
                            .map { it.stepsPerMinute }
                            .sum()
                            .toFloat()
                    }
                }
            }
        }
    }
    
    /**
     * Get average steps per minute over the first 5 SENSOR readings
     * Based on SENSOR data only
     */
    fun getStepsPerMinuteFlow(): Flow<Float> {
        return database.stepReadingDao().getAllReadings().map { readings ->
            // Use SENSOR data for per-minute display
            val recentReadings = readings
                .filter { it.source == "SENSOR" }
                .take(5)
            // average() of an empty list is NaN, so an empty list returns 0 instead.
            if (recentReadings.isEmpty()) {
                0f
            } else {
                recentReadings.map { it.stepsPerMinute }.average().toFloat()
            }
        }
    }
    
    /**
     * Get count of unsynced readings
     */
    fun getUnsyncedCount(): Flow<Int> {
        return database.stepReadingDao().getUnsyncedCount()
    }
    
    /**
     * Get all readings
     */
    fun getAllReadings(): Flow<List<StepReading>> {
        return database.stepReadingDao().getAllReadings()
    }
    
    /**
     * Get the start of the current day in milliseconds
     */
    private fun getStartOfDayTimestamp(): Long {
        // This uses the default time zone, so "today" follows the device's clock.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
    
    // These properties delegate to the flow versions
    
    @Deprecated("Use getTotalStepsFlow()", ReplaceWith("getTotalStepsFlow()"))
    val totalSteps: Flow<Float>
        get() = getTotalStepsFlow()
    
    @Deprecated("Use getStepsPerMinuteFlow()", ReplaceWith("getStepsPerMinuteFlow()"))
    val stepsPerMinute: Flow<Float>
        get() = getStepsPerMinuteFlow()
}
