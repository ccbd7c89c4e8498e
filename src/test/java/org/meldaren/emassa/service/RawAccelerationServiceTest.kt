package org.meldaren.emassa.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class RawAccelerationServiceTest {
    @Test
    fun samplesReachTheDaysCsvWhenTheBufferFillsAndOnStopAtTheChildsRate() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val birth = LocalDate.now().minusYears(8).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).edit().putString("user_birth_date", birth).commit()
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)

        val controller = Robolectric.buildService(RawAccelerationService::class.java).create().startCommand(0, 1)
        assertTrue(ShadowLog.getLogsForTag("RawAccelerationService").any { "~100 Hz" in it.msg })
        repeat(501) {
            sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(it.toFloat(), 0f, 9.8f)).build()
            )
        }
        val file = File(context.getExternalFilesDir(null), "accel_${LocalDate.now()}.csv")
        assertEquals("timestamp,x,y,z", file.readLines().first())
        assertEquals(501, file.readLines().size)

        controller.destroy()
        assertEquals(502, file.readLines().size)
        assertTrue(file.readLines().last().endsWith(",500.0,0.0,9.8"))
    }
}
