/*
 * Uploads locally stored screen time records that are not yet synced, one request per record, then
 * marks the accepted ones as synced in the local database. The companion can schedule this work as
 * a unique daily periodic job or as a unique one-off job. The two jobs use different unique names,
 * so an immediate run neither replaces nor is replaced by the daily one. A record whose upload
 * throws stays unsynced and is picked up on a later run.
 */
package org.meldaren.emassa.service

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.ScreenTimeApi
import org.meldaren.emassa.network.ScreenTimeRequest

/**
 * Worker to sync screen time data to backend
 */
class ScreenTimeSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val database = AppDatabase.getDatabase(context)
    private val screenTimeDao = database.screenTimeDao()
    private val api = ApiClient.create(context).create(ScreenTimeApi::class.java)

    /**
     * Runs on the IO dispatcher. Only failures outside the per-record loop, such as reading or
     * marking records, return retry. Failed individual uploads still end in success.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Starting screen time sync")

            // Get unsynced records
            val unsyncedRecords = screenTimeDao.getUnsyncedRecords()

            if (unsyncedRecords.isEmpty()) {
                Log.d(TAG, "No unsynced records to sync")
                return@withContext Result.success()
            }

            Log.d(TAG, "Found ${unsyncedRecords.size} unsynced records")

            var successCount = 0
            val idsToMark = mutableListOf<String>()

            for (record in unsyncedRecords) {
                try {
                    val request = ScreenTimeRequest(
                        record.date,
                        record.durationMinutes,
                        record.type
                    )

                    // An exception here skips just this record: its id is not added, so it stays
                    // unsynced for the next run.
                    api.syncScreenTime(request)

                    successCount++
                    idsToMark.add(record.id)
                    Log.d(TAG, "Synced: ${record.date} - ${record.durationMinutes} min")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to sync record ${record.id}: ${e.message}")
                }
            }

            // Mark successfully synced records
            if (idsToMark.isNotEmpty()) {
                // Marking happens once after the loop, so if this throws, every record uploaded in
                // this run stays unsynced and is sent again on the retry.
                screenTimeDao.markAsSynced(idsToMark)
                Log.d(TAG, "Marked $successCount records as synced")
            }

            Result.success()

        } catch (e: Exception) {
            Log.e(TAG, "Screen time sync failed: ${e.message}", e)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "ScreenTimeSyncWorker"
        const val WORK_NAME = "screen_time_sync"

        /**
         * Schedule periodic screen time sync
         * Runs once per day
         */
        fun scheduleSyncWork(context: Context) {
            // With exponential backoff starting at 15 minutes, retries after a retry result wait
            // about 15, then 30, then 60 minutes, and so on.
            val syncWork = PeriodicWorkRequestBuilder<ScreenTimeSyncWorker>(
                repeatInterval = 24,
                repeatIntervalTimeUnit = TimeUnit.HOURS
            )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    15,
                    TimeUnit.MINUTES
                )
                .addTag(WORK_NAME)
                .build()

            // KEEP leaves an already enqueued daily job untouched, so calling this repeatedly does
            // not reset its schedule.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    syncWork
                )

            Log.d(TAG, "Screen time sync work scheduled")
        }

        /**
         * Force an immediate sync
         */
        fun forceSyncNow(context: Context) {
            val syncWork = OneTimeWorkRequestBuilder<ScreenTimeSyncWorker>()
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    15,
                    TimeUnit.MINUTES
                )
                .addTag(WORK_NAME)
                .build()

            // REPLACE cancels any pending immediate run under this name and enqueues the new
            // request in its place.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "${WORK_NAME}_immediate",
                    ExistingWorkPolicy.REPLACE,
                    syncWork
                )

            Log.d(TAG, "Forcing immediate screen time sync")
        }
    }
}
