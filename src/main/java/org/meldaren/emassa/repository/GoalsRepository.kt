/*
 * Keeps goals in the local database first and mirrors each change on the remote goals API, so the
 * Flow readers always observe local rows whatever the network state. setGoal writes an unsynced
 * goal locally, then posts it and marks it synced only if the call succeeds. deleteGoal removes
 * locally and then removes matching remote goals. syncUnsyncedGoals later retries any goal whose
 * synced flag is still false. Every write runs on Dispatchers.IO and reports errors through Result
 * instead of throwing.
 */
package org.meldaren.emassa.repository

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.Goal
import org.meldaren.emassa.data.local.GoalDao
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.GoalRequest
import org.meldaren.emassa.network.GoalsApi

class GoalsRepository(context: Context) {
    
    companion object {
        private const val TAG = "GoalsRepository"
    }
    
    private val database = AppDatabase.getDatabase(context)
    private val goalDao = database.goalDao()
    private val api = ApiClient.create(context).create(GoalsApi::class.java)
    
    // Offline-first: sempre retorna dados do Room
    fun getGoalByType(type: String): Flow<Goal?> = goalDao.getGoalByType(type)
    
    fun getAllGoals(): Flow<List<Goal>> = goalDao.getAllGoals()
    
    suspend fun setGoal(userId: String, type: String, value: Int): Result<Goal> = withContext(Dispatchers.IO) {
        try {
            val newGoal = Goal(
                userId = userId,
                type = type,
                value = value,
                synced = false
            )
            
            // 1. Salvar localmente primeiro (offline-first), substituindo a meta anterior do mesmo tipo
            goalDao.deleteByType(type)
            // The delete by type runs before this insert, so a goal of the same type saved earlier
            // is replaced rather than joined by a second local row.
            goalDao.insert(newGoal)
            
            // 2. Tentar salvar no servidor (sync eventual)
            try {
                api.createGoal(
                    GoalRequest(type = type, value = value)
                )
                
                // Marcar como sincronizado
                val syncedGoal = newGoal.copy(synced = true)
                goalDao.update(syncedGoal)
                
                Result.success(syncedGoal)
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao sincronizar meta com servidor, salvo localmente: ${e.message}")
                
                Result.success(newGoal)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao salvar meta: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    suspend fun deleteGoal(type: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Deletar localmente
            goalDao.deleteByType(type)
            
            // Tentar deletar no servidor só a meta deste tipo
            try {
                // Fetches the whole remote list and deletes every entry of this type, so
                // duplicates on the server are all removed; a failure partway leaves the rest and
                // is only logged.
                api.getGoals().filter { it.type == type }.forEach { api.deleteGoal(it.id) }
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao deletar meta no servidor: ${e.message}")
            }
            
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao deletar meta: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    // Método para sincronizar metas não sincronizadas
    suspend fun syncUnsyncedGoals(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val unsyncedGoals = goalDao.getUnsyncedGoals()
            var syncedCount = 0
            
            // Each goal is tried on its own: with three unsynced goals where the second post
            // fails, the result is 2 and that goal stays unsynced for the next call.
            unsyncedGoals.forEach { goal ->
                try {
                    api.createGoal(
                        GoalRequest(type = goal.type, value = goal.value)
                    )
                    
                    // Marcar como sincronizado
                    goalDao.markAsSynced(listOf(goal.id))
                    syncedCount++
                } catch (e: Exception) {
                    Log.w(TAG, "Falha ao sincronizar meta ${goal.id}: ${e.message}")
                }
            }
            
            Result.success(syncedCount)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao sincronizar metas: ${e.message}", e)
            Result.failure(e)
        }
    }
}
