package org.meldaren.emassa.repository

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.ScreenTimeRecord
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.ScreenTimeApi
import org.meldaren.emassa.network.ScreenTimeRequest

/**
 * Repositório para gerenciamento de dados de screentime
 */
class ScreenTimeRepository(context: Context) {

    private val database = AppDatabase.getDatabase(context)
    private val screenTimeDao = database.screenTimeDao()
    private val api = ApiClient.create(context).create(ScreenTimeApi::class.java)

    companion object {
        private const val TAG = "ScreenTimeRepository"
    }

    /**
     * Recupera o screentime para uma data específica
     */
    fun getScreenTimeByDate(date: String): Flow<ScreenTimeRecord?> {
        return screenTimeDao.getScreenTimeByDate(date)
    }

    /**
     * Recupera os últimos registros de screentime
     */
    fun getRecentScreenTimes(): Flow<List<ScreenTimeRecord>> {
        return screenTimeDao.getRecentScreenTimes()
    }

    /**
     * Salva o screentime localmente e tenta sincronizar com o servidor
     */
    suspend fun saveScreenTime(
        date: String,
        durationMinutes: Int
    ): Result<ScreenTimeRecord> = withContext(Dispatchers.IO) {
        // The record is saved locally before any network call, so a failed sync never loses the
        // value. Result.failure comes only from building or inserting the local record.
        try {
            val record = ScreenTimeRecord(
                date = date,
                durationMinutes = durationMinutes,
                type = "daily",
                synced = false
            )

            // Salva localmente primeiro
            screenTimeDao.insert(record)

            // Tenta sincronizar com o servidor
            try {
                val request = ScreenTimeRequest(
                    date = date,
                    duration = durationMinutes,
                    type = "daily"
                )
                api.syncScreenTime(request)
                
                // Marca como sincronizado
                val syncedRecord = record.copy(synced = true)
                // The synced copy is written through the same insert as the first save. If the
                // server call throws, this step is skipped and the record stays stored with synced
                // false.
                screenTimeDao.insert(syncedRecord)
                
                Result.success(syncedRecord)
            } catch (e: Exception) {
                // A failed server call still returns success with the unsynced record, leaving it
                // for syncUnsyncedRecords to send later.
                Log.w(TAG, "Falha ao sincronizar screentime com servidor: ${e.message}")
                // Mesmo com erro na sincronização, retorna sucesso pois salvou localmente
                Result.success(record)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao salvar screentime: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Sincroniza todos os registros não sincronizados com o servidor
     */
    suspend fun syncUnsyncedRecords(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val unsyncedRecords = screenTimeDao.getUnsyncedRecords()
            var syncedCount = 0

            // Each record is sent on its own. One failure is logged and the loop moves on, so the
            // count covers only records the server accepted. An empty list gives success(0).
            for (record in unsyncedRecords) {
                try {
                    val request = ScreenTimeRequest(
                        date = record.date,
                        duration = record.durationMinutes,
                        type = record.type
                    )
                    api.syncScreenTime(request)
                    // A record is marked synced only after its own call returns without throwing.
                    screenTimeDao.markAsSynced(listOf(record.id))
                    syncedCount++
                } catch (e: Exception) {
                    Log.w(TAG, "Falha ao sincronizar screentime ${record.id}: ${e.message}")
                }
            }

            Result.success(syncedCount)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao sincronizar screentimes: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Obtém a data de hoje no formato string
     */
    fun getTodayDateString(): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone, and Latin digits whatever the device's locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return dateFormat.format(Date())
    }
}
