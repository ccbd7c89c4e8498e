/*
 * Checks that a goal set while StandIn fails its calls is still saved locally, marked unsynced,
 * and is later sent by a DataSyncManager cycle. Tables are cleared first, so the unsynced-goal
 * query only sees this test's goal.
 */
package org.meldaren.emassa.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.awaitTrue
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.service.DataSyncManager
import org.meldaren.emassa.signInAtStandIn
import org.meldaren.emassa.stubs.StandIn
import org.meldaren.emassa.stubs.TrackingRoutes

@RunWith(AndroidJUnit4::class)
class GoalsRepositoryTest {
    @Test
    fun goalSetWhileServerIsDownIsKeptAndSentByTheNextSyncCycle() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        val db = AppDatabase.getDatabase(context)
        withContext(Dispatchers.IO) { db.clearAllTables() }
        val token = StandIn.createUser("rui@example.com", "Rui", "Costa")
        signInAtStandIn(context, token)
        val repo = GoalsRepository(context)

        StandIn.failing = true
        // Even with StandIn failing, setGoal returns a success whose goal has synced false, and
        // the local value is readable at once.
        assertFalse(repo.setGoal("u1", "steps", 8000).getOrThrow().synced)
        assertEquals(8000, repo.getGoalByType("steps").first()?.value)

        StandIn.failing = false
        val sync = DataSyncManager.getInstance(context)
        sync.startPeriodicSync()
        // Polls, running the main looper, until the sync cycle has sent the goal and nothing is
        // left unsynced. The goal's value then sits in TrackingRoutes under the user's id.
        awaitTrue { runBlocking { db.goalDao().getUnsyncedGoals().isEmpty() } }
        assertEquals(8000, TrackingRoutes.goals.getValue(StandIn.user("rui@example.com")!!.id).getValue("steps")["value"])
        sync.onDestroy()
    }
}
