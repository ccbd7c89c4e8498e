/*
 * Calls SearchModeViewModel, AuthViewModel, GoalsRepository and StepCounterManager directly on the
 * application context, with no screen involved. The tests then check what these calls leave behind
 * in the Room database, in a CSV file under the external files dir, or in StandIn and its route
 * maps. The async auth calls are awaited with awaitTrue, and the suspend calls run inside
 * runBlocking.
 */
package org.meldaren.emassa

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.repository.GoalsRepository
import org.meldaren.emassa.sensors.StepCounterManager
import org.meldaren.emassa.stubs.AuthRoutes
import org.meldaren.emassa.stubs.StandIn
import org.meldaren.emassa.stubs.TrackingRoutes
import org.meldaren.emassa.viewmodel.AuthState
import org.meldaren.emassa.viewmodel.AuthViewModel
import org.meldaren.emassa.viewmodel.SearchModeViewModel

/** Public calls of the app that no screen reaches yet. */
@RunWith(AndroidJUnit4::class)
class PublicCallsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same AppDatabase singleton the code under test writes to, so its rows are visible
     * through this dao.
     */
    private val dao = AppDatabase.getDatabase(context).stepReadingDao()

    @Test
    fun searchModeMarkerStoresARowAndAppendsToTheDaysMarkerCsv() = runBlocking {
        val vm = SearchModeViewModel(context)
        vm.insertMarker("inicio")
        vm.insertMarker()
        // Both markers are stored as MARKER rows with zero steps. In the CSV, the marker without a
        // label is written with MARKER as its label.
        assertEquals(listOf("MARKER" to 0, "MARKER" to 0), dao.getUnsyncedReadings().map { it.source to it.totalSteps })
        // The CSV file is per day, named from LocalDate.now(). Its first line is the header, and
        // each following line is a timestamp, a comma and the label.
        val lines = File(context.getExternalFilesDir(null), "markers_${LocalDate.now()}.csv").readLines()
        assertEquals("timestamp,label", lines.first())
        assertEquals(listOf("inicio", "MARKER"), lines.drop(1).map { it.substringAfter(',') })
    }

    @Test
    fun emailTokenConfirmsTheSignUpAndAWrongTokenIsAnError() {
        val vm = AuthViewModel(context)
        vm.sendSignUpOTP("leo@example.com", "Leo", "Dias", "02/03/1990", "+5511912345678")
        awaitTrue { vm.state.value is AuthState.SignUpInitiated }
        vm.verifyEmailToken("nao-existe")
        awaitTrue { vm.state.value is AuthState.Error }
        // The unknown token above moves the state to Error. single() then takes the one token
        // sign-up placed in AuthRoutes.emailTokens, and fails if there is not exactly one.
        vm.verifyEmailToken(AuthRoutes.emailTokens.keys.single())
        awaitTrue { vm.state.value == AuthState.Idle }
        assertEquals(true, StandIn.user("leo@example.com")!!.confirmed)
        // The birth date sent as 02/03/1990 (day first) reaches StandIn as the ISO date
        // 1990-03-02.
        assertEquals("1990-03-02", StandIn.user("leo@example.com")!!.birthDate)
    }

    @Test
    fun deletingAGoalRemovesItHereAndAtTheServer() = runBlocking {
        signInAtStandIn(context, StandIn.createUser("rui@example.com", "Rui", "Costa"))
        val repo = GoalsRepository(context)
        // getOrThrow makes a failed Result fail the test at this step.
        repo.setGoal("u1", "steps", 8000).getOrThrow()
        repo.setGoal("u1", "distance", 5).getOrThrow()
        repo.deleteGoal("steps").getOrThrow()
        assertNull(repo.getGoalByType("steps").first())
        // The other type stays, here and at the server.
        assertEquals(5, repo.getGoalByType("distance").first()?.value)
        // Goals at StandIn are kept per user id and then per type. After the delete, only the
        // distance key remains.
        assertEquals(setOf("distance"), TrackingRoutes.goals[StandIn.user("rui@example.com")!!.id]?.keys)
    }

    @Test
    fun stepsPerMinuteAveragesTheFiveNewestSensorMinutes() = runBlocking {
        val manager = StepCounterManager(context)
        // With no readings stored, the flow emits 0.
        assertEquals(0f, manager.getStepsPerMinuteFlow().first())
        // Six sensor minutes at 60,000 ms apart, carrying 10 through 60 steps per minute.
        dao.insertAll((1..6).map { StepReading(timestamp = it * 60_000L, totalSteps = 0, stepsPerMinute = it * 10) })
        dao.insert(StepReading(timestamp = 420_000L, totalSteps = 900, stepsPerMinute = 900, source = "HEALTH_CONNECT"))
        // The newer HEALTH_CONNECT row at 900 is left out. The five newest sensor minutes average
        // (20+30+40+50+60)/5 = 40.
        assertEquals(40f, manager.getStepsPerMinuteFlow().first())
    }
}
