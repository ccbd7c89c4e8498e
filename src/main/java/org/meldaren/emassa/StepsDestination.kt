/*
 * Exposes the steps destination, handing the whole navigation controller to StepsScreen rather
 * than the narrow callbacks other destinations pass.
 */
package org.meldaren.emassa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.meldaren.emassa.ui.screens.StepsScreen

class StepsDestination(private val navController: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        StepsScreen(navController = navController)
    }
}
