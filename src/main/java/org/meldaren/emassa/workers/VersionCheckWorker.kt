package org.meldaren.emassa.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.meldaren.emassa.service.VersionCheckManager

/**
 * Worker para verificação periódica de atualizações do aplicativo
 * Verifica a cada 24 horas se há uma nova versão disponível
 */
class VersionCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            Log.d(TAG, "🔍 Iniciando verificação periódica de versão...")
            
            val versionCheckManager = VersionCheckManager.getInstance(applicationContext)
            versionCheckManager.checkForUpdates(forceCheck = true)
            
            Log.i(TAG, "✓ Verificação de versão concluída com sucesso")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erro na verificação de versão: ${e.message}", e)
            
            // Tenta novamente até 3 tentativas
            if (runAttemptCount < 3) {
                Result.retry()
            } else {
                Log.w(TAG, "⚠️ Máximo de tentativas atingido, cancelando verificação")
                Result.failure()
            }
        }
    }

    companion object {
        private const val TAG = "VersionCheckWorker"
        private const val WORK_NAME = "version_check_work"

        /**
         * Agenda a verificação periódica de versão
         * Verifica a cada 24 horas, com intervalo flexível de 10 minutos
         */
        fun schedulePeriodicCheck(context: Context) {
            try {
                val workRequest = PeriodicWorkRequest.Builder(
                    VersionCheckWorker::class.java,
                    24, TimeUnit.HOURS, // Verifica a cada 24 horas
                    10, TimeUnit.MINUTES // Com flexibilidade de 10 minutos
                )
                    .setInitialDelay(1, TimeUnit.HOURS) // Primeira verificação após 1 hora
                    .build()

                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP, // Mantém o work existente
                    workRequest
                )

                Log.i(TAG, "✓ Verificação periódica de versão agendada (a cada 24 horas)")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Erro ao agendar verificação: ${e.message}", e)
            }
        }

        /**
         * Cancela a verificação periódica
         */
        fun cancelPeriodicCheck(context: Context) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
                Log.i(TAG, "✓ Verificação periódica de versão cancelada")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Erro ao cancelar verificação: ${e.message}", e)
            }
        }
    }
}
