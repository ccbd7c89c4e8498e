/*
 * Fills Robolectric's UsageStatsManager and PackageManager shadows, then checks
 * UsageStatsRepository in two ways. One test covers its daily total and the row that total writes
 * to app_usage. The other covers its weekly breakdown limited by the first permission time. Usage
 * access is granted through the AppOpsManager shadow in @Before, so every test runs with it
 * allowed.
 */
package org.meldaren.emassa.repository

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.awaitTrue
import org.meldaren.emassa.data.local.AppDatabase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(AndroidJUnit4::class)
class UsageStatsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = UsageStatsRepository(context)

    @Before
    fun usageAccessGranted() = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)

    /**
     * Epoch milliseconds at local midnight, daysAgo days back.
     */
    private fun dayStart(daysAgo: Long) = LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Adds one UsageStats entry under INTERVAL_BEST. Foreground time is given in minutes and
     * stored in milliseconds.
     */
    private fun used(pkg: String, from: Long, to: Long, minutes: Long) = shadowOf(context.getSystemService(UsageStatsManager::class.java)).addUsageStats(
        UsageStatsManager.INTERVAL_BEST,
        UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(from).setLastTimeStamp(to).setLastTimeUsed(to).setTotalTimeInForeground(minutes * 60_000).build()
    )

    @Test
    fun dailyTotalIsPersisted() = runBlocking {
        for ((pkg, minutes) in listOf("com.example.mapas" to 30L, "com.example.chat" to 15L)) {
            // Each package is installed with an icon before its usage is added.
            shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
            shadowOf(context.packageManager).setApplicationIcon(pkg, ColorDrawable())
            used(pkg, dayStart(0), System.currentTimeMillis(), minutes)
        }
        // 30 + 15 minutes = 45 min = 2,700,000 ms.
        assertEquals(45 * 60_000L, repo.getDailyUsageSummary().totalScreenTime)
        val db = AppDatabase.getDatabase(context).openHelper.readableDatabase
        // The total is stored under packageName system.daily and may be written after the call
        // returns, so the query is polled.
        awaitTrue { db.query("SELECT usageTime FROM app_usage WHERE packageName = ?", arrayOf<Any?>("system.daily")).use { it.moveToFirst() && it.getLong(0) == 45 * 60_000L } }
    }

    @Test
    fun weeklyBreakdownCountsOnlyDaysFromTheFirstGrant() = runBlocking {
        // Each day gets 7 - daysAgo minutes between 01:00 and 02:00: 1 minute six days ago, up to
        // 7 today.
        for (daysAgo in 6L downTo 0L) used("com.example.mapas", dayStart(daysAgo) + 3_600_000, dayStart(daysAgo) + 7_200_000, 7 - daysAgo)
        context.getSharedPreferences("usage_stats_prefs", Context.MODE_PRIVATE).edit().putLong("first_permission_time", dayStart(2) + 5_400_000).commit()
        // Days are listed oldest first. The four days before the grant day read 0. The grant day
        // still counts its 5 minutes, though that usage began at 01:00, half an hour before the
        // 01:30 grant.
        assertEquals(listOf(0L, 0, 0, 0, 5, 6, 7).map { it * 60_000 }, repo.getWeeklyBreakdown().map { it.second })
    }
}
