package org.meldaren.emassa

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import org.meldaren.emassa.ui.screens.HomeScreen
import org.meldaren.emassa.ui.screens.ProfileScreen
import org.meldaren.emassa.ui.screens.StepsScreen

/**
 * Shell with a three-tab bottom bar. Tabs swap content inside this composable; only measurements
 * and logout leave through navController.
 */
@Composable
fun AppContent(navController: NavHostController) {
    // Tab index, 0 to 2, matching the order of the items below. It is kept with remember, not
    // saved state, so it returns to Inicio when the activity is recreated.
    var selected by remember { mutableStateOf(0) }
    val context = LocalContext.current
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            BottomNavigation {
                BottomNavigationItem(
                    selected = selected == 0,
                    onClick = { selected = 0 },
                    icon = { Icon(Icons.Default.Home, contentDescription = "Inicio") },
                    label = { Text("Inicio") }
                )
                BottomNavigationItem(
                    selected = selected == 1,
                    onClick = { selected = 1 },
                    icon = { Icon(Icons.Default.List, contentDescription = "Pasos") },
                    label = { Text("Pasos") }
                )
                BottomNavigationItem(
                    selected = selected == 2,
                    onClick = { selected = 2 },
                    icon = { Icon(Icons.Default.Person, contentDescription = "Perfil") },
                    label = { Text("Perfil") }
                )
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            // Any index other than 0, 1 or 2 leaves the content area empty.
            when (selected) {
                0 -> org.meldaren.emassa.ui.screens.HomeScreen(
                    onNavigateToMediciones = {
                        navController.navigate("anthropometric")
                    }
                )
                1 -> StepsScreen(
                    navController = navController
                )
                // The token is removed with apply(), which writes to disk in the background. The
                // navigation pops "home" inclusively so Back cannot return to this signed-in
                // screen.
                2 -> ProfileScreen(
                    onLogout = {
                        // Borrar token de SharedPreferences
                        val prefs = context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
                        prefs.edit().remove("auth_token").apply()
                        navController.navigate("signin") { popUpTo("home") { inclusive = true } }
                    }
                )
            }
        }
    }
}
