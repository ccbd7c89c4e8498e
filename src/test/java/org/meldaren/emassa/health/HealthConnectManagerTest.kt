package org.meldaren.emassa.health

import androidx.health.connect.client.records.StepsRecord
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.stubs.HcRecords
import org.meldaren.emassa.stubs.HealthConnectStandIn

@RunWith(AndroidJUnit4::class)
class HealthConnectManagerTest {
    private val zone = ZoneId.systemDefault()
    private fun day(daysAgo: Long) = LocalDate.now().minusDays(daysAgo)

    /**
     * The start instant comes from the system zone while both offsets are given as UTC. The
     * metadata id r<daysAgo>-<hour> keeps each record's id distinct.
     */
    private fun steps(daysAgo: Long, hour: Int, count: Long, pkg: String): StepsRecord {
        val start = day(daysAgo).atTime(hour, 0).atZone(zone).toInstant()
        return StepsRecord(start, ZoneOffset.UTC, start.plusSeconds(600), ZoneOffset.UTC, count,
            HcRecords.metadata("r$daysAgo-$hour", pkg))
    }

    @After fun clear() = HealthConnectStandIn.reset()

    @Test
    fun readStepsGroupsByDayWithTheDominantSource() = runBlocking {
        HealthConnectStandIn.client.records += listOf(
            steps(1, 9, 3000, "com.google.android.apps.fitness"),
            steps(1, 10, 1000, "com.other.app"),
            steps(1, 11, 1500, "com.other.app"),
            steps(2, 12, 480, "com.other.app"),
            steps(10, 12, 9999, "com.other.app"), // outside the 7 days
        )

        val days = HealthConnectManager(ApplicationProvider.getApplicationContext()).readSteps(7)

        // Day 1 sums 3000+1000+1500 = 5500 across packages. The fitness package's 3000 outweighs
        // the other package's 2500, so it names the source. The third field divides the total by
        // 960, giving 480/960 = 0.5 on day 2. The record from 10 days back is dropped.
        assertEquals(
            listOf(
                DailySteps(day(1).atStartOfDay(zone).toInstant(), 5500, 5500 / 960.0, "HEALTH_CONNECT:Google Fit"),
                DailySteps(day(2).atStartOfDay(zone).toInstant(), 480, 0.5, "HEALTH_CONNECT:com.other.app"),
            ),
            days,
        )
    }
}
