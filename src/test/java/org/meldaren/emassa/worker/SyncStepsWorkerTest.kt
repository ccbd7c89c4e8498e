/*
 * Tests SyncStepsWorker against readings seeded before each test: five one-minute readings with
 * counts 5, 0, 0, 0, 7. The worker runs through its test builder. With a signed-in user, the test
 * checks which minutes reached TrackingRoutes and that Room holds no unsynced rows. Without a
 * token, it checks that no steps request was made and that all rows stay unsynced.
 */
package org.meldaren.emassa.worker

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.signInAtStandIn
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.stubs.StandIn
import org.meldaren.emassa.stubs.TrackingRoutes

@RunWith(AndroidJUnit4::class)
class SyncStepsWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dao = AppDatabase.getDatabase(context).stepReadingDao()

    @Before
    fun minutes() = runBlocking {
        // clearAllTables must not run on the main thread, hence the IO dispatcher.
        withContext(Dispatchers.IO) { AppDatabase.getDatabase(context).clearAllTables() }
        // Timestamps run from 60 000 to 300 000 ms, one per minute.
        dao.insertAll(listOf(5, 0, 0, 0, 7).mapIndexed { i, steps ->
            StepReading(timestamp = 60_000L * (i + 1), totalSteps = 0, stepsPerMinute = steps)
        })
    }

    /**
     * Calls doWork directly, outside WorkManager's scheduling.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder<SyncStepsWorker>(context).build().doWork() }

    @Test
    fun sendsReadingsLeavingOutTheInnerZerosOfARun() = runBlocking {
        val token = StandIn.createUser("ana@example.com", "Ana", "Lima")
        signInAtStandIn(context, token)

        assertEquals(ListenableWorker.Result.success(), work())

        val sent = TrackingRoutes.steps.getValue(StandIn.user("ana@example.com")!!.id)
        // Minute 3 (180 000) is left out: of the zero run at minutes 2 to 4, only its ends are
        // sent.
        assertEquals(listOf(60_000L, 120_000L, 240_000L, 300_000L), sent.keys.toList())
        // All five rows are marked synced, including the one left out.
        assertEquals(emptyList<Long>(), dao.getUnsyncedReadings().map { it.timestamp })
    }

    @Test
    fun withoutTokenNothingIsSent() = runBlocking {
        assertEquals(ListenableWorker.Result.success(), work())
        assertTrue(StandIn.requests.none { "steps" in it })
        // All five readings stay unsynced for a later run.
        assertEquals(5, dao.getUnsyncedReadings().size)
    }
}
