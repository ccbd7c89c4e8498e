/*
 * Shows the body measurement screen from the flows of AnthropometricViewModel. It draws a summary
 * card, one line chart per metric series and a history list, and has a form whose text becomes a
 * CreateAnthropometricRequest for model.submit. model.load() runs when the screen enters
 * composition. The loading, error and success flows drive the spinner, the messages and whether
 * the save button is enabled. Form text lives in remembered local state, so it outlives
 * recomposition but not leaving the screen. MetricChart scales each series to its own minimum and
 * range, and DropdownMenuField turns a menu choice into an index of GENDERS.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import org.meldaren.emassa.network.CreateAnthropometricRequest
import org.meldaren.emassa.viewmodel.AnthropometricViewModel
import org.meldaren.emassa.viewmodel.MetricSeries

/** Gender sent as the option's index (0 = Masculino, 1 = Feminino). */
private val GENDERS = listOf("Masculino", "Feminino")

/**
 * Each flow is collected with collectAsState, so every new emission recomposes the screen. By
 * default the model is the viewModel() instance of the current owner.
 */
@Composable
fun AnthropometricScreen(onBack: () -> Unit, model: AnthropometricViewModel = viewModel()) {
    val loading by model.loading.collectAsState()
    val error by model.error.collectAsState()
    val success by model.success.collectAsState()
    val summary by model.summary.collectAsState()
    val metrics by model.metrics.collectAsState()
    val series by model.series.collectAsState()

    // Inputs stay raw text until submit. gender holds the chosen index into GENDERS and stays null
    // until an option is picked.
    var weight by remember { mutableStateOf("") }
    var height by remember { mutableStateOf("") }
    var bodyFat by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf<Int?>(null) }
    var notes by remember { mutableStateOf("") }

    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Medições") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Voltar") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            // The spinner and both messages are independent, so any mix of them can show at once
            // above the rest of the content.
            if (loading) CircularProgressIndicator()
            error?.let { Text(it, color = MaterialTheme.colors.error) }
            success?.let { Text(it, color = MaterialTheme.colors.primary) }

            // The card appears only once summary is non-null. Each absent value prints as "-".
            // format uses the default locale, so the decimal separator follows the device: 72.46
            // shows as "72.5 kg" and a height of 175.4 as "175 cm".
            summary?.let { s ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), elevation = 4.dp) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Resumo", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Text("Peso atual: ${s.currentWeight?.let { "%.1f kg".format(it) } ?: "-"}")
                        Text(s.weightMessage)
                        Text("Altura: ${s.height?.let { "%.0f cm".format(it) } ?: "-"}")
                        // With no bmi the line reads "IMC: - " followed by the category, or by
                        // nothing when that is null too.
                        Text("IMC: ${s.bmi?.let { "%.1f".format(it) } ?: "-"} ${s.bmiCategory ?: ""}")
                        Text("Última avaliação: ${s.lastDateLabel ?: "-"}")
                    }
                }
            }

            metrics.forEach { MetricChart(it) }

            // The heading shows only when there is history, while the rows below do the empty case
            // on their own.
            if (series.isNotEmpty()) Text("Histórico", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // Rows come in reverse of the series list. Each row keeps only its non-null parts,
            // joined with " · ", and the first ten characters of recorded_at. A record holding
            // only a weight of 80 therefore reads as that prefix, then " · 80.0 kg".
            series.asReversed().forEach { d ->
                Text(
                    listOfNotNull(
                        d.recorded_at?.take(10),
                        d.weight?.let { "%.1f kg".format(it) },
                        d.height?.let { "%.0f cm".format(it) },
                        d.body_fat_percentage?.let { "%.1f%% gordura".format(it) },
                        d.notes
                    ).joinToString(" · "),
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }

            Spacer(Modifier.height(16.dp))
            Text("Novo registro", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // The decimal keyboard only picks which keyboard opens. Any text can still be typed,
            // and it is checked only at submit.
            OutlinedTextField(
                value = weight, onValueChange = { weight = it }, label = { Text("Peso (kg)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = height, onValueChange = { height = it }, label = { Text("Altura (cm)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = bodyFat, onValueChange = { bodyFat = it }, label = { Text("Gordura corporal (%)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            DropdownMenuField("Sexo", GENDERS, gender) { gender = it }
            OutlinedTextField(
                value = notes, onValueChange = { notes = it }, label = { Text("Observações") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    model.submit(
                        CreateAnthropometricRequest(
                            Instant.now().toString(),
                            weight.toDoubleOrNull(),
                            height.toDoubleOrNull(),
                            gender,
                            null,
                            bodyFat.toDoubleOrNull(),
                            null,
                            null,
                            notes.ifBlank { null }
                        )
                    )
                },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("SALVAR") }
        }
    }
}

/** Plain line chart of one series, its points in order; the values are its content description. */
@Composable
private fun MetricChart(series: MetricSeries) {
    // The colour is read here because MaterialTheme.colors can only be read in composable code,
    // not inside the Canvas draw lambda.
    val color = MaterialTheme.colors.primary
    // A name "Peso" with unit "kg" gives "Peso (kg)", and a blank unit leaves the name alone.
    val title = if (series.unit.isBlank()) series.name else "${series.name} (${series.unit})"
    Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    Canvas(
        modifier = Modifier.fillMaxWidth().height(120.dp).padding(8.dp).semantics {
            // Screen readers get the title and every point as its label and one-decimal value,
            // separated by commas, since the drawing itself has no text.
            contentDescription = "$title: " + series.points.joinToString { "${it.label} ${"%.1f".format(it.value)}" }
        }
    ) {
        val values = series.points.map { it.value }
        val min = values.min()
        // When every value is equal the range would be 0, so 1.0 stands in to avoid dividing by
        // zero, and all points then sit on the bottom line.
        val range = (values.max() - min).takeIf { it > 0 } ?: 1.0
        // Points are spread evenly over the width. A single point gets step 0 and is drawn at the
        // left edge.
        val step = if (values.size > 1) size.width / (values.size - 1) else 0f
        // y is flipped because canvas y grows downward. With values 70, 72 and 74, a width of 300
        // and a height of 100: step is 150, range is 4, and 72 lands at (150, 50).
        val offsets = values.mapIndexed { i, v ->
            Offset(i * step, size.height - ((v - min) / range * size.height).toFloat())
        }
        // zipWithNext joins each point to the next, so n points give n-1 segments, and a single
        // point gets none.
        offsets.zipWithNext { a, b -> drawLine(color, a, b, strokeWidth = 4f) }
        offsets.forEach { drawCircle(color, radius = 6f, center = it) }
        // The grey baseline is drawn last, so it lies over the points that sit on the bottom.
        drawLine(Color.Gray, Offset(0f, size.height), Offset(size.width, size.height))
    }
}

/** Field whose options open in a menu; each item shows a DropdownMenuItemTitle. */
@Composable
private fun DropdownMenuField(label: String, options: List<String>, selected: Int?, onSelect: (Int) -> Unit) {
    // Open state is local to each field, so two fields on the screen open and close apart.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(vertical = 4.dp)) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // selected is used as an index into options and shows "-" while it is null.
            Text("$label: ${selected?.let { options[it] } ?: "-"}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The item's index, not its text, goes to onSelect, and the menu closes after every
            // choice.
            options.forEachIndexed { i, title ->
                DropdownMenuItem(onClick = {
                    onSelect(i)
                    expanded = false
                }) { DropdownMenuItemTitle(title)(this) }
            }
        }
    }
}
