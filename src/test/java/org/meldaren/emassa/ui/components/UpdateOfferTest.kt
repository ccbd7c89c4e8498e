/*
 * Starts MainActivity with a required newer release already at StandIn, follows the update prompt
 * to the intent it starts, then runs version checks by hand to show the offer comes back until it
 * is ignored. The release rule wraps the activity rule, so the release exists before the check
 * that runs at launch.
 */
package org.meldaren.emassa.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.meldaren.emassa.MainActivity
import org.meldaren.emassa.service.VersionCheckManager
import org.meldaren.emassa.stubs.StandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A newer release is on the server before the app starts, as a user meets it. */
@RunWith(AndroidJUnit4::class)
class UpdateOfferTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * As the outer rule, its before() runs ahead of the activity launch. isRequired = true is what
     * the "Atualização obrigatória" assertion depends on.
     */
    private val newerRelease = object : ExternalResource() {
        override fun before() {
            StandIn.addRelease("1.1.0", 2, "Metas semanais", isRequired = true)
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(newerRelease).around(rule)

    /** Also runs what the app posted to the main looper (Dispatchers.Main). */
    private fun await(condition: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

    @Test
    fun firstStartOffersTheNewerReleaseUpdateAndIgnore() {
        await { rule.onAllNodes(hasText("Metas semanais")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Atualização obrigatória").assertExists()
        rule.onNodeWithText("Atualizar").performClick()
        // Robolectric records the intent instead of opening another app, and nextStartedActivity
        // takes it from the activity's shadow.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=org.meldaren.emassa", intent.dataString)

        // Later checks (the worker's) offer it again until it is ignored.
        val versionPrefs = context.getSharedPreferences("version_prefs", Context.MODE_PRIVATE)
        fun check() {
            // Zeroing the stored time first lets the wait below tell that this check has finished
            // and written a new time.
            versionPrefs.edit().putLong("last_check_time", 0L).commit()
            VersionCheckManager.getInstance(rule.activity).checkForUpdates(forceCheck = true)
            await { versionPrefs.getLong("last_check_time", 0L) != 0L }
            // waitForIdle lets any dialog the check raised be composed before the next assertion
            // looks for it.
            rule.waitForIdle()
        }
        check()
        rule.onNodeWithText("Ignorar").performClick()
        rule.onNodeWithText("Nova versão disponível").assertDoesNotExist()
        check()
        rule.onNodeWithText("Nova versão disponível").assertDoesNotExist()
    }
}
