/*
 * Exposes the email-confirmation destination, taking the address from the route's "email"
 * argument.
 */
package org.meldaren.emassa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.meldaren.emassa.ui.screens.auth.ConfirmEmailScreen

class ConfirmEmailDestination(private val navController: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val email = entry.arguments?.getString("email") ?: ""
        val onSignIn = { navController.navigate("signin") { popUpTo("signup") { inclusive = false } } }
        val onBack: () -> Unit = { navController.popBackStack() }
        ConfirmEmailScreen(onSignIn, onBack, email)
    }
}
