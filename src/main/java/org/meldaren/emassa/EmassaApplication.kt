/*
 * Starts process-wide background work when the application is created. It creates notification
 * channels, enqueues two unique periodic WorkManager jobs, schedules periodic version checks and
 * triggers an immediate update check. When a login token is stored, it also reports device details
 * to the server. Each stage in onCreate sits in its own try/catch, so a failure is logged and the
 * later stages still run. Device reporting runs last inside schedulePeriodicWork and is skipped if
 * either enqueue throws. The token comes from the "emassa_prefs" file, which is the same file and
 * key that logout in MainActivity clears.
 */
package org.meldaren.emassa

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.meldaren.emassa.network.DeviceInfoRequest
import org.meldaren.emassa.notification.NotificationHelper
import org.meldaren.emassa.repository.NotificationRepository
import org.meldaren.emassa.service.VersionCheckManager
import org.meldaren.emassa.worker.MotivationWorker
import org.meldaren.emassa.workers.NotificationCheckWorker
import org.meldaren.emassa.workers.VersionCheckWorker

class EmassaApplication : Application() {

    /**
     * Resolved on first access, which happens in schedulePeriodicWork during onCreate, after the
     * Application context is available.
     */
    private val workManager: WorkManager by lazy {
        WorkManager.getInstance(this)
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("EmassaApplication", "Iniciando aplicação Emassa")

        // This call sits outside any try/catch, unlike the stages below, so an exception here ends
        // onCreate.
        NotificationHelper.createNotificationChannels(this)

        try {
            schedulePeriodicWork()
            Log.i("EmassaApplication", "Sincronização periódica agendada com sucesso, ihuuuuu")
        } catch (e: Exception) {
            Log.e("EmassaApplication", "Falha ao agendar sincronização: ${e.message}", e)
        }

        // Agenda verificação automática de versão
        try {
            // Kept apart from the immediate check below, so a scheduling failure here does not
            // stop that check from starting.
            VersionCheckWorker.schedulePeriodicCheck(this)
            Log.i("EmassaApplication", "✓ Verificação de versão agendada")
        } catch (e: Exception) {
            Log.e("EmassaApplication", "❌ Falha ao agendar verificação de versão: ${e.message}", e)
        }

        // Verifica atualizações imediatamente ao abrir o app
        try {
            VersionCheckManager.getInstance(this).checkForUpdates()
            Log.d("EmassaApplication", "🔍 Verificação inicial de versão iniciada")
        } catch (e: Exception) {
            Log.e("EmassaApplication", "❌ Erro na verificação inicial: ${e.message}", e)
        }

    }

    /**
     * Agenda os trabalhos periódicos (motivação diária, verificação de notificações) e envia as
     * informações do dispositivo. A sincronização é feita pelo DataSyncManager (5 minutos) iniciado
     * em MainActivity.
     */
    private fun schedulePeriodicWork() {
        // Applied only to the notification-check request; the daily request is built without
        // constraints.
        val workConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        Log.i("EmassaApplication", "✓ Sincronização centralizada via DataSyncManager (5 minutos)")

        val workRequest = PeriodicWorkRequest.Builder(
            MotivationWorker::class.java,
            24,
            TimeUnit.HOURS
        )
            .addTag(MotivationWorker.WORK_NAME)
            .build()

        // KEEP leaves an already enqueued job of this unique name untouched and drops the new
        // request, so running this on every launch does not restart the 24-hour period.
        workManager.enqueueUniquePeriodicWork(
            MotivationWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
        Log.d("EmassaApplication", "WorkManager: MotivationWorker scheduled (every 24h)")

        // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
        val notificationWorkRequest = PeriodicWorkRequest.Builder(
            NotificationCheckWorker::class.java,
            15,
            TimeUnit.MINUTES
        )
            .setConstraints(workConstraints)
            .addTag("notification_check")
            .build()

        workManager.enqueueUniquePeriodicWork(
            "notification_check_work",
            ExistingPeriodicWorkPolicy.KEEP,
            notificationWorkRequest
        )
        Log.d("EmassaApplication", "WorkManager: NotificationCheckWorker scheduled (every 15 min)")

        // Reached only after both enqueue calls return without throwing.
        sendDeviceInfo()
    }

    private fun sendDeviceInfo() {
        try {
            val prefs = getSharedPreferences("emassa_prefs", MODE_PRIVATE)
            // Null when no login is stored; in that case nothing is sent.
            val authToken = prefs.getString("auth_token", null)

            if (authToken != null) {
                // os_version becomes, for example, "Android 14" when Build.VERSION.RELEASE is
                // "14".
                val deviceInfo = DeviceInfoRequest(
                    device_type = "android",
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    os_version = "Android ${Build.VERSION.RELEASE}",
                    app_version = "1.0.0",
                    push_token = null
                )

                // Fire-and-forget: onCreate returns without waiting, and errors from the
                // repository call are caught inside the coroutine rather than by the outer catch.
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        val repository = NotificationRepository(this@EmassaApplication)
                        repository.updateDeviceInfo(
                            deviceInfo.device_type,
                            deviceInfo.manufacturer,
                            deviceInfo.model,
                            deviceInfo.os_version,
                            deviceInfo.app_version,
                            deviceInfo.push_token
                        )
                        Log.d("EmassaApplication", "Modelo registrado com sucesso, amém!")
                    } catch (e: Exception) {
                        Log.e("EmassaApplication", "Failed to send device info: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            // Covers only reading preferences and building the request.
            Log.e("EmassaApplication", "Error preparing device info: ${e.message}")
        }
    }
}
