package org.meldaren.emassa.service

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.VersionApi
import org.meldaren.emassa.network.VersionInfo

/**
 * Gerenciador de verificação de atualização de versão
 * Verifica por atualizações respeitando um intervalo mínimo entre verificações
 */
class VersionCheckManager(private val context: Context) {

    private val api: VersionApi = ApiClient.getVersionApi()
    /**
     * Work runs on the Main dispatcher. After stop() cancels this Job, later checkForUpdates calls
     * launch nothing.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val prefs: SharedPreferences = context.getSharedPreferences("version_prefs", Context.MODE_PRIVATE)

    /** Última versão encontrada enquanto ninguém recebia; entregue quando onUpdateAvailable é definido. */
    private var pendingUpdate: VersionInfo? = null

    /** Recebe a nova versão encontrada (VersionCheckComponent abre o diálogo). */
    var onUpdateAvailable: ((VersionInfo) -> Unit)? = null
        set(value) {
            field = value
            if (value != null) pendingUpdate?.let { pendingUpdate = null; value(it) }
        }

    companion object {
        private const val TAG = "VersionCheckManager"
        private const val LAST_CHECK_TIME = "last_check_time"
        private const val IGNORE_VERSION = "ignore_version"
        private const val CHECK_INTERVAL = 24 * 60 * 60 * 1000L // 24 horas

        @Volatile
        private var instance: VersionCheckManager? = null

        // Double-checked locking: only the first caller's application context is kept for the
        // life of the process, never an Activity.
        fun getInstance(context: Context): VersionCheckManager {
            return instance ?: synchronized(this) {
                instance ?: VersionCheckManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Verifica por atualizações de versão
     * Respeita o intervalo de verificação para não incomodar o usuário
     */
    fun checkForUpdates(forceCheck: Boolean = false) {
        scope.launch {
            try {
                // Verificar se deve fazer check baseado no intervalo
                val lastCheckTime = prefs.getLong(LAST_CHECK_TIME, 0L)
                val currentTime = System.currentTimeMillis()

                // The default of 0 makes the first check always run. With a check 10 hours ago,
                // this skips and logs 840 minutes remaining. forceCheck bypasses the gate.
                if (!forceCheck && (currentTime - lastCheckTime) < CHECK_INTERVAL) {
                    Log.d(TAG, "⏭️ Próxima verificação de versão em ${(lastCheckTime + CHECK_INTERVAL - currentTime) / 1000 / 60} minutos")
                    return@launch
                }

                Log.d(TAG, "🔍 Verificando por novas versões...")

                val response = api.getLatestVersion()

                // Atualizar timestamp da última verificação
                prefs.edit().putLong(LAST_CHECK_TIME, currentTime).apply()

                if (response.isSuccessful && response.body() != null) {
                    handleVersionResponse(response.body()!!)
                } else {
                    Log.w(TAG, "❌ Falha ao verificar versão: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Erro ao verificar versão: ${e.message}", e)
            }
        }
    }

    /**
     * Processa a resposta da API de versão
     */
    private fun handleVersionResponse(latestVersion: VersionInfo) {
        val currentVersion = getCurrentVersionCode()
        val ignoredVersion = prefs.getString(IGNORE_VERSION, "")

        when {
            // The version code is compared first, so the ignored version matters only when it is
            // newer. The ignore check matches the version string, not the code.
            latestVersion.versionCode <= currentVersion -> {
                Log.d(TAG, "✓ Você está na versão mais recente: ${latestVersion.version}")
            }

            latestVersion.version == ignoredVersion -> {
                Log.d(TAG, "⏭️ Versão ${latestVersion.version} foi ignorada pelo usuário")
            }

            else -> {
                Log.i(TAG, "📱 Nova versão disponível: ${latestVersion.version}")
                notifyUserAboutUpdate(latestVersion)
            }
        }
    }

    /**
     * Obtém a versão atual do aplicativo
     */
    private fun getCurrentVersionCode(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode exists from API 28 and is truncated to Int here.
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        }
    }

    /**
     * Obtém a versão atual como string (ex: "1.0.0")
     */
    fun getCurrentVersionString(): String {
        return try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /**
     * Obtém o estágio atual da aplicação (release, beta, alpha)
     * Lido das preferências salvas
     */
    fun getCurrentStage(): String {
        // Defaults to "release" when no stage has been saved.
        return prefs.getString("app_stage", "release") ?: "release"
    }

    /**
     * Registra no log que há uma nova versão disponível e a entrega a onUpdateAvailable
     */
    private fun notifyUserAboutUpdate(versionInfo: VersionInfo) {
        Log.i(TAG, "🔔 Enviando notificação de atualização para versão ${versionInfo.version}")
        onUpdateAvailable?.invoke(versionInfo) ?: run { pendingUpdate = versionInfo }
    }

    /**
     * Inicia o download/instalação da nova versão
     * Redireciona para a Play Store ou para o download direto
     */
    fun installUpdate(versionInfo: VersionInfo) {
        try {
            Log.i(TAG, "📥 Iniciando download/instalação da versão ${versionInfo.version}")

            // Estratégia 1: Abrir Play Store
            val playStoreIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
                // The manager holds the application context, which starts activities only as a new task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // Estratégia 2: Download direto (fallback)
            val downloadIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(versionInfo.downloadUrl)
                // NEW_TASK lets this intent start from a non-Activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // Tries the Play Store first and falls back to downloadUrl only if that startActivity
            // throws.
            try {
                context.startActivity(playStoreIntent)
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Play Store não disponível, tentando download direto")
                context.startActivity(downloadIntent)
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Erro ao iniciar instalação: ${e.message}", e)
        }
    }

    /**
     * Ignora uma versão específica nas próximas verificações
     */
    fun ignoreVersion(version: String) {
        // Only one ignored version is stored, so a later call overwrites the earlier one.
        prefs.edit().putString(IGNORE_VERSION, version).apply()
        Log.i(TAG, "⏭️ Versão $version será ignorada nas próximas verificações")
    }

    /**
     * Limpa a versão ignorada (para mostrar diálogo novamente)
     */
    fun clearIgnoredVersion() {
        // After clearing, the previously ignored version can trigger the update path again.
        prefs.edit().remove(IGNORE_VERSION).apply()
        Log.d(TAG, "✓ Versão ignorada foi limpa")
    }

    /**
     * Cancela todas as coroutines
     */
    fun stop() {
        scope.cancel()
    }
}
