/*
 * Exposes the sign-up destination, wiring its sign-in, back and email-sent callbacks to the
 * navigation controller.
 */
package org.meldaren.emassa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.meldaren.emassa.ui.screens.auth.SignUpScreen

class SignUpDestination(private val navController: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val onSignIn = { navController.navigate("signin") }
        val onBack: () -> Unit = { navController.popBackStack() }
        val onEmailSent = { email: String ->
            navController.navigate("confirm_email/" + email)
        }
        SignUpScreen(onSignIn, onBack, onEmailSent)
    }
}
