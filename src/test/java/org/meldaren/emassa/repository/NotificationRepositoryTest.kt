/*
 * Tests NotificationRepository against StandIn, where the auth_token in prefs decides which user
 * the calls act as. A friend request is sent while signed in as the first user. The token is then
 * swapped, so the second user updates device info and reads the notification the request produced.
 */
package org.meldaren.emassa.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.signInAtStandIn
import org.meldaren.emassa.stubs.StandIn

@RunWith(AndroidJUnit4::class)
class NotificationRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun sendsDeviceInfoAndReadsUnreadNotifications() = runBlocking {
        signInAtStandIn(context, StandIn.createUser("ana@example.com", "Ana", "Lima"))
        val bia = StandIn.createUser("bia@example.com", "Bia", "Reis")
        SocialRepository(context).sendFriendRequest(StandIn.user("bia@example.com")!!.id).getOrThrow()
        // From here on, calls carry the recipient's token.
        signInAtStandIn(context, bia)
        val repo = NotificationRepository(context)

        // The last argument is passed as null; the model field is what the test checks at StandIn.
        repo.updateDeviceInfo("android", "Google", "Pixel 8", "Android 15", "1.0.0", null).getOrThrow()
        assertEquals("Pixel 8", StandIn.user("bia@example.com")!!.device["model"])

        val unread = repo.getNotifications(onlyUnread = true).getOrThrow()
        assertEquals(listOf("friend_request" to "Ana Lima quer ser seu amigo"), unread.map { it.type to it.body })
    }

    @Test
    fun serverErrorIsAFailedResult() = runBlocking {
        // With StandIn failing, the call returns a failed Result instead of throwing.
        StandIn.failing = true
        assertTrue(NotificationRepository(context).getNotifications(onlyUnread = true).isFailure)
    }
}
