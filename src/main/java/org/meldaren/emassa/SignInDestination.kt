/*
 * Exposes the sign-in destination, forwarding the caller-supplied post-login action unchanged and
 * adding a sign-up link.
 */
package org.meldaren.emassa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.meldaren.emassa.ui.screens.auth.SignInScreen

class SignInDestination(private val navigateAfterLogin: () -> Unit, private val navController: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val onSignUp = { navController.navigate("signup") }
        SignInScreen(navigateAfterLogin, onSignUp)
    }
}
