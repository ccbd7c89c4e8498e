/*
 * Shows step data from StepsViewModel in one of four states: loading, missing permission, error
 * with retry, or success. Success shows today's card, the source picker, the hourly section and
 * the weekly card. On first composition the screen checks permissions and loads hourly data, and
 * it refreshes whenever the goal changes. The chosen data source is kept both in
 * StepsDataSourcePreference and in local state, and changing it on the success screen reloads
 * daily and hourly data. The top-bar actions receive the flag that opens the goal dialog, which
 * saves through setGoal.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import org.meldaren.emassa.utils.StepsDataSource
import org.meldaren.emassa.utils.StepsDataSourcePreference
import org.meldaren.emassa.viewmodel.DailyStepsData
import org.meldaren.emassa.viewmodel.StepsUiState
import org.meldaren.emassa.viewmodel.StepsViewModel
import org.meldaren.emassa.viewmodel.WeeklyStepsData

/**
 * Passos: today's count against the goal, the data source, steps per hour and the last seven days.
 */
@Composable
fun StepsScreen(navController: NavHostController?, viewModel: StepsViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // uiState and currentGoal are delegated with by, so reading them subscribes this function to
    // their changes; hourlyData stays a State object so it can be handed on unread.
    val uiState by viewModel.uiState.collectAsState()
    val currentGoal by viewModel.currentGoal.collectAsState()
    val hourlyData = viewModel.hourlyData.collectAsState()
    // The view starts on the 24-hour setting. This same state object is shared with the hourly
    // item and with every loadHourlyData call below.
    val show24Hours = remember { mutableStateOf(true) }
    val showGoalDialog = remember { mutableStateOf(false) }
    // The stored preference is read once, on first composition; every later change updates both
    // the preference and this state.
    val selectedSource = remember { mutableStateOf(StepsDataSourcePreference.get(context)) }
    // Keyed on viewModel, so the hourly item is built once per view model and keeps the same scope
    // and state holders across recompositions.
    val hourlyItem = remember(viewModel) { StepsHourlyItem(scope, viewModel, show24Hours, hourlyData) }

    // The result callback ignores which permissions were granted and lets checkPermissions
    // evaluate them again.
    val permissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { viewModel.checkPermissions() }

    // The Unit key makes this run once, when the screen enters composition, and not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.checkPermissions()
        viewModel.loadHourlyData(show24Hours.value)
    }
    // The day's goal and percentage are computed on refresh, so a new goal refreshes them.
    LaunchedEffect(currentGoal) {
        // This effect also runs on first composition, so a goal that is already loaded triggers
        // one refresh; a null goal is skipped.
        if (currentGoal != null) viewModel.refreshData()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Passos") },
                actions = { StepsScreenTopBarActions(viewModel, navController, showGoalDialog) }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Binding the state to a val smart-casts it, so each branch reads its own fields, such
            // as message or dailyData.
            when (val state = uiState) {
                is StepsUiState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                is StepsUiState.NoPermissions -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("O Health Connect precisa de permissão para ler passos e distância.")
                    // Another source can be chosen here; the button below follows the choice.
                    SourceCard(selectedSource.value) { source ->
                        StepsDataSourcePreference.set(context, source)
                        selectedSource.value = source
                    }
                    // AUTO and HEALTH_CONNECT both request Health Connect permissions; only SENSOR
                    // checks the hardware instead.
                    Button(
                        onClick = {
                            if (selectedSource.value == StepsDataSource.SENSOR) {
                                checkNativeSensor(context, viewModel)
                            } else {
                                permissionLauncher.launch(viewModel.getPermissionRequest())
                            }
                        },
                        modifier = Modifier.padding(top = 16.dp)
                    ) { StepsScreenButtonContent(selectedSource.value) }
                }
                is StepsUiState.Error -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(state.message, color = MaterialTheme.colors.error)
                    // Retrying re-runs checkPermissions, the same call the first-load effect
                    // makes.
                    Button(onClick = { viewModel.checkPermissions() }, modifier = Modifier.padding(top = 16.dp)) {
                        Text("Tentar novamente")
                    }
                }
                is StepsUiState.Success -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item { TodayCard(state.dailyData) }
                    item {
                        // Here a new source also refreshes the daily data and reloads the hourly
                        // data for the current 24-hour setting, inside a coroutine as in the
                        // first-load effect.
                        SourceCard(selectedSource.value) { source ->
                            StepsDataSourcePreference.set(context, source)
                            selectedSource.value = source
                            viewModel.refreshData()
                            scope.launch { viewModel.loadHourlyData(show24Hours.value) }
                        }
                    }
                    // Uses the remembered StepsHourlyItem instead of building a new one on each
                    // recomposition.
                    item { with(hourlyItem) { invoke() } }
                    item { WeekCard(state.weeklyData) }
                }
            }
        }
    }

    // A null goal gives the dialog no starting value. On save, the stored e-mail is the user id,
    // or an empty string when none is stored, and the dialog closes right after setGoal.
    if (showGoalDialog.value) {
        GoalDialog(
            current = currentGoal?.value,
            onDismiss = { showGoalDialog.value = false },
            onSave = { value ->
                val userId = context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
                    .getString("user_email", "") ?: ""
                viewModel.setGoal(userId, value)
                showGoalDialog.value = false
            }
        )
    }
}

