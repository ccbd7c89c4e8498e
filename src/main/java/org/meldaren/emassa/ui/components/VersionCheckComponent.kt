/*
 * Shows an update dialog when the version check manager reports a new version. On first
 * composition it registers a callback on the manager and then starts the check. The callback
 * stores the version info and sets the flag, so recomposition shows the dialog. Every button
 * clears the flag. Update also calls the caller's callback and installs, and ignore marks that
 * version as skipped.
 */
package org.meldaren.emassa.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import org.meldaren.emassa.network.VersionInfo
import org.meldaren.emassa.service.VersionCheckManager
import org.meldaren.emassa.ui.dialogs.UpdateAvailableDialog

/**
 * Componente que maneja la verificación de actualizaciones de versión.
 * Se puede incluir en cualquier pantalla para mostrar notificaciones de actualización.
 */
@Composable
fun VersionCheckComponent(
    onUpdate: (VersionInfo) -> Unit = {}
) {
    val context: Context = LocalContext.current
    // Dialog visibility and payload are remembered so they survive recomposition; the dialog needs
    // both.
    var showDialog by remember { mutableStateOf(false) }
    var versionInfo by remember { mutableStateOf<VersionInfo?>(null) }

    // Verificar actualizaciones al entrar a la pantalla
    LaunchedEffect(Unit) {
        // The callback is set before checkForUpdates so a result reported during the check finds
        // it.
        VersionCheckManager.getInstance(context).onUpdateAvailable = { versionInfo = it; showDialog = true }
        VersionCheckManager.getInstance(context).checkForUpdates()
    }

    // Mostrar diálogo si hay actualización
    if (showDialog && versionInfo != null) {
        // A delegated var can't be smart cast, so the non-null value is taken explicitly.
        val info = versionInfo!!
        UpdateAvailableDialog(
            versionInfo = info,
            onUpdateClick = {
                onUpdate(versionInfo!!)
                VersionCheckManager.getInstance(context)
                    .installUpdate(versionInfo!!)
                showDialog = false
            },
            onIgnoreClick = {
                VersionCheckManager.getInstance(context)
                    .ignoreVersion(versionInfo!!.version)
                showDialog = false
            },
            onDismissClick = {
                showDialog = false
            }
        )
    }
}
