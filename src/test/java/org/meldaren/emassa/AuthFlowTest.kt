/*
 * Drives MainActivity through Compose semantics under Robolectric. Each test starts with StandIn
 * started and reset, and with emassa_prefs cleared and then filled by the lambda given to
 * startedWith, all before the activity launches. startedWith returns a RuleChain whose outer
 * ExternalResource runs ahead of the compose rule. The chain is registered as the @Rule, and the
 * inner rule is kept for driving the UI. Text fields are found by their set-text action, either by
 * index or by a label substring. The tests then check both the screen text and what ended up in
 * prefs or StandIn.
 */
package org.meldaren.emassa

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.meldaren.emassa.stubs.StandIn
import org.robolectric.annotation.Config

/**
 * A custom getter, so each use fetches the prefs again from the application context of the running
 * test rather than holding one captured instance.
 */
private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
    .getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)

/**
 * Milliseconds in one day, 86,400,000, used to backdate last_weight_height_update.
 */
private const val DAY = 24 * 60 * 60 * 1000L

/** MainActivity started after [stored] was written to emassa_prefs, on a reset stand-in. */
private fun startedWith(stored: (android.content.SharedPreferences.Editor) -> Unit): Pair<RuleChain, AndroidComposeTestRule<*, MainActivity>> {
    val rule = createAndroidComposeRule<MainActivity>()
    // RuleChain.outerRule makes before() run ahead of the compose rule's activity launch, so
    // StandIn and prefs are ready when the app first reads them. commit() writes synchronously, so
    // the values are on disk before the activity starts.
    val setUp = object : ExternalResource() {
        override fun before() {
            StandIn.start()
            StandIn.reset()
            prefs.edit().clear().also(stored).commit()
        }
    }
    // Both halves are needed: first must be the @Rule so the setup runs, and second is what the
    // tests click and wait on.
    return RuleChain.outerRule(setUp).around(rule) to rule
}

/**
 * Polls for up to 10 s for any node containing text. waitUntil throws on timeout, so every call
 * also asserts that the text appears.
 */
