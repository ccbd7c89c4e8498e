/*
 * Fills the Room database with sensor readings just before and after today's local midnight. It
 * then checks which readings StepCounterManager and SensorStepsRepository count under each
 * StepsDataSource choice. Tables are cleared before each test, and only some tests add the
 * HEALTH_CONNECT row.
 */
package org.meldaren.emassa.sensors

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.repository.SensorStepsRepository
import org.meldaren.emassa.utils.StepsDataSource
import org.meldaren.emassa.utils.StepsDataSourcePreference

/** The step source rules over readings in the app's Room database. */
@RunWith(AndroidJUnit4::class)
class StepSourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = AppDatabase.getDatabase(context)
    private val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * A HEALTH_CONNECT row at midnight with 4000 steps, inserted only by the tests that need it.
     */
    private val healthConnect = StepReading(timestamp = todayStart, totalSteps = 4000, stepsPerMinute = 0, source = "HEALTH_CONNECT")

    @Before
    fun sensorMinutes() = runBlocking {
        withContext(Dispatchers.IO) { db.clearAllTables() }
        // Two sensor rows fall today with 30 and 12 steps per minute. The third sits one
        // millisecond before midnight, so it belongs to yesterday.
        db.stepReadingDao().insertAll(listOf(
            StepReading(timestamp = todayStart, totalSteps = 100, stepsPerMinute = 30),
            StepReading(timestamp = System.currentTimeMillis(), totalSteps = 112, stepsPerMinute = 12),
            StepReading(timestamp = todayStart - 1, totalSteps = 70, stepsPerMinute = 500),
        ))
    }

    @Test
    fun managerTotalFollowsTheChosenSource() = runBlocking {
        val manager = StepCounterManager(context)
        // 42 = 30 + 12, the sum of today's stepsPerMinute values, not of totalSteps (100 and 112).
        assertEquals(42f, manager.getTotalStepsFlow().first()) // AUTO without Health Connect
        db.stepReadingDao().insert(healthConnect)
        // With a HEALTH_CONNECT row present, AUTO switches to its 4000.
        assertEquals(4000f, manager.getTotalStepsFlow().first())
        // The choice is saved in emassa_prefs, and each fresh first() sees the new value.
        StepsDataSourcePreference.set(context, StepsDataSource.SENSOR)
        assertEquals(42f, manager.getTotalStepsFlow().first())
        StepsDataSourcePreference.set(context, StepsDataSource.HEALTH_CONNECT)
        assertEquals(4000f, manager.getTotalStepsFlow().first())
    }

    @Test
    fun sensorRepositoryCountsOnlySensorMinutesPerDay() = runBlocking {
        db.stepReadingDao().insert(healthConnect)
        val repo = SensorStepsRepository(context)
        // The HEALTH_CONNECT row is ignored here, so today is still 42.
        assertEquals(42L, repo.getTodaySteps())
        // Seven days, oldest first. Yesterday holds the 500 from the row one millisecond before
        // midnight.
        assertEquals(listOf(0, 0, 0, 0, 0, 500, 42), repo.getWeeklySteps().map { it.second })
        // Only sensor rows from today's start onward, in time order.
        assertEquals(listOf(30, 12), repo.getSensorReadingsBetween(todayStart, Long.MAX_VALUE).map { it.stepsPerMinute })
    }
}
