/*
 * Builds and posts local notifications on three channels: social, motivation and general.
 * createNotificationChannels must run before posting, because on Android 8 and later a
 * notification posted to a channel that was never registered is not shown. Each public show method
 * passes a channel, a built-in icon and an id to showNotification, which attaches a tap action
 * that opens MainActivity. Social helpers derive ids from prefixed string hashes, so a repeat for
 * the same request replaces the earlier notification, while the other helpers default to a
 * timestamp id so that each call stacks.
 */
package org.meldaren.emassa.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.meldaren.emassa.MainActivity

/**
 * Helper para gerenciar notificações do app
 */
object NotificationHelper {
    
    /**
     * These ids must match between channel creation and posting; a post to an id that differs from
     * all three has no registered channel.
     */
    private const val CHANNEL_SOCIAL_ID = "social_channel"
    private const val CHANNEL_MOTIVATION_ID = "motivation_channel"
    private const val CHANNEL_GENERAL_ID = "general_channel"

    fun createNotificationChannels(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Verificar se usuário habilitou notificações
        val prefs = context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
        // A missing key counts as enabled; when it is false the method returns before registering
        // any of the three channels.
        val notificationsEnabled = prefs.getBoolean("notifications_enabled", true)
        
        if (!notificationsEnabled) {
            // Notificações desabilitadas pelo usuário
            return
        }
        
        // Social notifications
        val socialChannel = NotificationChannel(
            CHANNEL_SOCIAL_ID,
            "Social",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificações de amigos, cutucadas e desafios"
            enableVibration(true)
            enableLights(true)
        }
        
        // Motivational notifications
        val motivationChannel = NotificationChannel(
            CHANNEL_MOTIVATION_ID,
            "Motivação",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Mensagens motivacionais para te manter ativo"
            enableVibration(false)
        }
        
        // General notifications
        val generalChannel = NotificationChannel(
            CHANNEL_GENERAL_ID,
            "Geral",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notificações gerais do app"
        }

        // Registering an id that already exists is allowed, so this method can run on every start.
        notificationManager.createNotificationChannel(socialChannel)
        notificationManager.createNotificationChannel(motivationChannel)
        notificationManager.createNotificationChannel(generalChannel)
    }

    /**
     * The default is evaluated on each call and truncates the millisecond clock to its low 32
     * bits, so successive calls usually get different ids and stack.
     */
    fun showSocialNotification(context: Context, title: String, message: String, notificationId: Int = System.currentTimeMillis().toInt()) {
        showNotification(context, CHANNEL_SOCIAL_ID, title, message, android.R.drawable.ic_menu_share, notificationId)
    }

    /**
     * The same requestId always hashes to the same id, so a repeated request replaces its earlier
     * notification. The prefix separates these ids from poke and challenge ids built from the same
     * string.
     */
    fun showFriendRequestNotification(context: Context, senderName: String, requestId: String) {
        showSocialNotification(
            context = context,
            title = "Nova solicitação de amizade",
            message = "$senderName quer ser seu amigo!",
            notificationId = "friend_$requestId".hashCode()
        )
    }

    /**
     * A null message falls back to a generic reminder built from senderName.
     */
    fun showPokeNotification(context: Context, senderName: String, message: String?, pokeId: String) {
        showSocialNotification(
            context = context,
            title = "Cutucada de $senderName",
            message = message ?: "$senderName está te lembrando de se movimentar!",
            notificationId = "poke_$pokeId".hashCode()
        )
    }

    fun showChallengeNotification(context: Context, creatorName: String, challengeId: String) {
        showSocialNotification(
            context = context,
            title = "Novo desafio!",
            message = "$creatorName te desafiou para 7 dias de passos!",
            notificationId = "challenge_$challengeId".hashCode()
        )
    }

    /**
     * The title is fixed, and only the message varies between calls.
     */
    fun showMotivationNotification(context: Context, message: String, notificationId: Int = System.currentTimeMillis().toInt()) {
        showNotification(
            context = context,
            channelId = CHANNEL_MOTIVATION_ID,
            title = "É MASSA! 💪",
            message = message,
            icon = android.R.drawable.ic_menu_directions,
            notificationId = notificationId
        )
    }

    fun showGeneralNotification(context: Context, title: String, message: String, notificationId: Int = System.currentTimeMillis().toInt()) {
        showNotification(context, CHANNEL_GENERAL_ID, title, message, android.R.drawable.ic_dialog_info, notificationId)
    }

    private fun showNotification(
        context: Context,
        channelId: String,
        title: String,
        message: String,
        icon: Int,
        notificationId: Int
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // NEW_TASK with CLEAR_TASK discards the app's existing task, so a tap always starts
        // MainActivity fresh.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        
        // All notifications share request code 0 and an equal intent, so they share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE is required on
        // Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // BigTextStyle lets long messages expand past one line. AutoCancel removes the
        // notification when it is tapped. On Android 8 and later the channel's importance, not
        // this priority, sets how intrusive it is.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Posting with an id that is already shown replaces that notification instead of adding
        // one.
        notificationManager.notify(notificationId, notification)
    }

    fun getRandomMotivationalMessage(): String {
        val messages = listOf(
            "Cada passo conta! Continue assim! 🚶\u200D\uFE0F",
            "Mantenha o ritmo! 💪",
            "Movimento é vida! Vamos lá! 🏃\u200D",
            "Uma pequena caminhada pode fazer uma grande diferença! 🌈",
            "Hora de sair do sofá! Vamos conquistar sua meta! 🎯",
            "Seu futuro eu agradece cada passo que você dá hoje! ⭐",
            "Acredite em você! Cada movimento importa! 💫",
            "Transforme sua energia em movimento! Let's go! 🔥"
        )
        // random() picks uniformly from the list. The list is never empty, so this call cannot
        // throw.
        return messages.random()
    }
}