private fun AndroidComposeTestRule<*, *>.waitForText(text: String) = waitUntil(10_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Editable nodes in semantics-tree order, so an index only holds for the screen currently shown.
 */
private fun AndroidComposeTestRule<*, *>.field(index: Int): SemanticsNodeInteraction =
    onAllNodes(hasSetTextAction())[index]

/**
 * onNode expects exactly one match, so the label substring must pick out a single field.
 */
private fun AndroidComposeTestRule<*, *>.labelled(label: String): SemanticsNodeInteraction =
    onNode(hasSetTextAction() and hasText(label, substring = true))

/** Start signed out: sign-in, sign-up and the first weight/height, through the server stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone screen: the weight/height card is taller than the default
class AuthFlowTest {
    // The lambda stores nothing, so every test here starts signed out.
    private val started = startedWith {}
    private val rule = started.second

    @get:Rule
    val chain: RuleChain = started.first

    /** Types the e-mail, asks for a code and types the one the stand-in mailed, spoilt if [wrong]. */
    private fun signIn(email: String, wrong: Boolean = false) {
        rule.waitForText("Acessar Conta")
        rule.field(0).performTextInput(email)
        rule.onNodeWithText("Enviar código").performClick()
        // The code field only appears after the code is requested. Until there are two editable
        // nodes, field(1) would not exist.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        // With wrong set, a 9 is appended, so the typed code differs from the one StandIn recorded
        // for this e-mail.
        rule.field(1).performTextInput(StandIn.lastCode(email)!! + if (wrong) "9" else "")
        rule.onNodeWithText("Entrar").performClick()
    }

    @Test
    fun firstSignInAsksWeightAndHeightThenSavesAndSendsThem() {
        StandIn.createUser("ana@example.com", "Ana", "Lima")
        signIn("ana@example.com")

        rule.waitForText("Bem-vindo!")
        assertNotNull(prefs.getString("auth_token", null))
        // A decimal keyboard with a comma, as in Portuguese.
        rule.labelled("Peso (kg)").performTextReplacement("70,5")
        rule.labelled("Altura (cm)").performTextReplacement("170")
        rule.onNodeWithText("CONTINUAR").performClick()

        rule.waitForText("Perfil")
        // The comma input 70,5 is stored in prefs with a dot. The same value reaches StandIn's
        // user as the Double 70.5, and the height as 170.0.
        assertEquals("70.5", prefs.getString("user_weight", null))
        val user = StandIn.user("ana@example.com")!!
        assertEquals(70.5, user.weight)
        assertEquals(170.0, user.height)
    }

    @Test
    fun signInWithWeightStoredThisMonthGoesHomeAndLeavesSignInBehind() {
        // The last update is backdated one day, so the monthly weight/height prompt is not due and
        // sign-in leads straight to the Perfil screen.
        prefs.edit().putString("user_weight", "70")
            .putLong("last_weight_height_update", System.currentTimeMillis() - DAY).commit()
        StandIn.createUser("ana@example.com", "Ana", "Lima")
        signIn("ana@example.com")

        rule.waitForText("Perfil")
        // Back from home leaves the app: sign-in is no longer on the stack.
        val activity = rule.activity
        // Back is dispatched on the UI thread. isFinishing being true means nothing was left on
        // the stack to return to.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongCodeShowsTheError() {
        StandIn.createUser("ana@example.com", "Ana", "Lima")
        signIn("ana@example.com", wrong = true)

        // The rejected code shows up as text containing the HTTP status 400. The sign-in screen
        // stays, and no auth_token is stored.
        rule.waitForText("400")
        rule.onNodeWithText("Acessar Conta").assertExists()
        assertNull(prefs.getString("auth_token", null))
    }

    @Test
    fun signUpThenConfirmingTheEmailLandsOnSignIn() {
        rule.waitForText("Acessar Conta")
        rule.onNodeWithText("Não tem uma conta? Cadastre-se").performClick()
        rule.waitForText("Criar Conta")
        rule.field(0).performTextInput("Rui")
        rule.field(1).performTextInput("Sousa")
        // Without .com the e-mail is not accepted and Cadastrar stays disabled. The later
        // performTextInput appends to the text already in the field rather than replacing it.
        rule.field(2).performTextInput("rui@example")
        rule.field(3).performTextInput("15031990")
        rule.field(4).performTextInput("82999998888")
        rule.onNodeWithText("Cadastrar").performScrollTo().assertIsNotEnabled()
        rule.field(2).performTextInput(".com")
        rule.onNodeWithText("Cadastrar").performScrollTo().performClick()

        rule.waitForText("Código enviado!")
        rule.onNodeWithText("Continuar").performClick()
        rule.waitForText("Digite o código enviado para rui@example.com")
        rule.field(0).performTextInput(StandIn.lastCode("rui@example.com")!!)
        rule.onNodeWithText("Confirmar").performClick()

        rule.waitForText("Acessar Conta")
        val user = StandIn.user("rui@example.com")!!
        assertTrue(user.confirmed)
        assertEquals("Rui Sousa", user.name)
        // The name is the first and last name joined by a space. The 11 typed phone digits are
        // stored with +55 in front.
        assertEquals("+5582999998888", user.phone)
    }
}

/** Start signed in with weight and height over a month old: the monthly update comes first. */
@RunWith(AndroidJUnit4::class)
class MonthlyWeightHeightTest {
    /**
     * This lambda runs inside before(), after StandIn.reset, so the user created here survives
     * into the test. The token it returns goes straight into prefs as a signed-in session.
     */
    private val started = startedWith {
        it.putString("auth_token", StandIn.createUser("ana@example.com", "Ana", "Lima"))
            .putString("user_weight", "70").putString("user_height", "170")
            .putLong("last_weight_height_update", System.currentTimeMillis() - 40 * DAY)
    }
    private val rule = started.second

    @get:Rule
    val chain: RuleChain = started.first

    @Test
    fun outOfRangeWeightShowsTheErrorAndKeepsSaveDisabled() {
        rule.waitForText("Atualização Mensal")
        // Replacing the weight with 10 puts it below the allowed range. The test then checks the
        // error text, the disabled button, and that StandIn logged no PUT /api/customer request.
        rule.labelled("Peso (kg)").performTextReplacement("10")
        rule.waitForText("Peso deve estar entre 20 e 300 kg")
        rule.onNodeWithText("ATUALIZAR").assertIsNotEnabled()
        assertEquals(0, StandIn.requests.count { it == "PUT /api/customer" })
    }
}
