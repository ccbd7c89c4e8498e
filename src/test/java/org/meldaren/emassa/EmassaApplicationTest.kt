package org.meldaren.emassa

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.stubs.StandIn

@RunWith(AndroidJUnit4::class)
class EmassaApplicationTest {
    @Test
    fun startWithAStoredTokenSendsTheDeviceInfo() {
        val app = ApplicationProvider.getApplicationContext<Context>() as EmassaApplication
        signInAtStandIn(app, StandIn.createUser("ana@example.com", "Ana", "Lima"))
        // The next process start, now signed in.
        app.onCreate()
        awaitTrue { StandIn.user("ana@example.com")!!.device["device_type"] == "android" }
        assertEquals("1.0.0", StandIn.user("ana@example.com")!!.device["app_version"])
    }
}
