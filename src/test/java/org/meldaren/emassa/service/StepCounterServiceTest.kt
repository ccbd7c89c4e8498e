package org.meldaren.emassa.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.utils.StepsDataSource
import org.meldaren.emassa.utils.StepsDataSourcePreference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class StepCounterServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val sensors = shadowOf(context.getSystemService(SensorManager::class.java))

    @After
    fun roomOnItsOwnThreadsAgain() = ArchTaskExecutor.getInstance().setDelegate(null)

    @Test
    fun storesEachMinutesSensorStepsAndSkipsWhileHealthConnectIsTheSource() = runBlocking {
        // Room runs inline, so a minute's reading is stored within the scheduler's step.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = false
        })
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(sensor)
        val clock = TestCoroutineScheduler()
        val controller = Robolectric.buildService(StepCounterService::class.java)
        // The service's minute loop runs on virtual time.
        StepCounterService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }
            .set(controller.get(), CoroutineScope(StandardTestDispatcher(clock) + SupervisorJob()))
        controller.create()
        clock.runCurrent()
        fun total(steps: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(steps)).build()
        )
        fun minute() { clock.advanceTimeBy(60_000); clock.runCurrent() }

        total(1000f); total(1030f); minute()
        StepsDataSourcePreference.set(context, StepsDataSource.HEALTH_CONNECT)
        total(1050f); minute()
        StepsDataSourcePreference.set(context, StepsDataSource.SENSOR)
        total(1055f); minute()

        val readings = AppDatabase.getDatabase(context).stepReadingDao().getUnsyncedReadings().sortedBy { it.id }
        assertEquals(listOf(30 to 30, 55 to 5), readings.map { it.totalSteps to it.stepsPerMinute })
        assertTrue(readings.all { it.source == "SENSOR" })
        controller.destroy()
        assertFalse(sensors.hasListener(controller.get()))
    }

    @Test
    fun withoutAStepSensorTheServiceStopsWithItsMessage() {
        val service = Robolectric.buildService(StepCounterService::class.java).create().get()
        assertEquals("Este dispositivo não possui sensor de passos", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
