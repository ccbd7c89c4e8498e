/*
 * Supplies three top-bar icon buttons for the steps screen: refresh asks the view model to reload
 * data, search navigates to the "search_mode" route, and settings raises the caller-owned flag
 * that shows the daily-goal dialog. Click lambdas are remembered so recomposition reuses them.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import org.meldaren.emassa.viewmodel.StepsViewModel

@Composable
internal fun RowScope.StepsScreenTopBarActions(
    viewModel: StepsViewModel,
    navController: NavHostController?,
    showGoalDialog: MutableState<Boolean>
) {
    IconButton(
        onClick = remember(viewModel) {
            { viewModel.refreshData() }
        }
    ) {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Atualizar contadores"
        )
    }
    IconButton(
        onClick = remember(navController) {
            {
                // With a null controller the button still renders, but clicking it does nothing.
                navController?.navigate("search_mode")
            }
        }
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Busca de contadores"
        )
    }
    IconButton(
        onClick = remember {
            {
                // This only sets the flag to true; nothing here sets it back to false.
                showGoalDialog.value = true
            }
        }
    ) {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Alterar meta diária"
        )
    }
}
