/*
 * Runs the app's workers one at a time through TestListenableWorkerBuilder and doWork, signing in
 * through signInAtStandIn where the work needs a token. Each test then checks the returned result,
 * the notifications Robolectric's NotificationManager recorded, the unsynced rows left in Room, or
 * what the StandIn routes stored or were asked. Tests that switch users sign in again between
 * calls, so each run acts for whoever signed in last. Two tests depend on EmassaApplication's own
 * start-up work and wait for its asynchronous effects with awaitTrue.
 */
package org.meldaren.emassa.workers

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.EmassaApplication
import org.meldaren.emassa.awaitTrue
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.ScreenTimeRecord
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.network.VersionInfo
import org.meldaren.emassa.repository.SocialRepository
import org.meldaren.emassa.service.ScreenTimeSyncWorker
import org.meldaren.emassa.service.VersionCheckManager
import org.meldaren.emassa.signInAtStandIn
import org.meldaren.emassa.stubs.SocialRoutes
import org.meldaren.emassa.stubs.StandIn
import org.meldaren.emassa.stubs.TrackingRoutes
import org.meldaren.emassa.worker.MotivationWorker
import org.meldaren.emassa.worker.SyncStepsWorker
import org.robolectric.Shadows.shadowOf

/** The work EmassaApplication and DataSyncManager schedule, run by WorkManager's test builder. */
@RunWith(AndroidJUnit4::class)
class BackgroundWorkTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * A getter, so each read takes the list as it stands at that moment.
     */
    private val notifications get() = shadowOf(manager).allNotifications
    private val db = AppDatabase.getDatabase(context)

    /**
     * Calls doWork directly, so constraints, scheduling and retries play no part, and the result
     * comes back as is.
     */
    private inline fun <reified W : CoroutineWorker> run() = runBlocking { TestListenableWorkerBuilder<W>(context).build().doWork() }

    /**
     * Renders each notification as "title: text", the form the assertions compare.
     */
    private fun posted() = notifications.map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }

    @Test
    fun failingServerLeavesStepsAndScreenTimeForTheNextRun() = runBlocking {
        signInAtStandIn(context, StandIn.createUser("ana@example.com", "Ana", "Lima"))
        db.stepReadingDao().insert(StepReading(timestamp = 60_000L, totalSteps = 9, stepsPerMinute = 9))
        db.screenTimeDao().insert(ScreenTimeRecord(date = "2025-01-02", durationMinutes = 42))
        StandIn.failing = true
        // With the server failing, the steps worker asks for a retry. The screen-time worker's
        // result is not checked here, only that its row stays.
        assertEquals(Result.retry(), run<SyncStepsWorker>())
        run<ScreenTimeSyncWorker>()
        // One unsynced row each: nothing was marked synced while the calls failed.
        assertEquals(listOf(1, 1), listOf(db.stepReadingDao().getUnsyncedReadings().size, db.screenTimeDao().getUnsyncedRecords().size))

        StandIn.failing = false
        assertEquals(Result.success(), run<ScreenTimeSyncWorker>())
        // The 42 minutes are stored under the date with the daily key.
        assertEquals(42, TrackingRoutes.screenTime.getValue(StandIn.user("ana@example.com")!!.id).getValue("2025-01-02/daily")["duration"])
        assertTrue(db.screenTimeDao().getUnsyncedRecords().isEmpty())
    }

    @Test
    fun motivationWorkerPostsAMessage() {
        assertEquals(Result.success(), run<MotivationWorker>())
        // single() also checks that exactly one notification was posted.
        assertEquals("motivation_channel", notifications.single().channelId)
    }

    @Test
    fun socialNotificationsNewerThanTheLastCheckArePostedWithTheSendersName() = runBlocking {
        val ana = StandIn.createUser("ana@example.com", "Ana", "Lima")
        val bia = StandIn.createUser("bia@example.com", "Bia", "Reis")
        val biaId = StandIn.user("bia@example.com")!!.id
        val social = SocialRepository(context)
        signInAtStandIn(context, ana)
        social.sendFriendRequest(biaId)
        signInAtStandIn(context, bia)
        // Bia, now signed in, accepts the one pending request.
        social.respondFriendRequest(SocialRoutes.friendRequests.single()["id"] as String, "accept")
        assertEquals(Result.success(), run<NotificationCheckWorker>())
        // Bia's check shows only Ana's request, with Ana's full name.
        assertEquals(listOf("Nova solicitação de amizade: Ana Lima quer ser seu amigo!"), posted())

        // Clearing the posted list means the next assertion sees only what the second check posts.
        // The earlier request is not posted again.
        manager.cancelAll()
        signInAtStandIn(context, ana)
        // With a null message, the poke carries the default text asserted below.
        social.sendPoke(biaId, null)
        // getOrThrow fails the test if the challenge was not created.
        social.createChallenge(biaId).getOrThrow()
        signInAtStandIn(context, bia)
        run<NotificationCheckWorker>()
        assertEquals(
            setOf("Cutucada de Ana Lima: Ana Lima está te lembrando de se movimentar!", "Novo desafio!: Ana Lima te desafiou para 7 dias de passos!"),
            posted().toSet()
        )
    }

    @Test
    fun aServerClockBehindTheDeviceLosesNoNotification() {
        signInAtStandIn(context, StandIn.createUser("ana@example.com", "Ana", "Lima"))
        fun sent(title: String, secondsAgo: Long) = SocialRoutes.notifications.add(mutableMapOf(
            "id" to title, "user_id" to StandIn.user("ana@example.com")!!.id, "type" to "info", "title" to title,
            "body" to "Oi", "created_at" to Instant.now().minusSeconds(secondsAgo).toString(), "read" to false
        ))
        sent("Primeira", 120)
        run<NotificationCheckWorker>()
        // Segunda is dated about 60 s before the first check ran, so a cut-off taken from the
        // device clock at that check would leave it out. Both must still be posted.
        sent("Segunda", 60)
        run<NotificationCheckWorker>()
        assertEquals(setOf("Primeira: Oi", "Segunda: Oi"), posted().toSet())
    }

    @Test
    fun notificationsDisabledPostNothing() {
        context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).edit().putBoolean("notifications_enabled", false).commit()
        run<MotivationWorker>()
        assertEquals(Result.success(), run<NotificationCheckWorker>())
        assertTrue(notifications.isEmpty())
        // No request to a notifications route was made at all.
        assertTrue(StandIn.requests.none { "notifications" in it })
    }

    @Test
    fun versionWorkerPassesTheDailyGateAndHandsOnANewerRelease() {
        var offered: VersionInfo? = null
        // Captures the release the manager offers.
        VersionCheckManager.getInstance(context).onUpdateAvailable = { offered = it }
        // The check at start finds only the installed version and stamps its time.
        awaitTrue { context.getSharedPreferences("version_prefs", Context.MODE_PRIVATE).getLong("last_check_time", 0L) > 0L }
        StandIn.addRelease("1.1.0", 2)
        assertEquals(Result.success(), run<VersionCheckWorker>())
        // awaitTrue polls, since the offer may arrive after doWork returns.
        awaitTrue { offered?.version == "1.1.0" }
        // Two requests for the latest release, from the start-up check and from the worker. So the
        // worker checked again, although last_check_time had just been stamped.
        assertEquals(2, StandIn.requests.count { it == "GET /api/releases/latest" })
    }

    @Test
    fun startWithAStoredTokenSendsTheDeviceInfo() {
        signInAtStandIn(context, StandIn.createUser("ana@example.com", "Ana", "Lima"))
        (context as EmassaApplication).onCreate() // the next process start, now signed in
        // The device info is sent asynchronously after onCreate, so the test polls for it.
        awaitTrue { StandIn.user("ana@example.com")!!.device["device_type"] == "android" }
        assertEquals("1.0.0", StandIn.user("ana@example.com")!!.device["app_version"])
    }
}