/** Without a step counter the sensor source cannot count; with one, the data is loaded again. */
private fun checkNativeSensor(context: Context, viewModel: StepsViewModel) {
    // The service is cast to a nullable type, so a missing SensorManager counts as no sensor and
    // shows the toast.
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    if (sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
        viewModel.checkPermissions()
    } else {
        Toast.makeText(context, "Sensor de passos não disponível", Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun TodayCard(daily: DailyStepsData) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), elevation = 4.dp) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Passos hoje", style = MaterialTheme.typography.subtitle1)
            Text(daily.steps.toString(), style = MaterialTheme.typography.h4, fontWeight = FontWeight.Bold)
            // Nothing about progress is shown unless the goal is above zero. goalPercentage is on
            // a 0-100 scale, so 75 becomes 0.75 for the bar.
            if (daily.goal > 0) {
                Text("Meta: ${daily.goal} passos")
                LinearProgressIndicator(
                    progress = daily.goalPercentage / 100f,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                )
                Text("${daily.goalPercentage}% da meta")
            } else {
                Text("Sem meta definida")
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // format uses the device's default locale, so 3.456 km shows as 3.46 or 3,46
                // depending on it; calories are rounded to whole numbers, so 123.6 shows as 124.
                Text("Distância: %.2f km".format(daily.distanceKm))
                Text("Calorias: %.0f kcal".format(daily.calories))
            }
        }
    }
}

@Composable
private fun SourceCard(selected: StepsDataSource, onSelect: (StepsDataSource) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), elevation = 4.dp) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Fonte de dados", fontWeight = FontWeight.Bold)
            // The options appear in a fixed order. A tap reports its source even when that source
            // is already selected. The card keeps no state of its own, so the caller must pass the
            // new selection back in.
            listOf(
                StepsDataSource.AUTO to "Automático",
                StepsDataSource.SENSOR to "Sensor do telefone",
                StepsDataSource.HEALTH_CONNECT to "Health Connect"
            ).forEach { (source, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = selected == source, onClick = { onSelect(source) })
                    Text(label)
                }
            }
        }
    }
}

@Composable
private fun WeekCard(weekly: WeeklyStepsData) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), elevation = 4.dp) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Últimos 7 dias", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.h6)
            // Days appear in the order weekly.days holds them, and the total and average are shown
            // as given, not computed here.
            weekly.days.forEach { day ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(day.dayOfWeek)
                    Text("${day.steps} passos")
                }
            }
            Text("Total: ${weekly.weekTotal} passos", modifier = Modifier.padding(top = 8.dp))
            Text("Média: ${weekly.weekAverage} passos/dia")
        }
    }
}

/** Accepts only a whole number above zero. */
@Composable
private fun GoalDialog(current: Int?, onDismiss: () -> Unit, onSave: (Int) -> Unit) {
    // remember has no key, so the text is seeded from current only when the dialog enters
    // composition; closing the dialog removes it, so each opening starts again from the current
    // goal.
    val text = remember { mutableStateOf(current?.toString() ?: "") }
    // Only a positive Int is accepted: "0", "-5", "abc" and any number beyond Int range all give
    // null.
    val value = text.value.toIntOrNull()?.takeIf { it > 0 }
    // The field shows an error only for non-empty invalid text. Empty input isn't flagged, but
    // Salvar stays disabled until value is non-null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Meta diária de passos") },
        text = {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                label = { Text("Passos") },
                isError = text.value.isNotEmpty() && value == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        },
        confirmButton = {
            TextButton(onClick = { value?.let(onSave) }, enabled = value != null) { Text("Salvar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
