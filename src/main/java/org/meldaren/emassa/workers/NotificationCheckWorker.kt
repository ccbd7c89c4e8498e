package org.meldaren.emassa.workers

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.meldaren.emassa.notification.NotificationHelper
import org.meldaren.emassa.repository.NotificationRepository

/**
 * Worker que roda periodicamente para verificar novas notificações
 * via polling e exibir notificações locais quando necessário
 */
class NotificationCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val repository = NotificationRepository(context)
    private val prefs: SharedPreferences = context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Respeita preferência do usuário
            val enabled = prefs.getBoolean("notifications_enabled", true)
            if (!enabled) {
                Log.d("NotificationCheckWorker", "Notificações desativadas pelo usuário; ignorando ciclo")
                return@withContext Result.success()
            }
            // Busca notificações não lidas
            val result = repository.getNotifications(onlyUnread = true)

            if (result.isSuccess) {
                val notifications = result.getOrThrow()
                val lastCheck = prefs.getLong("last_notification_check", 0)

                // Filtra apenas notificações novas
                notifications.forEach { notification ->
                    val createdAt = parseDateTime(notification.created_at)

                    if (createdAt > lastCheck) {
                        when (notification.type) {
                            "challenge" -> {
                                val senderName = extractSenderName(notification.body)
                                NotificationHelper.showChallengeNotification(
                                    applicationContext,
                                    senderName,
                                    notification.id
                                )
                            }
                            "poke" -> {
                                val senderName = extractSenderName(notification.body)
                                val message = extractPokeMessage(notification.body)
                                NotificationHelper.showPokeNotification(
                                    applicationContext,
                                    senderName,
                                    message,
                                    notification.id
                                )
                            }
                            "friend_request" -> {
                                val senderName = extractSenderName(notification.body)
                                NotificationHelper.showFriendRequestNotification(
                                    applicationContext,
                                    senderName,
                                    notification.id
                                )
                            }
                            else -> {
                                NotificationHelper.showSocialNotification(
                                    applicationContext,
                                    notification.title,
                                    notification.body,
                                    notification.id.hashCode()
                                )
                            }
                        }
                    }
                }

                // Atualiza timestamp da última verificação com a hora do servidor da mais nova
                val newest = notifications.maxOfOrNull { parseDateTime(it.created_at) } ?: lastCheck
                prefs.edit().putLong("last_notification_check", maxOf(lastCheck, newest)).apply()

                Log.d("NotificationCheckWorker", "Verificação concluída: ${notifications.size} notificações não lidas")
            }

            if (result.isFailure) {
                Log.e("NotificationCheckWorker", "Erro ao buscar notificações: ${result.exceptionOrNull()?.message}")
            }

            Result.success()
        } catch (e: Exception) {
            Log.e("NotificationCheckWorker", "Erro no worker: ${e.message}")
            Result.failure()
        }
    }

    private fun parseDateTime(dateStr: String): Long {
        // Datas inválidas são tratadas como 0
        return try {
            Instant.parse(dateStr).toEpochMilli()
        } catch (e: Exception) {
            0
        }
    }

    private fun extractSenderName(body: String): String {
        // Extrai o nome do remetente do body da notificação
        // Exemplo: "João quer ser seu amigo" -> "João"
        val regex = Regex("^([\\w\\s]+)\\s+(quer ser seu amigo|cutucou você|te desafiou)")
        val match = regex.find(body)
        return match?.groupValues?.get(1)?.trim() ?: "Alguém"
    }

    private fun extractPokeMessage(body: String): String? {
        // Se houver "cutucou você", retorna null (poke simples)
        // Caso contrário, o body inteiro é a mensagem
        return if (body.contains("cutucou você")) {
            null
        } else {
            body
        }
    }
}
