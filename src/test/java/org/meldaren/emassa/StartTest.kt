/*
 * Launches MainActivity with no prior setup and checks what application start leaves behind. Three
 * unique WorkManager jobs must be queued, a release check must reach StandIn, and the sign-in
 * screen must be shown. The compose rule alone starts the app, so EmassaApplication.onCreate has
 * already run when the test body begins.
 */
package org.meldaren.emassa

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.stubs.StandIn

/** Start as Android does it: EmassaApplication.onCreate, then MainActivity on its first screen. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsOnSignInWithItsWorkScheduled() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(app is EmassaApplication)
        val work = WorkManager.getInstance(app)
        // single() requires exactly one WorkInfo per unique name. isFinished being false means the
        // job is still enqueued, blocked or running, not succeeded, failed or cancelled.
        for (name in listOf("motivation_daily", "notification_check_work", "version_check_work")) {
            assertFalse(name, work.getWorkInfosForUniqueWork(name).get().single().state.isFinished)
        }
        // The version check at start reaches the stand-in.
        rule.waitUntil(5_000) { "GET /api/releases/latest" in StandIn.requests }
        rule.onNodeWithText("Acessar Conta").assertIsDisplayed()
        rule.onNodeWithText("Enviar código").assertIsDisplayed()
    }
}
