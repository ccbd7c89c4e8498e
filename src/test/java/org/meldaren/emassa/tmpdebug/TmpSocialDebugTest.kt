package org.meldaren.emassa.tmpdebug

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.repository.SocialRepository
import org.meldaren.emassa.signInAtStandIn
import org.meldaren.emassa.stubs.StandIn

@RunWith(AndroidJUnit4::class)
class TmpSocialDebugTest {
    @Test
    fun debug() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        StandIn.start(); StandIn.reset()
        val a = StandIn.createUser("ana@example.com", "Ana", "Lima")
        StandIn.createUser("bruno@example.com", "Bruno", "Souza")
        signInAtStandIn(context, a)
        val r = SocialRepository(context).createChallenge(StandIn.user("bruno@example.com")!!.id)
        println("DEBUGRESULT " + r)
        r.exceptionOrNull()?.printStackTrace(System.out)
        Unit
    }
}
