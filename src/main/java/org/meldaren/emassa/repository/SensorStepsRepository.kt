package org.meldaren.emassa.repository

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.StepReading

/**
 * Steps from the phone's sensor: the SENSOR rows of step_readings, one minute's steps per row
 * (stepsPerMinute), as StepCounterService writes them.
 */
class SensorStepsRepository(context: Context) {
    private val dao = AppDatabase.getDatabase(context).stepReadingDao()
    private val dayNames = listOf("Seg", "Ter", "Qua", "Qui", "Sex", "Sáb", "Dom")

    suspend fun getTodaySteps(): Long {
        val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return getSensorReadingsBetween(todayStart, System.currentTimeMillis()).sumOf { it.stepsPerMinute.toLong() }
    }

    /**
     * The last seven days, oldest first and today last, as (day name, steps).
     */
    suspend fun getWeeklySteps(): List<Pair<String, Int>> {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        return (6 downTo 0).map { daysBack ->
            val day = today.minusDays(daysBack.toLong())
            val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
            // BETWEEN includes its end, so the next midnight is left out.
            val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
            dayNames[day.dayOfWeek.value - 1] to getSensorReadingsBetween(start, end).sumOf { it.stepsPerMinute }
        }
    }

    suspend fun getSensorReadingsBetween(start: Long, end: Long): List<StepReading> =
        dao.getReadingsBetween(start, end).filter { it.source == "SENSOR" }
}
