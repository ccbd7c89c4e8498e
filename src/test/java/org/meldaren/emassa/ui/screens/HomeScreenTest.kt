/*
 * Launches MainActivity with a signed-in user on home and checks four flows: the period summary
 * built from rows written to Room, the usage-access prompt and per-category screen time from the
 * usage-stats shadow, adding and deleting an activity at StandIn, and opening a report's details.
 * The signedIn rule runs before the activity rule. It clears the database, denies usage access and
 * stores a recent weight and height so the app opens on home. Data seeded after launch is only
 * shown once the test re-enters a tab or presses refresh.
 */
package org.meldaren.emassa.ui.screens

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDate
import java.time.ZoneId
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.meldaren.emassa.MainActivity
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.Goal
import org.meldaren.emassa.data.local.ScreenTimeRecord
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.network.AnthropometricApi
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.CreateAnthropometricRequest
import org.meldaren.emassa.signInAtStandIn
import org.meldaren.emassa.stubs.StandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.getDatabase(context)

    /** A signed-in user on home, an empty Room database and no usage access. */
    private val signedIn = object : ExternalResource() {
        override fun before() {
            StandIn.start()
            StandIn.reset()
            // Room rejects clearAllTables on the main thread, so the call runs on a separate
            // thread that is joined before setup goes on.
            thread { db.clearAllTables() }.join()
            // Usage access starts out denied, which is why the screen-time tab first offers
            // "Permitir acesso".
            usageAccess(AppOpsManager.MODE_IGNORED)
            // WorkManager keeps the first test's context; its workers would build ApiClient with it.
            WorkManagerTestInitHelper.initializeTestWorkManager(context)
            signInAtStandIn(context, StandIn.createUser("bia@example.com", "Bia", "Reis"))
            // A weight, a height and a fresh last_weight_height_update are stored together, which
            // lets the app open on home.
            context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_weight", "60.0").putString("user_height", "165.0")
                .putLong("last_weight_height_update", System.currentTimeMillis())
                .commit()
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(signedIn).around(rule)

    private fun usageAccess(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, mode)

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun scrollTo(text: String) {
        // Finds the scrollable container and scrolls until a node containing the text is composed.
        // It throws if none matches, and the activity test relies on that inside runCatching.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    }

    /**
     * Noon keeps each reading, and the readings a few minutes after it, well inside the same local
     * day.
     */
    private fun noon(daysAgo: Long) =
        LocalDate.now().minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun summaryShowsTheReadingsOfThePeriod() {
        runBlocking {
            val steps = db.stepReadingDao()
            // Two days ago the sensor minutes add up: 1200 + 800 = 2000 steps.
            steps.insert(StepReading(timestamp = noon(2), totalSteps = 0, stepsPerMinute = 1200))
            steps.insert(StepReading(timestamp = noon(2) + 60_000, totalSteps = 0, stepsPerMinute = 800))
            // A Health Connect day counts its latest total, not its sensor minutes.
            steps.insert(StepReading(timestamp = noon(3), totalSteps = 500, stepsPerMinute = 0, source = "HEALTH_CONNECT"))
            steps.insert(StepReading(timestamp = noon(3) + 60_000, totalSteps = 1200, stepsPerMinute = 40, source = "HEALTH_CONNECT"))
            // This sensor row shares its day with HEALTH_CONNECT rows, so the test expects it not
            // to add to that day's 1200.
            steps.insert(StepReading(timestamp = noon(3) + 120_000, totalSteps = 0, stepsPerMinute = 100))
            // Twenty days back is outside the first period shown but inside the month: 3200 + 3000
            // = 6200.
            steps.insert(StepReading(timestamp = noon(20), totalSteps = 0, stepsPerMinute = 3000))
            val screenTime = db.screenTimeDao()
            screenTime.insert(ScreenTimeRecord(date = LocalDate.now().toString(), durationMinutes = 30))
            // Of the two rows for today, the expected totals count only the later 45 minutes:
            // 45min at first, then 45 + 60 = 105min for the month.
            screenTime.insert(ScreenTimeRecord(date = LocalDate.now().toString(), durationMinutes = 45))
            screenTime.insert(ScreenTimeRecord(date = LocalDate.now().minusDays(20).toString(), durationMinutes = 60))
            // A 1500-step goal. The month view is expected to report exactly one day that reached
            // it.
            db.goalDao().insert(Goal(userId = "u", type = "steps", value = 1500))
        }
        // Entering the tab again reads the new rows.
        rule.onNodeWithText("Atividades").performClick()
        rule.onNodeWithText("Resumo").performClick()

        // 2000 + 1200 = 3200 steps. The same summary is expected to show 2.4 km and 128 kcal.
        waitForText("3200")
        listOf("2.4 km", "128 kcal", "45min").forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithText("Mês").performClick()
        waitForText("6200")
        rule.onNodeWithText("105min").assertExists()
        scrollTo("Dias com meta")
        rule.onNodeWithText("Dias com meta de passos: 1").assertExists()
    }

    @Test
    fun screenTimeAsksForAccessThenShowsCategories() {
        rule.onNodeWithText("Tempo de tela").performClick()
        waitForText("Permitir acesso")
        rule.onNodeWithText("Permitir acesso").performClick()
        // generateSequence keeps taking recorded intents until none are left, so the settings
        // intent is found even if other activities were started before it.
        val started = generateSequence { shadowOf(context as Application).nextStartedActivity }
        assertTrue(started.any { it.action == Settings.ACTION_USAGE_ACCESS_SETTINGS })

        shadowOf(context.packageManager).apply {
            // An installed package with a label and an icon lets the screen name and draw the app
            // behind the usage stats.
            installPackage(PackageInfo().apply {
                packageName = "com.instagram.android"
                applicationInfo = ApplicationInfo().apply {
                    packageName = "com.instagram.android"
                    nonLocalizedLabel = "Instagram"
                }
            })
            setApplicationIcon("com.instagram.android", ColorDrawable())
        }
        val now = System.currentTimeMillis()
        // Thirty minutes in the foreground within the last hour, recorded for INTERVAL_BEST.
        shadowOf(context.getSystemService(UsageStatsManager::class.java)).addUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName("com.instagram.android")
                .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now)
                .setTotalTimeInForeground(30 * 60_000L).setLastTimeUsed(now).build()
        )
        // Access is granted only once the data is in place, and the refresh button then makes the
        // screen read it.
        usageAccess(AppOpsManager.MODE_ALLOWED)
        rule.onNodeWithContentDescription("Refresh data").performClick()

        // scrollTo needs a scrollable node, so the test waits for one to appear first.
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        scrollTo("Uso por categoria")
        // The row of getCategorySummaryForHome under its title, then the apps by category.
        waitForText("Redes Sociais")
        // Today's row of the last 7 days, granted today, and the category's row.
        rule.onAllNodesWithText("0h 30min").assertCountEquals(2)
        scrollTo("Instagram")
    }

    @Test
    fun activityIsAddedListedAndDeleted() {
        rule.onNodeWithText("Atividades").performClick()
        rule.onNodeWithText("Escolha a atividade").performClick()
        waitForText("Corrida")
        rule.onNodeWithText("Corrida").performClick()
        rule.onNode(hasText("Duração (min)") and hasSetTextAction()).performTextInput("30")
        // A date in another form than the label's is not sent.
        val date = rule.onNode(hasText("Data (AAAA-MM-DD)") and hasSetTextAction())
        val today = LocalDate.now()
        // A DD/MM/YYYY date differs from the AAAA-MM-DD form in the label. The button stays
        // disabled, and the click sends nothing, as the request check confirms.
        date.performTextReplacement("%02d/%02d/%d".format(today.dayOfMonth, today.monthValue, today.year))
        rule.onNodeWithText("Adicionar atividade").assertIsNotEnabled().performClick()
        assertTrue(StandIn.requests.none { it.startsWith("POST /api/my-activity") })
        // A LocalDate prints as ISO yyyy-MM-dd, the form the label asks for.
        date.performTextReplacement("$today")
        rule.onNodeWithText("Adicionar atividade").performClick()

        // scrollTo throws while the new row is missing, and runCatching turns each throw into
        // another poll until the row appears.
        rule.waitUntil(10_000) { runCatching { scrollTo("30 min · $today") }.isSuccess }
        scrollTo("1 atividades")
        // The month header uses a zero-padded month and the year, separated by a slash.
        rule.onNodeWithText("%02d/%d".format(today.monthValue, today.year)).assertExists()

        rule.onNodeWithContentDescription("Excluir atividade").performClick()
        // The test waits until the row is gone, then confirms that a DELETE reached StandIn.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("30 min · $today")).fetchSemanticsNodes().isEmpty() }
        assertTrue(StandIn.requests.any { it.startsWith("DELETE /api/my-activity/") })
    }

    @Test
    fun reportOpensItsDetails() {
        runBlocking {
            // The record is created through the app's own API client before Reports is opened, so
            // the first load of the list already holds it.
            ApiClient.create(context).create(AnthropometricApi::class.java).create(
                CreateAnthropometricRequest(null, 70.0, 175.0, null, null, null, null, null, "Avaliação inicial")
            )
        }
        rule.onNodeWithText("Relatórios").performClick()
        waitForText("Antropometria")
        rule.onNodeWithText("Antropometria", substring = true).performClick()

        waitForText("Observações: Avaliação inicial")
        // 70 / 1.75² ≈ 22.857, shown with two decimals as 22.86. The field keys are expected to
        // appear as the raw words weight and bmi.
        listOf("weight", "70.00", "bmi", "22.86").forEach { rule.onNodeWithText(it).assertExists() }
        scrollTo("Fechar")
        rule.onNodeWithText("Fechar").performClick()
        waitForText("Antropometria")
        // After Fechar the list is shown again and the details text is gone.
        rule.onNodeWithText("Observações: Avaliação inicial").assertDoesNotExist()
    }
}
