package org.meldaren.emassa.worker

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.ScreenTimeRecord
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.service.ScreenTimeSyncWorker
import org.meldaren.emassa.signInAtStandIn
import org.meldaren.emassa.stubs.StandIn
import org.meldaren.emassa.stubs.TrackingRoutes

/** The sync workers DataSyncManager enqueues, with the server down and then back. */
@RunWith(AndroidJUnit4::class)
class SyncRetryTest {
    @Test
    fun failingServerLeavesStepsAndScreenTimeForTheNextRun() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        val db = AppDatabase.getDatabase(context)
        signInAtStandIn(context, StandIn.createUser("ana@example.com", "Ana", "Lima"))
        db.stepReadingDao().insert(StepReading(timestamp = 60_000L, totalSteps = 9, stepsPerMinute = 9))
        db.screenTimeDao().insert(ScreenTimeRecord(date = "2025-01-02", durationMinutes = 42))

        StandIn.failing = true
        assertEquals(Result.retry(), TestListenableWorkerBuilder<SyncStepsWorker>(context).build().doWork())
        TestListenableWorkerBuilder<ScreenTimeSyncWorker>(context).build().doWork()
        assertEquals(1, db.stepReadingDao().getUnsyncedReadings().size)
        assertEquals(1, db.screenTimeDao().getUnsyncedRecords().size)

        StandIn.failing = false
        assertEquals(Result.success(), TestListenableWorkerBuilder<ScreenTimeSyncWorker>(context).build().doWork())
        val sent = TrackingRoutes.screenTime.getValue(StandIn.user("ana@example.com")!!.id)
        assertEquals(42, sent.getValue("2025-01-02/daily")["duration"])
        assertTrue(db.screenTimeDao().getUnsyncedRecords().isEmpty())
    }
}
