/*
 * Hosts the Compose UI and ties step counting and server sync to the activity's lifetime. onCreate
 * registers the permission launcher before requesting sensor permissions, because the request goes
 * through it. The step service starts either when every permission is already held or when the
 * user grants all the requested ones. The DataSyncManager is started in onCreate and stopped in
 * onDestroy. Emassa picks the first route from the stored token and the age of the weight and
 * height data in "emassa_prefs", then wires every route. AppContent switches its three tabs by
 * local state and clears the token on logout.
 */
package org.meldaren.emassa

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.meldaren.emassa.network.AuthInterceptor
import org.meldaren.emassa.service.DataSyncManager
import org.meldaren.emassa.service.StepCounterService
import org.meldaren.emassa.ui.components.VersionCheckComponent
import org.meldaren.emassa.ui.screens.HomeScreen
import org.meldaren.emassa.ui.screens.ProfileScreen
import org.meldaren.emassa.ui.screens.StepsScreen
import org.meldaren.emassa.ui.theme.EmassaTheme

class MainActivity : ComponentActivity() {

    /**
     * Registered in onCreate, because registerForActivityResult must run before the activity is
     * started.
     */
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    /**
     * Kept so onDestroy can stop the same manager that onCreate started.
     */
    private var syncManager: DataSyncManager? = null

    /**
     * If the activity is recreated, this stops sync and the next onCreate starts it again.
     */
    override fun onDestroy() {
        // CRÍTICO: Para o DataSyncManager para evitar vazamento de memória
        syncManager?.apply {
            stopPeriodicSync()
            onDestroy()
            Log.i("MainActivity", "✓ DataSyncManager parado - vazamento de memória evitado")
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge a partir da API 30
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        }

        // Registra o launcher de permissões e inicia o serviço quando concedidas
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            val denied = results.filter { !it.value }.keys
            // One refusal is enough to skip the service: if BODY_SENSORS is denied while
            // ACTIVITY_RECOGNITION is granted, only the warning toast shows. The results cover
            // just the permissions actually requested, that is, those not yet held.
            if (denied.isNotEmpty()) {
                Toast.makeText(
                    this,
                    "Permissões negadas — o contador de passos pode não funcionar corretamente.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // Todas as permissões concedidas, inicia o serviço
                StepCounterService.startService(this)
                Toast.makeText(this, "Contador de passos iniciado", Toast.LENGTH_SHORT).show()
            }
        }

        requestSensorPermissions()

        // Inicia sincronização periódica com o servidor (passos e tempo de tela)
        syncManager = DataSyncManager.getInstance(this)
        // Assigned on the line above, so it is never null here.
        syncManager!!.startPeriodicSync()
        Log.i("MainActivity", "✓ DataSyncManager iniciado - sincronizará passos e tempo de tela a cada 5 minutos")

        setContent {
            Emassa()
        }
    }

    private fun requestSensorPermissions() {
        val permissions = mutableListOf<String>()

        // ACTIVITY_RECOGNITION só existe a partir da API 29 — não solicitar antes disso
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(android.Manifest.permission.ACTIVITY_RECOGNITION)
        }

        // Added on every API level, with no version check.
        permissions.add(android.Manifest.permission.BODY_SENSORS)

        if (permissions.isNotEmpty()) {
            // Filtra apenas permissões ainda não concedidas
            val toRequest = permissions.filter { p ->
                checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
            }
            // When everything is already granted, no dialog opens and the service starts directly,
            // without the toast the callback shows.
            if (toRequest.isNotEmpty()) {
                permissionLauncher?.launch(toRequest.toTypedArray())
            } else {
                StepCounterService.startService(this)
            }
        }
    }
}

/** Longest gap between weight/height updates before the form is asked for again. */
private const val WEIGHT_HEIGHT_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

/**
 * App root: the theme, every route of the app and the update check. Without a stored token it
 * starts at sign-in; otherwise at the route a fresh login would reach.
 */
@Composable
fun Emassa() {
    EmassaTheme {
        val context = LocalContext.current
        val prefs = remember { context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE) }
        val navController = rememberNavController()
        // Weight and height are asked when never stored or last updated over a month ago.
        val routeAfterLogin = {
            val lastUpdate = prefs.getLong("last_weight_height_update", 0L)
            if (prefs.getString("user_weight", null) == null ||
                System.currentTimeMillis() - lastUpdate > WEIGHT_HEIGHT_MAX_AGE_MS
            ) "weight_height" else "home"
        }
        // Computed once and kept across recompositions, so a token added or removed later does not
        // change the start destination. In routeAfterLogin a missing timestamp reads as 0, which
        // makes the age huge and shows the form. The limit is 30 × 86,400,000 = 2,592,000,000 ms,
        // which is above Int's maximum, hence the Long literal. Data updated 31 days ago
        // (2,678,400,000 ms) leads to "weight_height"; data updated 29 days ago leads to "home".
        val startRoute = remember {
            if (AuthInterceptor.getToken(context) == null) "signin" else routeAfterLogin()
        }
        // Evaluates routeAfterLogin at call time rather than reusing the remembered startRoute. It
        // pops the whole graph inclusively, so pressing back on the target route does not return
        // to sign-in.
        val navigateAfterLogin = {
            navController.navigate(routeAfterLogin()) {
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
        // Route strings here must match the navigate calls elsewhere, such as "anthropometric"
        // from HomeScreen and "signin" from logout; "confirm_email/{email}" carries the email as a
        // path argument.
        NavHost(navController = navController, startDestination = startRoute) {
            // Sign-in is the only destination handed navigateAfterLogin.
            composable("signin", content = SignInDestination(navigateAfterLogin, navController).content)
            composable("signup", content = SignUpDestination(navController).content)
            composable("confirm_email/{email}", content = ConfirmEmailDestination(navController).content)
            // Gets the same preferences instance that routeAfterLogin reads.
            composable("weight_height", content = WeightHeightDestination(prefs, navController).content)
            composable("home", content = AppContentDestination(navController).content)
            composable("anthropometric", content = AnthropometricDestination(navController).content)
            composable("steps", content = StepsDestination(navController).content)
            composable("search_mode", content = SearchModeDestination.content)
        }
        // Composed beside the NavHost inside the theme, so it is present whichever route is
        // showing.
        VersionCheckComponent()
    }
}

/**
 * Screen for the "home" route: a three-tab bottom bar whose tabs are switched by local state
 * rather than by navigation, so changing tabs adds nothing to the back stack.
 */
@Composable
fun AppContent(navController: NavHostController) {
    // Held with remember, not rememberSaveable, so the tab index is not restored after a
    // configuration change and starts again at 0 (Inicio).
    var selected by remember { mutableStateOf(0) }
    val context = LocalContext.current
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            BottomNavigation {
                // Index 0 here matches the 0 branch of the when below; the other two items follow
                // the same pairing.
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
            // The items above only ever assign 0, 1 or 2, so every value that occurs has a branch.
            when (selected) {
                // The measurements action leaves the tabs by navigating to "anthropometric", which
                // is pushed on top of "home".
                0 -> HomeScreen(
                    onNavigateToMediciones = {
                        navController.navigate("anthropometric")
                    }
                )
                1 -> StepsScreen(
                    navController = navController
                )
                // Logout removes only auth_token; the stored weight, height and update time
                // remain, so the next login can go straight to "home". Popping "home" inclusively
                // means back from sign-in does not reopen the tabs.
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
