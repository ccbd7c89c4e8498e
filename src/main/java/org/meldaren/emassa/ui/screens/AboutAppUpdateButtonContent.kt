/*
 * Fills a row-scoped button with a small spinner while the shared checking flag is true, and
 * otherwise with the update-check label.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AboutAppUpdateButtonContent(
    isChecking: MutableState<Boolean>
) {
    // Reading the state's value here makes the content recompose when checkForAppUpdate clears the
    // flag.
    if (isChecking.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colors.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("Verificar atualização")
    }
}
