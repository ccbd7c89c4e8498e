/*
 * Supplies a top bar icon button whose press asks the held ScreenTimeViewModel to refresh its
 * data.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.meldaren.emassa.viewmodel.ScreenTimeViewModel

class TopBarRefreshAction(private val viewModel: ScreenTimeViewModel) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Keyed on viewModel, the same click lambda is reused across recompositions and rebuilt
        // only if a different view model is passed.
        val onRefresh = remember(viewModel) { { viewModel.refreshData() } }
        IconButton(onClick = onRefresh) {
            Icon(Icons.Default.Refresh, contentDescription = "Refresh data")
        }
    }
}
