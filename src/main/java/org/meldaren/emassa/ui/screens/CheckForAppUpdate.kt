/*
 * Fetches the available versions, picks the highest version code and compares it with the
 * installed app's code, then reports the result by toast. The request runs on the IO dispatcher.
 * The finally block clears the shared checking flag on every path, including exceptions, so the
 * button stops its spinner.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import android.os.Build
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.meldaren.emassa.network.ApiClient

/**
 * Verifica atualizações consultando as versões disponíveis.
 */
internal suspend fun checkForAppUpdate(
    context: Context,
    isChecking: MutableState<Boolean>
) {
    try {
        val response = withContext(Dispatchers.IO) {
            ApiClient.getVersionApi().getAvailableVersions(5)
        }
        if (response.isSuccessful) {
            // A null body becomes an empty list, and sorting in descending order puts the highest
            // code first; for example, codes 3, 7 and 5 give 7.
            val versions = response.body().orEmpty().sortedByDescending { it.versionCode }
            val latest = versions.firstOrNull()
            if (latest != null) {
                // If the package lookup throws, the current code falls back to 0, so any positive
                // remote code counts as newer.
                val currentVersionCode = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
                    } else {
                        // Releases before P lack longVersionCode, so they read the deprecated int
                        // versionCode.
                        @Suppress("DEPRECATION")
                        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                    }
                } catch (_: Exception) { 0 }

                // A remote code of 7 against an installed 5 shows the new-version toast, while
                // equal codes report that the app is up to date.
                if (latest.versionCode > currentVersionCode) {
                    Toast.makeText(
                        context,
                        "Nova versão disponível: v${latest.version}",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        context,
                        "Você já está na versão mais recente.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    context,
                    "Nenhuma versão encontrada.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                context,
                "Falha ao verificar: ${response.code()}",
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Erro: ${e.message}",
            Toast.LENGTH_SHORT
        ).show()
    } finally {
        isChecking.value = false
    }
}
