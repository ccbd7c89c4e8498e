/*
 * Compose screen for recording step readings: its buttons start or stop two recording services
 * together and mirror that state into the view model's recording flag. The list shows whatever the
 * model's readings flow currently holds, and export asks the model to write a CSV on the IO
 * dispatcher before reporting the resulting path or an error in a toast. A separate helper turns a
 * list of readings into CSV text.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.service.RawAccelerationService
import org.meldaren.emassa.service.StepCounterService
import org.meldaren.emassa.viewmodel.SearchModeViewModel

@Composable
fun SearchModeScreen(model: SearchModeViewModel = viewModel()) {
    val context = LocalContext.current
    // Collecting both flows as state makes the screen recompose whenever the readings list or the
    // recording flag changes.
    val readings = model.readings.collectAsState()
    val isRecording = model.isRecording.collectAsState()

    Scaffold(
        topBar = { TopAppBar(title = { Text("Modo de busca") }, actions = {}) },
        content = {
            Column(modifier = Modifier.padding(it).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // This scope is tied to the composition, so an export still running is cancelled
                // when the screen leaves composition.
                val scope = rememberCoroutineScope()
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    // The branch uses the flag value at click time; both services change together
                    // before the flag flips, so the label swaps between "Pausar" and "Iniciar" on
                    // the next recomposition.
                    Button(onClick = {
                        if (!isRecording.value) {
                            RawAccelerationService.startService(context)
                            StepCounterService.startService(context)
                            model.setRecording(true)
                            Toast.makeText(context, "Gravação iniciada", Toast.LENGTH_SHORT).show()
                        } else {
                            RawAccelerationService.stopService(context)
                            StepCounterService.stopService(context)
                            model.setRecording(false)
                            Toast.makeText(context, "Gravação pausada", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text(if (isRecording.value) "Pausar" else "Iniciar") }

                    // Unlike the toggle, this stops both services and clears the flag whatever the
                    // current state, so it also issues stop calls when nothing is recording.
                    Button(onClick = {
                        RawAccelerationService.stopService(context)
                        StepCounterService.stopService(context)
                        model.setRecording(false)
                        Toast.makeText(context, "Gravação parada", Toast.LENGTH_SHORT).show()
                    }) { Text("Parar") }
                    Button(onClick = {
                        scope.launch { exportReadings(model, context) }
                    }) { Text("Exportar") }
                }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // No key is given, so rows are identified by their position in the list.
                    items(readings.value) { r ->
                        ReadingRow(r)
                    }
                }
            }
        }
    )
}

/**
 * The header comes first, then one line per reading, so an empty list yields only the header line;
 * for example, timestamp 0 in a UTC time zone with 120 steps, 30 per minute and source "accel"
 * gives "1970-01-01 00:00:00,120,30,accel".
 */
internal fun buildCsv(readings: List<StepReading>): String {
    val sb = StringBuilder()
    sb.append("timestamp,totalSteps,stepsPerMinute,source\n")
    // Timestamps are epoch milliseconds, rendered in the device's default time zone and locale.
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    for (r in readings) {
        sb.append("${sdf.format(Date(r.timestamp))},${r.totalSteps},${r.stepsPerMinute},${r.source}\n")
    }
    return sb.toString()
}

/** One reading: time, total, steps per minute and source. */
@Composable
fun ReadingRow(r: StepReading) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        // Only the time of day is shown, so readings from different days look alike here.
        Text(SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(r.timestamp)))
        Text("${r.totalSteps} passos")
        Text("${r.stepsPerMinute}/min")
        Text(r.source)
    }
}

/** Writes the CSV off the main thread and tells the user where it went. */
suspend fun exportReadings(model: SearchModeViewModel, context: Context) {
    // A null result from the model is treated as a failed export.
    val file = withContext(Dispatchers.IO) { model.exportReadingsCsv() }
    val message = if (file != null) "CSV exportado: ${file.absolutePath}" else "Erro ao exportar CSV"
    // The toast is always shown on the main dispatcher, whichever dispatcher the caller used.
    withContext(Dispatchers.Main) { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
}
