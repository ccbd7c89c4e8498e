/*
 * Compose tests of the steps tab, run on MainActivity under Robolectric. The RuleChain runs
 * signedIn before the compose rule starts the activity, so the token, body data and source
 * preference are in place at launch. Each test then seeds step readings into Room or records into
 * HealthConnectStandIn.client, may change the source preference, opens the tab and polls for the
 * expected texts. One test skips the screen and calls StepsViewModel directly under a changed
 * default time zone, which it restores afterwards.
 */
package org.meldaren.emassa.ui.screens

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.units.Length
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.meldaren.emassa.MainActivity
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.stubs.HcRecords
import org.meldaren.emassa.stubs.HealthConnectStandIn
import org.meldaren.emassa.stubs.StandIn
import org.meldaren.emassa.utils.StepsDataSource
import org.meldaren.emassa.utils.StepsDataSourcePreference
import org.meldaren.emassa.viewmodel.HourlyStepsData
import org.meldaren.emassa.viewmodel.StepsViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class StepsScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.getDatabase(context)
    /**
     * Taken once per test instance, in the default zone at construction time. The time-zone test
     * builds its own local times because it changes the zone after this value is set.
     */
    private val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
    /**
     * Noon keeps the instant well inside that local day, away from both midnights.
     */
    private fun daysAgoNoon(n: Long) = LocalDate.now().minusDays(n).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()

    /** A signed-in user on home, an empty database and Health Connect, and the sensor as source. */
    private val signedIn = object : ExternalResource() {
        override fun before() {
            StandIn.start()
            StandIn.reset()
            HealthConnectStandIn.reset()
            // Room's clearAllTables refuses to run on the main thread, which is the test thread
            // here. So it runs on a worker thread, and the join waits for it to finish.
            thread { db.clearAllTables() }.join()
            // commit writes synchronously, so the value createUser returns is stored as
            // auth_token, together with the body data, before the compose rule launches
            // MainActivity.
            context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).edit()
                .putString("auth_token", StandIn.createUser("rui@example.com", "Rui", "Lima"))
                .putString("user_weight", "70.0").putString("user_height", "175.0")
                .putLong("last_weight_height_update", System.currentTimeMillis())
                .commit()
            // Tests that need another source set it again before opening the tab.
            StepsDataSourcePreference.set(context, StepsDataSource.SENSOR)
        }

        override fun after() = HealthConnectStandIn.reset()
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule(signedIn).around(rule): signedIn.before runs before the activity starts, and its
     * after runs once the activity is closed.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(signedIn).around(rule)

    /**
     * Polls for up to 10 s for any node whose text contains the string, and fails on timeout.
     * Substring matching lets a label be found inside a longer text.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Needs exactly one scrollable container on screen. Scrolling composes list items below the
     * fold, so later assertions can find them.
     */
    private fun scrollTo(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    }

    private fun openStepsTab() {
        rule.onNodeWithText("Pasos").performClick()
    }

    /**
     * Stores the count in stepsPerMinute, with totalSteps 0. The expected figures below are sums
     * of these per-reading counts: 1200 and 800 are shown as 2000.
     */
    private fun sensorReading(at: Instant, steps: Int) = runBlocking {
        db.stepReadingDao().insert(StepReading(timestamp = at.toEpochMilli(), totalSteps = 0, stepsPerMinute = steps))
    }

    @Test
    fun sensorDayWeekGoalAndHourlyChart() {
        // Two readings, at local midnight and just after it, both count as today: 2000 steps. The
        // asserted figures imply 0.75 m per step, so 2000 steps give 1.50 km, and 1200 steps in a
        // later test give 0.90 km.
        sensorReading(todayStart, 1200)
        sensorReading(todayStart.plusMillis(1), 800)
        // Two days back, so it enters the week but not today. The week total is 1200 + 800 + 3000
        // = 5000, and 5000 / 7 ≈ 714.3 is shown as 714 per day.
        sensorReading(daysAgoNoon(2), 3000)
        openStepsTab()

        waitForText("Distância: 1.50 km")
        rule.onNodeWithText("2000").assertExists()
        rule.onNodeWithText("Calorias: 80 kcal").assertExists()
        scrollTo("Média")
        rule.onNodeWithText("Total: 5000 passos").assertExists()
        rule.onNodeWithText("Média: 714 passos/dia").assertExists()

        // The goal takes only a positive number; its percentage follows.
        rule.onNodeWithContentDescription("Alterar meta diária").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("0")
        rule.onNodeWithText("Salvar").assertIsNotEnabled()
        // Replacement, not input: typing would append to the 0 and give 04000.
        rule.onNode(hasSetTextAction()).performTextReplacement("4000")
        rule.onNodeWithText("Salvar").performClick()
        // 2000 of 4000 steps is 50%.
        waitForText("50% da meta")
        rule.onNodeWithText("Meta: 4000 passos").assertExists()
        // A second goal replaces the first.
        rule.onNodeWithContentDescription("Alterar meta diária").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("8000")
        rule.onNodeWithText("Salvar").performClick()
        // 2000 of 8000 steps is 25%.
        waitForText("25% da meta")
        rule.onNodeWithText("Meta: 8000 passos").assertExists()

        scrollTo("12h")
        // Counts the nodes whose text contains ":00", taken as hour labels. The default 24h view
        // has 24 of them, and choosing 12h leaves 12. waitUntil allows for recomposition.
        fun hourLabels() = rule.onAllNodes(hasText(":00", substring = true)).fetchSemanticsNodes().size
        rule.waitUntil(10_000) { hourLabels() == 24 }
        rule.onNodeWithText("12h").performClick()
        rule.waitUntil(10_000) { hourLabels() == 12 }
        rule.onNodeWithText("24h").performClick()
        rule.waitUntil(10_000) { hourLabels() == 24 }
    }

    @Test
    fun hourlyChartInAutoWithoutHealthConnectShowsTheSensorSinceYesterday() = runBlocking {
        StepsDataSourcePreference.set(context, StepsDataSource.AUTO)
        // A zone where it is now 03:xx, so the last 24 hours begin at 04:00 yesterday.
        val offset = Math.floorMod(3 - ZonedDateTime.now(ZoneOffset.UTC).hour, 24).let { if (it > 11) it - 24 else it }
        val zone = TimeZone.getDefault()
        // ZoneId.systemDefault() follows this default, so the view model and the times below use
        // the new zone.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
        try {
            // 04:01 yesterday falls in the first hour of the window, 04:00 to 05:00.
            sensorReading(LocalDate.now().minusDays(1).atTime(4, 1).atZone(ZoneId.systemDefault()).toInstant(), 70)
            // Built directly with the Application, bypassing the screen.
            val viewModel = StepsViewModel(context as Application)
            viewModel.loadHourlyData(true)
            // The first entry is that hour: hour 4, with the reading's 70 steps and the label
            // 04:00.
            assertEquals(HourlyStepsData(4, 70, "04:00"), viewModel.hourlyData.value.first())
        } finally {
            // Restored even when the test fails, so later tests keep the machine's zone.
            TimeZone.setDefault(zone)
        }
    }

    /**
     * The permission test checks that the app requests exactly this set.
     */
    private val readPermissions = setOf("android.permission.health.READ_STEPS", "android.permission.health.READ_DISTANCE")

    /**
     * Record ids r0, r1, and so on come from how many records the client already holds. Each
     * record added one at a time therefore gets its own id.
     */
    private fun meta() = HcRecords.metadata("r${HealthConnectStandIn.client.records.size}", "com.google.android.apps.fitness")

    @Test
    fun healthConnectStepsComeFromItsRecords() {
        // Only Health Connect counts here: the 999 sensor steps stored next must not appear, so
        // 4000 is shown, not 4999.
        StepsDataSourcePreference.set(context, StepsDataSource.HEALTH_CONNECT)
        sensorReading(todayStart, 999)
        val hc = HealthConnectStandIn.client
        // Each record spans one minute from its start, with UTC offsets.
        fun steps(start: Instant, count: Long) = StepsRecord(start, ZoneOffset.UTC, start.plusSeconds(60), ZoneOffset.UTC, count, meta())
        hc.records += steps(todayStart, 3000)
        hc.records += steps(todayStart.plusMillis(1), 1000)
        hc.records += steps(daysAgoNoon(1), 1500)
        // 2500 m is read as its own distance and shown as 2.50 km, not the 3.00 km that 4000 steps
        // at 0.75 m would give.
        hc.records += DistanceRecord(todayStart, ZoneOffset.UTC, todayStart.plusSeconds(60), ZoneOffset.UTC, Length.meters(2500.0), meta())
        // Without these grants, the screen asks for permission instead, as in the next test.
        hc.grantedPermissions = readPermissions
        openStepsTab()

        waitForText("Distância: 2.50 km")
        rule.onNodeWithText("4000").assertExists()
        scrollTo("Média")
        // 4000 steps today plus 1500 yesterday.
        rule.onNodeWithText("Total: 5500 passos").assertExists()
    }

    @Test
    fun healthConnectWithoutPermissionAsksForIt() {
        StepsDataSourcePreference.set(context, StepsDataSource.HEALTH_CONNECT)
        openStepsTab()

        waitForText("Conceder Permissões")
        rule.onNodeWithText("Conceder Permissões").performClick()
        // Robolectric records the activity's last permission request. Comparing as sets ignores
        // order.
        val requested = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toSet()
        assertEquals(readPermissions, requested)

        // The phone's sensor can be chosen instead; the button then checks for a step counter.
        sensorReading(todayStart, 1200)
        // The choices' radio buttons in order: Automático, Sensor do telefone, Health Connect.
        rule.onAllNodes(isSelectable() and hasAnySibling(hasText("Sensor do telefone")))[1].performClick()
        assertEquals(StepsDataSource.SENSOR, StepsDataSourcePreference.get(context))
        rule.onNodeWithText("Verificar sensor nativo").performClick()
        // Robolectric's SensorManager has no step counter at first, so the check shows a toast
        // saying none is available.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Sensor de passos não disponível" }
        // Registering a step counter lets the second check switch to the sensor data: 1200 steps
        // and 0.90 km.
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        rule.onNodeWithText("Verificar sensor nativo").performClick()
        waitForText("Distância: 0.90 km")
        rule.onNodeWithText("1200").assertExists()
    }

    @Test
    fun searchModeExportsTheReadings() {
        // The exported row carries this same millisecond value.
        val at = todayStart.toEpochMilli()
        runBlocking { db.stepReadingDao().insert(StepReading(timestamp = at, totalSteps = 1500, stepsPerMinute = 42)) }
        openStepsTab()
        rule.onNodeWithContentDescription("Busca de contadores").performClick()
        // Search mode lists each reading with its per-minute rate.
        waitForText("42/min")

        rule.onNodeWithText("Exportar").performClick()
        // The toast is posted to the main looper from the export's coroutine.
        rule.waitUntil(10_000) {
            // Idling runs the queued main-looper tasks, so the toast is shown before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.startsWith("CSV exportado") == true
        }
        // The toast text ends with the path of the written file.
        val file = File(ShadowToast.getTextOfLatestToast().removePrefix("CSV exportado: "))
        // A header, then one row per reading, with the source named SENSOR.
        assertEquals(listOf("timestamp,totalSteps,stepsPerMinute,source", "$at,1500,42,SENSOR"), file.readLines())
        // Written directly in the app's external files directory.
        assertTrue(file.parentFile == context.getExternalFilesDir(null))
    }
}
