/*
 * Reads today's step count and walked distance from Health Connect, publishes them through two
 * state flows, and appends a step snapshot to the local database. hasPermissions and
 * createPermissionRequest cover the two read permissions that readToday and readStepsBetween use.
 * If readToday fails, the error is caught and both flows drop to zero. On success, readToday
 * stores the read time in shared preferences and then saves a StepReading whose per-minute rate
 * comes from the previous Health Connect reading saved today.
 */
package org.meldaren.emassa.repository

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.StepReading

class HealthConnectStepsRepository(private val context: Context) {

    private val client = HealthConnectClient.getOrCreate(context)
    /**
     * Starts at zero until the first successful readToday and is exposed read-only through
     * todaySteps.
     */
    private val _todaySteps = MutableStateFlow(0L)
    val todaySteps: Flow<Long> = _todaySteps.asStateFlow()

    private val _todayDistanceMeters = MutableStateFlow(0.0)
    val todayDistanceMeters: Flow<Double> = _todayDistanceMeters.asStateFlow()

    suspend fun hasPermissions(): Boolean {
        val permissions = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(DistanceRecord::class)
        )

        return try {
            val granted = client.permissionController.getGrantedPermissions()
            // True only when both the step and distance read permissions are granted; any
            // exception from the controller yields false.
            permissions.all { it in granted }
        } catch (e: Exception) {
            Log.e("HealthConnect", "Error checking permissions", e)
            false
        }
    }

    /**
     * Returns the same two permission strings that hasPermissions checks.
     */
    fun createPermissionRequest(): Set<String> {
        return setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(DistanceRecord::class)
        )
    }

    suspend fun readToday() {
        try {
            // Start is local midnight in the device's default time zone, so the range covers the
            // current day up to now.
            val start = ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).withNano(0)
            val end = ZonedDateTime.now()

            val timeRange = TimeRangeFilter.between(start.toInstant(), end.toInstant())

            // Leitura de passos
            val stepsRequest = ReadRecordsRequest(StepsRecord::class, timeRange)
            val stepsResult = client.readRecords(stepsRequest)
            val totalSteps = stepsResult.records.sumOf { it.count }
            Log.d("HealthConnect", "Read today steps: $totalSteps")
            // Steps are emitted before distance is read, so a failed distance read still resets
            // steps to zero in the catch block.
            _todaySteps.emit(totalSteps)

            val distanceRequest = ReadRecordsRequest(DistanceRecord::class, timeRange)
            val distanceResult = client.readRecords(distanceRequest)
            val totalDistanceMeters = distanceResult.records.sumOf { it.distance.inMeters }
            Log.d("HealthConnect", "Read today distance: $totalDistanceMeters meters")
            _todayDistanceMeters.emit(totalDistanceMeters)

            context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_health_connect_read", System.currentTimeMillis())
                .apply()

            // Narrowed to Int for storage; errors while saving are caught inside, so they never
            // reset the flows.
            saveHealthConnectReading(totalSteps.toInt())
        } catch (e: Exception) {
            Log.e("HealthConnect", "Error reading today's data", e)
            _todaySteps.emit(0L)
            _todayDistanceMeters.emit(0.0)
        }
    }

    private suspend fun saveHealthConnectReading(totalSteps: Int) {
        try {
            val db = AppDatabase.getDatabase(context)
            val now = System.currentTimeMillis()
            val todayStart = ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).withNano(0)
                .toInstant().toEpochMilli()

            // Loads every reading from midnight to now, and only the latest HEALTH_CONNECT one is
            // used as the baseline.
            val todayReadings = db.stepReadingDao().getReadingsBetween(todayStart, now)

            val lastHealthConnectReading = todayReadings
                .filter { it.source == "HEALTH_CONNECT" }
                .maxByOrNull { it.timestamp }

            val stepsPerMinute = if (lastHealthConnectReading != null) {
                val intervalMinutes =
                    maxOf(1L, (now - lastHealthConnectReading.timestamp) / (1000 * 60))
                // A total lower than the baseline clamps to zero instead of producing a negative
                // rate.
                val deltaSteps = maxOf(0, totalSteps - lastHealthConnectReading.totalSteps)
                (deltaSteps / intervalMinutes).toInt()
            } else {
                // The first Health Connect reading of the day has no baseline, so its rate is
                // zero.
                0
            }

            val reading = StepReading(
                timestamp = now,
                totalSteps = totalSteps,
                stepsPerMinute = stepsPerMinute,
                source = "HEALTH_CONNECT"
            )

            db.stepReadingDao().insert(reading)
            Log.d(
                "HealthConnect",
                "Leitura HEALTH_CONNECT salva: total=$totalSteps, stepsPerMinute=$stepsPerMinute"
            )
        } catch (e: Exception) {
            Log.e("HealthConnect", "Erro ao salvar leitura: ${e.message}", e)
        }
    }

    suspend fun readStepsBetween(
        start: Instant,
        end: Instant
    ): List<StepsRecord> {

        val request = ReadRecordsRequest(
            StepsRecord::class,
            TimeRangeFilter.between(start, end)
        )

        // Unlike readToday, errors reach the caller here and neither flow is updated.
        return client.readRecords(request).records
    }
}
