package org.meldaren.emassa.workers

import android.app.Notification
import android.app.NotificationManager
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
import org.meldaren.emassa.repository.SocialRepository
import org.meldaren.emassa.signInAtStandIn
import org.meldaren.emassa.stubs.SocialRoutes
import org.meldaren.emassa.stubs.StandIn
import org.meldaren.emassa.worker.MotivationWorker
import org.robolectric.Shadows.shadowOf

/** MotivationWorker and NotificationCheckWorker, scheduled by EmassaApplication. */
@RunWith(AndroidJUnit4::class)
class NotificationWorkersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    private fun posted() = shadowOf(manager).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    private fun check() = runBlocking { TestListenableWorkerBuilder<NotificationCheckWorker>(context).build().doWork() }

    @Test
    fun motivationWorkerPostsAMessage() = runBlocking {
        assertEquals(Result.success(), TestListenableWorkerBuilder<MotivationWorker>(context).build().doWork())
        assertEquals("motivation_channel", shadowOf(manager).allNotifications.single().channelId)
    }

    @Test
    fun socialNotificationsNewerThanTheLastCheckArePostedWithTheSendersName() = runBlocking {
        val ana = StandIn.createUser("ana@example.com", "Ana", "Lima")
        val bia = StandIn.createUser("bia@example.com", "Bia", "Reis")
        val biaId = StandIn.user("bia@example.com")!!.id
        val social = SocialRepository(context)
        signInAtStandIn(context, ana)
        social.sendFriendRequest(biaId).getOrThrow()
        signInAtStandIn(context, bia)
        social.respondFriendRequest(SocialRoutes.friendRequests.single()["id"] as String, "accept").getOrThrow()

        assertEquals(Result.success(), check())
        assertEquals(listOf("Nova solicitação de amizade" to "Ana Lima quer ser seu amigo!"), posted())

        manager.cancelAll()
        signInAtStandIn(context, ana)
        social.sendPoke(biaId, null).getOrThrow()
        social.createChallenge(biaId).getOrThrow()
        signInAtStandIn(context, bia)
        check()
        assertEquals(
            setOf(
                "Cutucada de Ana Lima" to "Ana Lima está te lembrando de se movimentar!",
                "Novo desafio!" to "Ana Lima te desafiou para 7 dias de passos!"
            ),
            posted().toSet()
        )
    }

    @Test
    fun notificationsDisabledPostNothing() = runBlocking {
        context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).edit().putBoolean("notifications_enabled", false).commit()
        TestListenableWorkerBuilder<MotivationWorker>(context).build().doWork()
        assertEquals(Result.success(), check())
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        assertTrue(StandIn.requests.none { "notifications" in it })
    }
}
