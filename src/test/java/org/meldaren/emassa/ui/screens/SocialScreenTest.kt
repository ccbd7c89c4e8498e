/*
 * Runs SocialScreen on its own in a ComponentActivity with two StandIn users, Ana and Bruno. The
 * signed-in user is switched mid-test so each flow is played from both sides: friend requests,
 * pokes and challenges. signIn stores the token and email and builds ApiClient on this context.
 * After a switch the test changes tab, so the screen loads data as the new user. Other tests check
 * that a one-letter search sends nothing and that a server error reaches the tab.
 */
package org.meldaren.emassa.ui.screens

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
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
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.repository.SocialRepository
import org.meldaren.emassa.signInAtStandIn
import org.meldaren.emassa.stubs.StandIn
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SocialScreenTest {
    private val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** No manifest merger here: ComponentActivity is registered before the rule launches it. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        // The lambda runs while the rules are applied and returns base unchanged, so the activity
        // is registered before the compose rule launches it.
        base
    }.around(rule)
    /**
     * Tokens returned by createUser are kept so tests can switch the signed-in user.
     */
    private lateinit var ana: String
    private lateinit var bruno: String

    @Before
    fun setUp() {
        StandIn.start()
        StandIn.reset()
        ana = StandIn.createUser("ana@example.com", "Ana", "Lima")
        bruno = StandIn.createUser("bruno@example.com", "Bruno", "Souza")
        // Every test starts signed in as Ana.
        signIn(ana, "ana@example.com")
    }

    @After
    fun tearDown() {
        // StandIn is reached statically, so the flag is cleared for the next test.
        StandIn.failing = false
    }

    /** The client is built at once on this test's context, before a worker left by an earlier test can. */
    private fun signIn(token: String, email: String) {
        signInAtStandIn(context, token)
        ApiClient.create(context)
        context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).edit().putString("user_email", email).commit()
    }

    /** The tabs scroll sideways: the later ones are off screen until scrolled to. */
    private fun tab(title: String) = rule.onNodeWithText(title).performScrollTo().performClick()

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * StandIn logs each request as a "METHOD path" string, and this waits for an exact entry.
     */
    private fun waitForRequest(request: String) = rule.waitUntil(10_000) { request in StandIn.requests }

    /** Ana and Bruno become friends through the app's repository; Ana stays signed in. */
    private fun befriend() = runBlocking {
        val repo = SocialRepository(context)
        // The request is sent while Ana's token is stored.
        repo.sendFriendRequest(StandIn.user("bruno@example.com")!!.id).getOrThrow()
        signIn(bruno, "bruno@example.com")
        // The same repository then acts as Bruno after signIn, so the single pending request is
        // answered by him.
        repo.respondFriendRequest(repo.getFriendRequests().getOrThrow().single().id, "accept").getOrThrow()
        signIn(ana, "ana@example.com")
    }

    @Test
    fun searchSendsRequestAndAcceptingMakesBothFriends() {
        rule.setContent { SocialScreen() }
        // The search box is matched as the node that accepts text.
        rule.onNode(hasSetTextAction()).performTextReplacement("bru")
        waitForText("bruno@example.com")
        rule.onNodeWithText("Adicionar").performClick()
        waitForRequest("POST /api/friends/request")

        // From here requests carry Bruno's token, and opening Pedidos loads his pending requests.
        signIn(bruno, "bruno@example.com")
        tab("Pedidos")
        waitForText("Ana Lima")
        rule.onNodeWithText("Aceitar").performClick()
        tab("Amigos")
        // After Bruno accepts, "1/1" is expected on his friends tab and later on Ana's.
        waitForText("1/1")
        rule.onNodeWithText("Ana Lima").assertExists()

        signIn(ana, "ana@example.com")
        // Moving to another tab and back makes Amigos reload as Ana.
        tab("Pedidos")
        tab("Amigos")
        waitForText("Bruno Souza")
        rule.onNodeWithText("1/1").assertExists()
    }

    @Test
    fun pokeReachesFriendAndIsMarkedRead() {
        befriend()
        rule.setContent { SocialScreen() }
        tab("Amigos")
        waitForText("Bruno Souza")
        rule.onNodeWithText("Cutucar").performClick()
        waitForRequest("POST /api/pokes")

        signIn(bruno, "bruno@example.com")
        tab("Cutucadas")
        waitForText("Ana Lima cutucou você")
        rule.onNodeWithText("Marcar como lida").performClick()
        waitForText("Lida")
        // Exactly one PUT must have been sent to mark the poke read.
        assertEquals(1, StandIn.requests.count { it.startsWith("PUT /api/pokes/") })
    }

    @Test
    fun challengeIsCreatedAndAcceptedByTheOpponent() {
        befriend()
        rule.setContent { SocialScreen() }
        tab("Amigos")
        waitForText("Bruno Souza")
        rule.onNodeWithText("Desafiar").performClick()
        waitForRequest("POST /api/challenges")
        tab("Desafios")
        waitForText("Contra: Bruno Souza")
        rule.onNodeWithText("Status: pending").assertExists()
        // Ana created the challenge, so she is shown no button to accept it.
        rule.onNodeWithText("Aceitar").assertDoesNotExist()

        signIn(bruno, "bruno@example.com")
        tab("Amigos")
        tab("Desafios")
        waitForText("De: Ana Lima")
        rule.onNodeWithText("Aceitar").performClick()
        waitForText("Status: accepted")
    }

    @Test
    fun oneLetterSearchSendsNothing() {
        rule.setContent { SocialScreen() }
        // A second letter is typed and deleted again while the search still waits.
        rule.onNode(hasSetTextAction()).performTextReplacement("br")
        rule.onNode(hasSetTextAction()).performTextReplacement("b")
        // Advances the main looper by a second, so a search still waiting from "br" would have
        // run. With only "b" left, the test expects no request, no results and no spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.waitForIdle()
        assertFalse(StandIn.requests.any { it.startsWith("GET /api/users/search") })
        rule.onNodeWithText("Adicionar").assertDoesNotExist()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
    }

    @Test
    fun serverErrorIsShownOnTheTab() {
        // Set before the screen is composed, so the loads behind the tabs fail from the start.
        StandIn.failing = true
        rule.setContent { SocialScreen() }
        tab("Desafios")
        waitForText("HTTP 500")
    }
}
