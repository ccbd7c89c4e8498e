/*
 * Opens the profile tab of a signed-in MainActivity. The tests check that edits reach both
 * SharedPreferences and StandIn, that a failed save leaves the server's data unchanged, that a
 * chosen avatar survives recreation, that the about dialog's update check works, and that logout
 * clears the session. The signedIn rule writes the token and profile straight into emassa_prefs
 * before the activity rule launches. Toasts are read from ShadowToast, with the main looper
 * drained on each poll.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.meldaren.emassa.MainActivity
import org.meldaren.emassa.stubs.StandIn
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ProfileScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)

    /** A signed-in user with recent weight/height, so MainActivity opens on home. */
    private val signedIn = object : ExternalResource() {
        override fun before() {
            StandIn.start()
            StandIn.reset()
            prefs.edit()
                .putString("auth_token", StandIn.createUser("ana@example.com", "Ana", "Lima"))
                .putString("user_name", "Ana Lima").putString("user_email", "ana@example.com")
                .putString("user_weight", "60.0").putString("user_height", "165.0")
                .putLong("last_weight_height_update", System.currentTimeMillis())
                .commit()
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(signedIn).around(rule)

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Also runs what the app posted to the main looper (Dispatchers.Main). */
    private fun await(condition: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * The match is on the prefix, so a message with text after the expected start still passes.
     */
    private fun waitForToast(text: String) = await { ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }

    private fun openProfile() {
        rule.onNodeWithText("Perfil").performClick()
        // The user's email appearing shows the profile data has loaded.
        waitForText("ana@example.com")
    }

    /**
     * Matches only the editable node with the label, and scrolls it into view before it is edited.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    @Test
    fun editedProfileIsStoredAndSent() {
        openProfile()
        field("Nome").performTextReplacement("Ana Souza")
        field("Telefone").performTextReplacement("11987654321")
        // The digits are typed without separators, and the field is expected to display them as
        // 15/03/1990.
        field("Data de nascimento (DD/MM/AAAA)").performTextReplacement("15031990")
        rule.onNodeWithText("15/03/1990").assertExists()
        rule.onNodeWithText("Salvar").performScrollTo().performClick()
        waitForToast("Perfil atualizado com sucesso")

        // The date is kept locally in its displayed DD/MM/AAAA form, while the server is expected
        // to hold ISO 1990-03-15. The weight 60.0 comes from the prefs that signedIn wrote, not
        // from this form.
        assertEquals("15/03/1990", prefs.getString("user_birth_date", null))
        val user = StandIn.user("ana@example.com")!!
        assertEquals(listOf("Ana Souza", "11987654321", "1990-03-15", 60.0), listOf(user.name, user.phone, user.birthDate, user.weight))
    }

    @Test
    fun failingServerShowsErrorToast() {
        openProfile()
        // The flag is set after the profile has loaded, so only the save fails.
        StandIn.failing = true
        field("Nome").performTextReplacement("Ana Souza")
        rule.onNodeWithText("Salvar").performScrollTo().performClick()
        waitForToast("Erro ao atualizar perfil")
        // The server still holds the name given to createUser.
        assertEquals("Ana Lima", StandIn.user("ana@example.com")!!.name)
    }

    @Test
    fun chosenAvatarIsKept() {
        openProfile()
        rule.onNodeWithContentDescription("Avatar").performClick()
        rule.onNodeWithContentDescription("Raposa").performClick()
        // Choosing Raposa stores the key "fox" right away.
        assertEquals("fox", prefs.getString("user_avatar", null))

        // Recreating the activity rebuilds the UI, so finding the avatar again shows it was read
        // back from prefs.
        rule.activityRule.scenario.recreate()
        openProfile()
        rule.onNodeWithContentDescription("Raposa").assertExists()
    }

    @Test
    fun aboutCheckReportsCurrentThenNewerRelease() {
        openProfile()
        rule.onNodeWithText("Sobre o app").performScrollTo().performClick()
        // The dialog shows the running build's version name and build type.
        rule.onNodeWithText("Versão 1.0.0 (release)").assertExists()
        rule.onNodeWithText("Verificar atualização").performClick()
        waitForToast("Você já está na versão mais recente.")

        // The test expects a release with version code 2 to count as newer than the running build.
        StandIn.addRelease("1.1.0", 2)
        rule.onNodeWithText("Verificar atualização").performClick()
        waitForToast("Nova versão disponível: v1.1.0")
    }

    @Test
    fun logoutReturnsToSignIn() {
        openProfile()
        rule.onNodeWithText("Sair").performScrollTo().performClick()
        waitForText("Enviar código")
        // Logout removes the stored token, and "Enviar código" marks the sign-in screen.
        assertNull(prefs.getString("auth_token", null))
    }
}
