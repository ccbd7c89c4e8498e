package org.meldaren.emassa

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.meldaren.emassa.ui.screens.WeightHeightScreen

class WeightHeightDestination(private val prefs: SharedPreferences, private val navController: NavHostController) {
    /**
     * The form is shown as a first time (no saved values, no cancel) when no "user_weight" is
     * stored.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val isFirstTime = prefs.getString("user_weight", null) == null
        val onDone = {
            navController.navigate("home") {
                // Drops this screen from the stack, so back from home cannot return to it.
                popUpTo("weight_height") { inclusive = true }
            }
        }
        WeightHeightScreen(isFirstTime, onDone)
    }
}
