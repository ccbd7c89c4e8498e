/*
 * Supplies a destination body that renders AppContent, passing it the navigation controller this
 * object was built with.
 */
package org.meldaren.emassa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AppContentDestination(private val navController: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        AppContent(navController)
    }
}
