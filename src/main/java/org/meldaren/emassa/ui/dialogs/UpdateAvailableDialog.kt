/*
 * Shows an alert dialog that offers an app update, with the version, the stage version and the
 * release notes. The dialog only reports choices through its three callbacks and acts on none of
 * them itself. Tapping outside the dialog or pressing back calls onDismissClick, the same callback
 * as "Depois".
 */
package org.meldaren.emassa.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.meldaren.emassa.network.VersionInfo

/**
 * Oferece a nova versão: atualizar, ignorar esta versão ou decidir depois.
 */
@Composable
fun UpdateAvailableDialog(
    versionInfo: VersionInfo,
    onUpdateClick: () -> Unit,
    onIgnoreClick: () -> Unit,
    onDismissClick: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissClick,
        title = { Text("Nova versão disponível") },
        text = {
            Column {
                Text("Versão ${versionInfo.version} (${versionInfo.stageVersion})", fontWeight = FontWeight.Bold)
                Text(versionInfo.releaseNotes)
                // isRequired only adds the error-coloured notice, and the same three buttons are
                // shown in both cases.
                if (versionInfo.isRequired) {
                    Text("Atualização obrigatória", color = MaterialTheme.colors.error)
                }
            }
        },
        confirmButton = {
            Button(onClick = onUpdateClick) { Text("Atualizar") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onIgnoreClick) { Text("Ignorar") }
                TextButton(onClick = onDismissClick) { Text("Depois") }
            }
        }
    )
}
