package org.meldaren.emassa.workers

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.awaitTrue
import org.meldaren.emassa.network.VersionInfo
import org.meldaren.emassa.service.VersionCheckManager
import org.meldaren.emassa.stubs.StandIn

@RunWith(AndroidJUnit4::class)
class VersionCheckWorkerTest {
    @Test
    fun periodicCheckPassesTheDailyGateAndHandsOnANewerRelease() {
        val context: Context = ApplicationProvider.getApplicationContext()
        var offered: VersionInfo? = null
        VersionCheckManager.getInstance(context).onUpdateAvailable = { offered = it }
        // The check at start finds only the installed version and stamps the time.
        val prefs = context.getSharedPreferences("version_prefs", Context.MODE_PRIVATE)
        awaitTrue { prefs.getLong("last_check_time", 0L) > 0L }
        StandIn.addRelease("1.1.0", 2)

        assertEquals(Result.success(), runBlocking { TestListenableWorkerBuilder<VersionCheckWorker>(context).build().doWork() })
        awaitTrue { offered != null }
        assertEquals("1.1.0", offered!!.version)
        assertEquals(2, StandIn.requests.count { it == "GET /api/releases/latest" })
    }
}
