package org.meldaren.emassa.service

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.meldaren.emassa.repository.GoalsRepository
import org.meldaren.emassa.repository.ScreenTimeRepository
import org.meldaren.emassa.repository.UsageStatsRepository
import org.meldaren.emassa.worker.SyncStepsWorker

/**
 * While started, every 5 minutes: sends the unsynced steps (SyncStepsWorker), keeps today's screen
 * time total through ScreenTimeRepository, sends unsynced screen time (ScreenTimeSyncWorker) and
 * unsynced goals (GoalsRepository).
 */
class DataSyncManager private constructor(private val context: Context) {

    // A failed cycle is logged, like the app's other background work, instead of ending the process.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Log.e(TAG, "Falha na sincronização: ${e.message}", e)
    })
    private var syncJob: Job? = null

    companion object {
        private const val TAG = "DataSyncManager"
        const val SYNC_INTERVAL_MS = 5 * 60 * 1000L

        @Volatile
        private var instance: DataSyncManager? = null

        fun getInstance(context: Context): DataSyncManager =
            instance ?: synchronized(this) {
                instance ?: DataSyncManager(context.applicationContext).also { instance = it }
            }
    }

    /**
     * A second call while running keeps the running cycle.
     */
    fun startPeriodicSync() {
        if (syncJob?.isActive == true) return
        syncJob = scope.launch {
            while (isActive) {
                syncNow()
                delay(SYNC_INTERVAL_MS)
            }
        }
    }

    private suspend fun syncNow() {
        WorkManager.getInstance(context).enqueueUniqueWork(
            SyncStepsWorker.WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<SyncStepsWorker>().build()
        )
        try {
            val usage = UsageStatsRepository(context)
            // Without usage access the total would read 0, so nothing is stored.
            if (usage.hasUsageStatsPermission()) {
                val minutes = (usage.getDailyUsageSummary().totalScreenTime / 60000).toInt()
                val screenTime = ScreenTimeRepository(context)
                screenTime.saveScreenTime(screenTime.getTodayDateString(), minutes)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao obter o tempo de tela: ${e.message}", e)
        }
        ScreenTimeSyncWorker.forceSyncNow(context)
        GoalsRepository(context).syncUnsyncedGoals()
    }

    fun stopPeriodicSync() {
        syncJob?.cancel()
        syncJob = null
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(SyncStepsWorker.WORK_NAME)
        workManager.cancelAllWorkByTag(ScreenTimeSyncWorker.WORK_NAME)
    }

    /**
     * Ends the scope and drops the instance; getInstance then builds a new one.
     */
    fun onDestroy() {
        scope.cancel()
        synchronized(DataSyncManager) { if (instance === this) instance = null }
    }
}
