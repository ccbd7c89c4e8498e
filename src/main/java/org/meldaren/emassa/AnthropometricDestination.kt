/*
 * Wraps the anthropometric screen as a navigation destination body whose only action, back, pops
 * the controller's back stack.
 */
package org.meldaren.emassa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.meldaren.emassa.ui.screens.AnthropometricScreen

class AnthropometricDestination(private val navController: NavHostController) {
    /**
     * Ignores the back stack entry, since this screen takes no route arguments.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val onBack: () -> Unit = { navController.popBackStack() }
        AnthropometricScreen(onBack)
    }
}
