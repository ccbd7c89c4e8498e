/*
 * Reads step-count records from Health Connect and turns them into daily totals, a single local
 * day's total, or per-minute rows. Each public read switches to the IO dispatcher, builds a
 * StepsRecord request over a time range and catches any exception, logging it and returning an
 * empty list or null. Daily rows name the app package that contributed the most steps that day.
 * Per-minute rows spread each record's count evenly across the minutes it covers.
 */
package org.meldaren.emassa.health

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class HealthConnectManager(private val context: Context) {
    /**
     * Created on first use inside a read's try block, so a failure here is logged and yields an
     * empty result instead of breaking construction.
     */
    private val healthConnectClient by lazy {
        HealthConnectClient.getOrCreate(context)
    }

    companion object {
        private const val TAG = "HealthConnectManager"

        /**
         * Holds only the steps read permission, for callers to request before reading.
         */
        val PERMISSIONS = setOf(
            HealthPermission.getReadPermission(StepsRecord::class)
        )
    }

    suspend fun isAvailable(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Only SDK_AVAILABLE counts; every other status returns false.
            HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
        } catch (e: Exception) {
            Log.e(TAG, "Error checking Health Connect availability", e)
            false
        }
    }

    suspend fun readSteps(daysBack: Int = 7): List<DailySteps> = withContext(Dispatchers.IO) {
        try {
            val endTime = Instant.now()
            // The window is a rolling span ending now, not aligned to midnight, so the oldest day
            // is usually partial: with daysBack 7 at 15:00, it starts at 15:00 seven days ago.
            val startTime = endTime.minus(daysBack.toLong(), ChronoUnit.DAYS)

            val timeRangeFilter = TimeRangeFilter.between(startTime, endTime)

            val request = ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = timeRangeFilter
            )

            // Records are bucketed below by the local date of their start time, so one spanning
            // midnight counts wholly toward the earlier day.
            val response = healthConnectClient.readRecords(request)

            // Group by date and sum steps.
            response.records
                .groupBy { record ->
                    LocalDateTime.ofInstant(record.startTime, ZoneId.systemDefault()).toLocalDate()
                }
                .mapValues { entry ->
                    val total = entry.value.sumOf { it.count }
                    val totalInt = total.toInt()

                    // Determine dominant package (if available in metadata)
                    val packageCounts = mutableMapOf<String, Int>()
                    for (record in entry.value) {
                        val cnt = record.count.toInt()
                        // Safely access metadata.dataOrigin.packageName defensively
                        val pkg = try {
                            record.metadata.dataOrigin.packageName
                        } catch (e: Exception) {
                            null
                        }
                        // Steps with no package still count toward the day's total but not toward
                        // any package's share.
                        if (!pkg.isNullOrBlank()) {
                            packageCounts[pkg] = (packageCounts[pkg] ?: 0) + cnt
                        }
                    }
                    // On a tie the first package inserted wins, since mutableMapOf keeps insertion
                    // order: A 300 and B 300 gives A if A's record came first.
                    val dominantPkg = packageCounts.maxByOrNull { it.value }?.key
                    val dominantLabel = dominantPkg?.let { labelForPackage(it) }

                    // The date is the instant of local midnight, and source stays null when no
                    // record had a package, else reads like "HEALTH_CONNECT:Google Fit".
                    DailySteps(
                        date = entry.key.atStartOfDay(ZoneId.systemDefault()).toInstant(),
                        steps = totalInt,
                        stepsPerMinute = calculateStepsPerMinute(totalInt),
                        source = dominantPkg?.let { "HEALTH_CONNECT:$dominantLabel" }
                    )
                }
                .values
                .sortedByDescending { it.date }

        } catch (e: Exception) {
            Log.e(TAG, "Error reading steps from Health Connect", e)
            emptyList()
        }
    }

    suspend fun readStepsForDate(date: Instant): DailySteps? = withContext(Dispatchers.IO) {
        try {
            val localDate = date.atZone(ZoneId.systemDefault()).toLocalDate()
            val startTime = localDate.atStartOfDay(ZoneId.systemDefault()).toInstant()
            // Bounds run from local midnight to the next local midnight, so a daylight-saving day
            // spans 23 or 25 hours.
            val endTime = localDate.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()

            val timeRangeFilter = TimeRangeFilter.between(startTime, endTime)

            val request = ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = timeRangeFilter
            )

            val response = healthConnectClient.readRecords(request)

            val totalSteps = response.records.sumOf { it.count }.toInt()

            // A zero total returns null, the same result as no records or an error.
            if (totalSteps > 0) {
                DailySteps(
                    date = startTime,
                    steps = totalSteps,
                    stepsPerMinute = calculateStepsPerMinute(totalSteps),
                    source = null
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading steps for date", e)
            null
        }
    }

    /**
     * Unknown packages fall back to their raw name.
     */
    private fun labelForPackage(pkg: String): String {
        // Map common package names to friendly labels
        return when (pkg) {
            "com.huawei.health" -> "Huawei Health"
            "com.google.android.apps.fitness" -> "Google Fit"
            "com.samsung.android.shealth" -> "Samsung Health"
            "com.fitbit.FitbitMobile" -> "Fitbit"
            "com.xiaomi.hm.health" -> "Zepp Life"
            else -> pkg
        }
    }

    suspend fun readStepsPerMinute(daysBack: Int = 7): List<StepMinute> = withContext(Dispatchers.IO) {
        try {
            val endTime = Instant.now()
            val startTime = endTime.minus(daysBack.toLong(), ChronoUnit.DAYS)

            val timeRangeFilter = TimeRangeFilter.between(startTime, endTime)

            val request = ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = timeRangeFilter
            )

            val response = healthConnectClient.readRecords(request)
            val stepsPerMinute = mutableListOf<StepMinute>()

            // Process each record and distribute steps across minutes
            for (record in response.records) {
                val steps = record.count
                val start = record.startTime
                val end = record.endTime
                // Minutes are truncated, and a record shorter than one minute is treated as one
                // minute, so a 90-second record puts its whole count in a single row.
                val durationMinutes = ChronoUnit.MINUTES.between(start, end).coerceAtLeast(1)
                val stepsPerMinuteValue = (steps / durationMinutes).toInt()
                // The remainder goes one step at a time to the first minutes: 100 steps over 7
                // minutes gives 14 each plus 2 left, so 15, 15, then five 14s.
                val remainderSteps = (steps % durationMinutes).toInt()

                // Try to obtain package from metadata if available (defensive)
                val pkg = runCatching { record.metadata.dataOrigin.packageName }.getOrNull()
                // Records with no readable package get the plain "HEALTH_CONNECT" label.
                val sourceLabel = pkg?.let { "HEALTH_CONNECT:${labelForPackage(it)}" } ?: "HEALTH_CONNECT"

                var currentTime = start
                var remainingSteps = remainderSteps

                for (i in 0 until durationMinutes.toInt()) {
                    val minuteSteps = stepsPerMinuteValue + if (remainingSteps > 0) {
                        remainingSteps--
                        1
                    } else 0

                    stepsPerMinute.add(
                        StepMinute(
                            timestamp = currentTime,
                            steps = minuteSteps,
                            source = sourceLabel
                        )
                    )

                    // Rows step from the record's own start time, so they need not fall on whole
                    // minutes.
                    currentTime = currentTime.plus(1, ChronoUnit.MINUTES)
                }
            }

            // Overlapping records from different sources stay as separate rows, even when their
            // timestamps match.
            stepsPerMinute.sortedBy { it.timestamp }

        } catch (e: Exception) {
            Log.e(TAG, "Error reading per-minute steps from Health Connect", e)
            emptyList()
        }
    }

    /**
     * Divides by a fixed 960 minutes whatever the real activity time: 9600 steps gives 10.0.
     */
    private fun calculateStepsPerMinute(totalSteps: Int): Double {
        // Average over 16 hours
        val minutesWorn = 16 * 60
        // Zero or negative totals give 0.0.
        return if (totalSteps > 0) {
            totalSteps.toDouble() / minutesWorn
        } else {
            0.0
        }
    }
}
