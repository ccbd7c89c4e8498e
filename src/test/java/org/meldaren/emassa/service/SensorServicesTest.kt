/*
 * Runs StepCounterService and RawAccelerationService through Robolectric service controllers,
 * delivering events to their listeners through the SensorManager shadow. The step test replaces
 * AppDatabase's INSTANCE and the service's serviceScope by reflection. This makes database work
 * run inline and puts the service's minute loop on a TestCoroutineScheduler. The other tests cover
 * the path with no step sensor, and the acceleration CSV written to the external files dir.
 */
package org.meldaren.emassa.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.utils.StepsDataSource.HEALTH_CONNECT
import org.meldaren.emassa.utils.StepsDataSource.SENSOR
import org.meldaren.emassa.utils.StepsDataSourcePreference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** StepCounterService and RawAccelerationService on Robolectric's sensors. */
@RunWith(AndroidJUnit4::class)
class SensorServicesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val sensors = shadowOf(context.getSystemService(SensorManager::class.java))

    /**
     * A sensor only exists once added to the shadow, which is why the test that adds none sees no
     * step sensor.
     */
    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }

    private fun send(sensor: Sensor, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())

    @Test
    fun stepServiceStoresEachMinutesSensorStepsAndSkipsWhileHealthConnectIsTheSource() = runBlocking {
        // Queries run inline and the minute loop on virtual time: each minute is stored within its step.
        val db = Room.databaseBuilder(context, AppDatabase::class.java, "emassa_database")
            .setQueryExecutor { it.run() }.allowMainThreadQueries().build()
        // Set before create(), so the service gets this inline database rather than building its
        // own. The reflection depends on the private field name INSTANCE.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, db)
        val clock = TestCoroutineScheduler()
        val controller = Robolectric.buildService(StepCounterService::class.java)
        // Replaced before create(), so anything the service launches runs on the scheduler's
        // virtual time.
        StepCounterService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }
            .set(controller.get(), CoroutineScope(StandardTestDispatcher(clock) + SupervisorJob()))
        val counter = sensor(Sensor.TYPE_STEP_COUNTER)
        controller.create()
        // Runs the work queued during create(), so the listener and minute loop are in place
        // before events arrive.
        clock.runCurrent()
        // Sends each cumulative total, then advances 60 s of virtual time so exactly one minute
        // closes and is stored.
        fun minute(vararg totals: Float) {
            totals.forEach { send(counter, it) }
            clock.advanceTimeBy(60_000)
            clock.runCurrent()
        }

        // 1000 sets the base and 1030 gives 30 steps. The minute is stored with total 30 and 30
        // per minute.
        minute(1000f, 1030f)
        StepsDataSourcePreference.set(context, HEALTH_CONNECT)
        minute(1050f)
        StepsDataSourcePreference.set(context, SENSOR)
        minute(1055f)

        val stored = db.stepReadingDao().getUnsyncedReadings().sortedBy { it.id }
        // The HEALTH_CONNECT minute stores nothing, but its 1050 is still seen. The next stored
        // row therefore has total 1055 - 1000 = 55 and only 1055 - 1050 = 5 per minute.
        assertEquals(listOf("30 30 SENSOR", "55 5 SENSOR"), stored.map { "${it.totalSteps} ${it.stepsPerMinute} ${it.source}" })
        controller.destroy()
        // destroy() unregisters the service from the SensorManager.
        assertFalse(sensors.hasListener(controller.get()))
    }

    @Test
    fun stepServiceWithoutAStepSensorStopsWithItsMessage() {
        // No step sensor was added, so create() shows the toast and stops the service itself,
        // after a foreground notification has been posted.
        val service = Robolectric.buildService(StepCounterService::class.java).create().get()
        assertEquals("Este dispositivo não possui sensor de passos", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun accelerationReachesTheDaysCsvWhenTheBufferFillsAndOnStopAtAChildsRate() {
        // A birth date eight years back, in the dd/MM/yyyy form kept in prefs.
        val birth = LocalDate.now().minusYears(8).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).edit().putString("user_birth_date", birth).commit()
        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        val controller = Robolectric.buildService(RawAccelerationService::class.java).create().startCommand(0, 1)
        // The log line containing ~100 Hz shows the sampling rate chosen for that age.
        assertTrue(ShadowLog.getLogsForTag("RawAccelerationService").any { "~100 Hz" in it.msg })

        // 501 samples: the first 500 fill the buffer and are written, giving the header plus 500
        // lines. The 501st stays in memory.
        repeat(501) { send(accelerometer, it.toFloat(), 0f, 9.8f) }
        val file = File(context.getExternalFilesDir(null), "accel_${LocalDate.now()}.csv")
        assertEquals(listOf("timestamp,x,y,z", 501), listOf(file.readLines().first(), file.readLines().size))
        controller.destroy()
        assertEquals(listOf(502, ",500.0,0.0,9.8"), listOf(file.readLines().size, file.readLines().last().takeLast(14)))
    }
}
