/*
 * Provides a destination body for the search-mode screen; as an object it holds no controller and
 * passes no callbacks.
 */
package org.meldaren.emassa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import org.meldaren.emassa.ui.screens.SearchModeScreen

object SearchModeDestination {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SearchModeScreen()
    }
}
