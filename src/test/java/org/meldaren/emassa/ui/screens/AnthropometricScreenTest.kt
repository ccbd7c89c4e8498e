/*
 * Drives AnthropometricScreen on its own in a plain ComponentActivity against StandIn. Two saved
 * weights must produce the change text, the BMI category and the chart's description. A server
 * failure, on the first load or on a save, must show its HTTP error. setUp signs in a fresh
 * StandIn user before each test, and tearDown clears the failing flag so the next test starts
 * against a working server.
 */
package org.meldaren.emassa.ui.screens

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.meldaren.emassa.network.AuthInterceptor
import org.meldaren.emassa.stubs.StandIn
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AnthropometricScreenTest {
    private val rule = createComposeRule()

    /** The app's manifest has no ComponentActivity (no manifest merger here): register it before the launch. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        base
    }.around(rule)

    @Before
    fun setUp() {
        StandIn.start()
        StandIn.reset()
        // saveToken keeps the token that createUser returned, so the screen's requests are sent as
        // Ana.
        AuthInterceptor.saveToken(ApplicationProvider.getApplicationContext(), StandIn.createUser("ana@example.com", "Ana", "Lima"))
    }

    @After
    fun tearDown() {
        // StandIn is reached statically, so this flag would outlive the test unless it is cleared
        // here.
        StandIn.failing = false
    }

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun submit(weight: String) {
        // hasSetTextAction narrows the label match to the editable field. Scrolling first brings
        // it into view before the text is replaced.
        rule.onNode(hasText("Peso (kg)") and hasSetTextAction()).performScrollTo().performTextReplacement(weight)
        rule.onNodeWithText("SALVAR").performScrollTo().performClick()
    }

    @Test
    fun twoRecordsGiveChangeBmiCategoryAndWeightChart() {
        rule.setContent { AnthropometricScreen(onBack = {}) }
        rule.onNodeWithText("Altura (cm)").performScrollTo().performTextReplacement("175")
        rule.onNodeWithText("Sexo: -").performScrollTo().performClick()
        rule.onNodeWithText("Feminino").performClick()
        submit("70")
        waitForText("Registro salvo com sucesso")
        // Waiting for 70 before the second submit keeps the two records saved in order.
        waitForText("Peso atual: 70.0 kg")
        submit("72")
        waitForText("Peso atual: 72.0 kg")

        // 72.0 − 70.0 = 2.0 kg more than the previous record.
        rule.onNodeWithText("Com 2.0 kg a mais que na última avaliação").assertExists()
        // With 175 cm, 72 / 1.75² ≈ 23.51, shown with one decimal as 23.5 and expected in the
        // healthy band.
        rule.onNodeWithText("IMC: 23.5 Peso saudável").assertExists()
        rule.onNodeWithText("Sexo: Feminino").assertExists()
        val chart = rule.onAllNodes(hasContentDescription("Peso (kg):", substring = true)).fetchSemanticsNodes()
            .single().config[SemanticsProperties.ContentDescription].single()
        // The description lists each point as day/month and weight, oldest first, so the regex
        // checks both records without fixing their dates.
        assertTrue(chart, Regex("Peso \\(kg\\): \\d\\d/\\d\\d 70\\.0, \\d\\d/\\d\\d 72\\.0").matches(chart))
    }

    @Test
    fun failedLoadShowsItsError() {
        StandIn.failing = true
        rule.setContent { AnthropometricScreen(onBack = {}) }
        // failing is set before the screen is composed, so the first history load is the request
        // that fails.
        waitForText("HTTP 500")
    }

    @Test
    fun serverErrorShowsItsMessage() {
        rule.setContent { AnthropometricScreen(onBack = {}) }
        // The empty history has loaded before the server starts failing.
        rule.waitUntil(10_000) {
            "GET /api/anthropometric" in StandIn.requests &&
                rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        StandIn.failing = true
        submit("70")
        waitForText("HTTP 500")
    }
}
