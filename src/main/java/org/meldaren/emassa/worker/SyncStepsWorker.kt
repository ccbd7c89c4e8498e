/*
 * Uploads step readings that are stored locally but not yet synced to the backend. doWork reads
 * the auth token from shared preferences and loads the unsynced rows from the local database. It
 * thins long runs of zero-step minutes with filterConsecutiveZeros and hands the rest to
 * syncWithServer. Rows are marked as synced only when the server reports success, so a failed
 * upload leaves them in place for the next attempt. Network and HTTP errors become a false result,
 * and any failure becomes Result.retry.
 */
package org.meldaren.emassa.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.AuthApi
import org.meldaren.emassa.network.StepReadingDTO
import org.meldaren.emassa.network.SyncStepsRequest
import retrofit2.HttpException
import java.net.ConnectException
import java.net.UnknownHostException

class SyncStepsWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val database = AppDatabase.getDatabase(context)

    companion object {
        const val WORK_NAME = "sync_steps_work"
        private const val TAG = "SyncStepsWorker"
    }

    /**
     * The whole body runs on Dispatchers.IO, and every path returns success or retry, never
     * failure. A missing token, nothing to send or a completed upload ends in success, while a
     * false from syncWithServer or any thrown exception asks WorkManager to retry.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "=== Iniciando sincronização de passos ===")

            val sharedPrefs = applicationContext.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
            val authToken = sharedPrefs.getString("auth_token", null)

            // Without a token nothing is sent and success is returned rather than retry, so the
            // readings stay unsynced in the database until a later run finds a token.
            if (authToken.isNullOrBlank()) {
                Log.w(TAG, "Sem token de autenticação, pulando sincronização")
                return@withContext Result.success()
            }

            val dao = database.stepReadingDao()
            // This list is captured once, and marking below uses only its ids, so rows inserted
            // after this query stay unsynced for a later run.
            val unsyncedReadings = dao.getUnsyncedReadings()

            Log.d(TAG, "Encontradas ${unsyncedReadings.size} leituras não sincronizadas")

            if (unsyncedReadings.isEmpty()) {
                Log.d(TAG, "Nenhuma leitura para sincronizar")
                return@withContext Result.success()
            }

            // OTIMIZAÇÃO: Filtrar zeros consecutivos antes de enviar
            val optimizedReadings = filterConsecutiveZeros(unsyncedReadings)
            Log.d(TAG, "Após filtrar zeros consecutivos: ${optimizedReadings.size} leituras")

            if (optimizedReadings.isEmpty()) {
                Log.d(TAG, "Todas as leituras eram zeros consecutivos")
                // Marcar todas como sincronizadas mesmo que não enviemos
                dao.markAsSynced(unsyncedReadings.map { it.id })
                return@withContext Result.success()
            }

            // Log de amostra (primeiras 3)
            optimizedReadings.take(3).forEach { reading ->
                Log.d(TAG, "Leitura: timestamp=${reading.timestamp}, " +
                        "totalSteps=${reading.totalSteps}, " +
                        "stepsPerMin=${reading.stepsPerMinute}")
            }

            // Enviar ao servidor
            val success = syncWithServer(optimizedReadings)

            if (success) {
                // Zeros dropped by the filter are marked too, so they are not read again on the
                // next run.
                dao.markAsSynced(unsyncedReadings.map { it.id })
                // The count logged is the size of the filtered list that was sent, which can be
                // smaller than the number of rows just marked.
                Log.i(TAG, "✓ Sincronizadas ${optimizedReadings.size} leituras com sucesso")
                Result.success()
            } else {
                Log.w(TAG, "✗ Falha ao sincronizar, tentará novamente")
                Result.retry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "✗ Erro ao sincronizar: ${e.message}", e)
            Result.retry()
        }
    }

    /**
     * Filtra zeros consecutivos, mantendo apenas o primeiro e o último zero de cada
     * sequência de zeros. Isso reduz o tamanho dos dados enviados durante
     * períodos de inatividade prolongada.
     *
     * Exemplo (stepsPerMinute):
     *   [800, 850, 0, 0, 0, 0, 820]
     *   → [800, 850, 0, 0, 820]
     */
    private fun filterConsecutiveZeros(
        readings: List<StepReading>
    ): List<StepReading> {
        if (readings.isEmpty()) return emptyList()

        val result = mutableListOf<StepReading>()
        var zeroRunCount = 0
        var lastZeroInRun: StepReading? = null

        // Example with stepsPerMinute [0, 5, 0, 0, 0]: the first 0 is kept, then 5, then the zero
        // at index 2 as its run opens, and the zero at index 4 is added after the loop, giving [0,
        // 5, 0, 0]. A lone zero is kept only once, because its run count never exceeds 1.
        for (reading in readings) {
            if (reading.stepsPerMinute == 0) {
                zeroRunCount++
                // Preserva o primeiro zero da sequência
                if (zeroRunCount == 1) {
                    result.add(reading)
                }
                // Guarda referência ao último zero para o caso do fechamento da corrida
                lastZeroInRun = reading
            } else {
                // Fechou uma corrida de zeros — mantém o último zero como sentinela
                if (zeroRunCount > 1 && lastZeroInRun != null && !result.contains(lastZeroInRun)) {
                    // The contains check keeps a row from being added twice, while zeroRunCount >
                    // 1 skips a run of one, whose single zero was already added as its first.
                    result.add(lastZeroInRun)
                }
                zeroRunCount = 0
                lastZeroInRun = null
                result.add(reading)
            }
        }

        // Corrida de zeros pendente no final da lista: mantém também o último zero
        if (zeroRunCount > 1 && lastZeroInRun != null && !result.contains(lastZeroInRun)) {
            result.add(lastZeroInRun)
        }

        return result
    }

    /**
     * Builds a new API client on every call and maps each reading to a DTO field by field. It
     * posts them all in one request and returns the server's success flag. Every exception is
     * caught and turned into false, so doWork gets a boolean here instead of a throw.
     */
    private suspend fun syncWithServer(
        readings: List<StepReading>
    ): Boolean {
        return try {
            Log.d(TAG, "Criando API client e enviando ${readings.size} leituras")

            val apiClient = ApiClient.create(applicationContext)
            val authApi = apiClient.create(AuthApi::class.java)

            val readingsDTO = readings.map { reading ->
                StepReadingDTO(
                    timestamp = reading.timestamp,
                    totalSteps = reading.totalSteps,
                    stepsPerMinute = reading.stepsPerMinute,
                    source = reading.source
                )
            }

            val request = SyncStepsRequest(null, readingsDTO)

            Log.d(TAG, "Fazendo requisição POST /steps/sync")
            val response = authApi.syncSteps(request)

            Log.i(TAG, "Resposta do servidor: success=${response.success}, " +
                    "message=${response.message}")

            if (response.data.isNotEmpty()) {
                response.data.forEach { daily ->
                    Log.d(TAG, "  ${daily.date}: ${daily.totalSteps} passos " +
                            "(${daily.readingsCount} leituras)")
                }
            }

            response.success
        } catch (e: HttpException) {
            Log.e(TAG, "Erro HTTP ${e.code()}: ${e.message()}")
            // Reading the error body can itself throw, so it has its own try. A failure there only
            // logs, and the method still returns false.
            try {
                val errorBody = e.response()?.errorBody()?.string()
                Log.e(TAG, "Corpo do erro: $errorBody")
            } catch (ex: Exception) {
                Log.e(TAG, "Não foi possível ler corpo do erro")
            }
            false
        } catch (e: UnknownHostException) {
            Log.e(TAG, "Erro de rede: Host não encontrado - verifique conexão ou URL do backend")
            false
        } catch (e: ConnectException) {
            Log.e(TAG, "Erro de conexão: Backend não está acessível")
            false
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao enviar para servidor: ${e.javaClass.simpleName} - ${e.message}", e)
            false
        }
    }
}
