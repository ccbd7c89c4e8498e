/*
 * Lays out two settings rows in a column, about and logout, with a divider between them. The about
 * row opens its dialog by setting the flag that the caller passes in.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Divider
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.ProfileSettingsItems(
    onLogout: () -> Unit,
    showAboutDialog: MutableState<Boolean>
) {
    // remember keeps the same click lambda across recompositions.
    SettingsItem(
        Icons.Default.Info,
        "Sobre o app",
        "Versão e informações",
        remember { { showAboutDialog.value = true } }
    )
    Divider()
    SettingsItem(
        Icons.Default.Logout,
        "Sair",
        "Desconectar sua conta",
        onLogout
    )
}
