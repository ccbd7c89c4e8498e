/*
 * Posts a random motivational message from NotificationHelper as a notification unless the
 * "notifications_enabled" preference is false; both paths return success, so WorkManager never
 * retries this job.
 */
package org.meldaren.emassa.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.meldaren.emassa.notification.NotificationHelper

/**
 * Worker que envia a mensagem motivacional diária.
 */
class MotivationWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        const val WORK_NAME = "motivation_daily"
    }

    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
        // A missing key counts as enabled, so messages go out until false is explicitly stored.
        val notificationsEnabled = prefs.getBoolean("notifications_enabled", true)
        
        if (!notificationsEnabled) {
            return Result.success() // Notificações desabilitadas, não executar job
        }

        val message = NotificationHelper.getRandomMotivationalMessage()
        NotificationHelper.showMotivationNotification(applicationContext, message)

        return Result.success()
    }
}
