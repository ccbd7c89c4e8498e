/*
 * Runs DataSyncManager's periodic cycle against StandIn, with WorkManager on a synchronous
 * executor and usage access granted. One stored step reading and today's screen time must reach
 * TrackingRoutes for the signed-in user. After stopPeriodicSync, a new start must send a second
 * reading without waiting for the next period.
 */
package org.meldaren.emassa.service

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.awaitTrue
import org.meldaren.emassa.signInAtStandIn
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.stubs.StandIn
import org.meldaren.emassa.stubs.TrackingRoutes
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DataSyncManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aCycleSendsStepsAndTodaysScreenTimeAndStopEndsIt() = runBlocking {
        // A locale whose own digits are not Latin; the date is still sent as yyyy-MM-dd.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        // SynchronousExecutor makes WorkManager run its work on the thread that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        val dao = AppDatabase.getDatabase(context).stepReadingDao()
        // All tables are cleared, so only the readings inserted below are pending for sync.
        withContext(Dispatchers.IO) { AppDatabase.getDatabase(context).clearAllTables() }
        val token = StandIn.createUser("ana@example.com", "Ana", "Lima")
        signInAtStandIn(context, token)
        val userId = StandIn.user("ana@example.com")!!.id
        dao.insert(StepReading(timestamp = 60_000L, totalSteps = 10, stepsPerMinute = 10))

        val manager = DataSyncManager.getInstance(context)
        manager.startPeriodicSync()
        // Both maps are keyed by user id. The screen-time key joins today's date and daily, and
        // must match LocalDate.toString even with the ar-EG default locale.
        awaitTrue { TrackingRoutes.steps[userId]?.size == 1 }
        awaitTrue { TrackingRoutes.screenTime[userId]?.containsKey("${LocalDate.now()}/daily") == true }

        // Once stopped, a start runs a new cycle at once.
        manager.stopPeriodicSync()
        // Inserted while sync is stopped, so only the restart can send it.
        dao.insert(StepReading(timestamp = 120_000L, totalSteps = 30, stepsPerMinute = 20))
        manager.startPeriodicSync()
        awaitTrue { TrackingRoutes.steps[userId]?.size == 2 }
        manager.stopPeriodicSync()
        manager.onDestroy()
    }
}
