/*
 * Builds the home screen as a tab row over five tab bodies, with the ReportsViewModel error line
 * above them. ScreenTimeViewModel serves the screen time tab, and ReportsViewModel serves the
 * summary, activities and reports tabs. The summary and activities tabs also read Room directly.
 * dailySteps turns step readings into totals per day, loadReportData sums them over a period with
 * distance and energy estimates, and loadActivityMetrics joins them with the step goal and the
 * user's activities into seven-day and monthly counters. Those loaders run in produceState keyed
 * on their inputs, so they run again when the period or the activity list changes.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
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
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.models.AppCategory
import org.meldaren.emassa.models.ReportSummary
import org.meldaren.emassa.models.ReportType
import org.meldaren.emassa.network.ActivityResponse
import org.meldaren.emassa.network.PerformedActivityResponse
import org.meldaren.emassa.repository.GoalsRepository
import org.meldaren.emassa.viewmodel.ReportsViewModel
import org.meldaren.emassa.viewmodel.ScreenTimeUiState
import org.meldaren.emassa.viewmodel.ScreenTimeViewModel

/**
 * Tela inicial com abas: resumo, tempo de tela, atividades, relatórios e social.
 */
@Composable
fun HomeScreen(onNavigateToMediciones: () -> Unit) {
    // Both view models are created here, above the tab bodies, so their state outlives tab
    // switches.
    val screenTimeViewModel: ScreenTimeViewModel = viewModel()
    val reportsViewModel: ReportsViewModel = viewModel()
    val errorMessage by reportsViewModel.errorMessage.collectAsState()
    // An index into tabs. The when below maps each index to a body, so both orders must stay in
    // step.
    var selectedTab by remember { mutableStateOf(0) }
    val tabs = listOf("Resumo", "Tempo de tela", "Atividades", "Relatórios", "Social")

    // The refresh action shows only on the screen time tab, which is index 1.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Início") },
                actions = { if (selectedTab == 1) TopBarRefreshAction(screenTimeViewModel)(this) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            ScrollableTabRow(selectedTabIndex = selectedTab, edgePadding = 0.dp) {
                tabs.forEachIndexed { index, title ->
                    Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = { Text(title) })
                }
            }
            // The reports error shows above every tab, including tabs that do not use it, until OK
            // clears it.
            errorMessage?.let { message ->
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, color = MaterialTheme.colors.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = { reportsViewModel.clearError() }) { Text("OK") }
                }
            }
            // Switching tabs removes the old body from composition. Its remembered state is
            // dropped, and its LaunchedEffect loads run again when it comes back.
            when (selectedTab) {
                0 -> SummaryTab(reportsViewModel, onNavigateToMediciones)
                1 -> ScreenTimeTab(screenTimeViewModel)
                2 -> ActivitiesTab(reportsViewModel)
                3 -> ReportsTab(reportsViewModel)
                4 -> SocialScreen()
            }
        }
    }
}

@Composable
private fun SummaryTab(viewModel: ReportsViewModel, onNavigateToMediciones: () -> Unit) {
    val context = LocalContext.current
    // Starts at "week". periodStart reads anything other than "week" or "month" as one year.
    var selectedPeriod by remember { mutableStateOf("week") }
    val myActivities by viewModel.myActivities.collectAsState()
    // produceState keeps the last value while a new period loads. The value is null only before
    // the first load, and until then the walk and energy rows are left out.
    val reportData by produceState<ReportData?>(null, selectedPeriod) { value = loadReportData(context, selectedPeriod) }
    // Runs again whenever myActivities emits a new list. Only the seven-day half of the pair is
    // used here, and ActivitiesTab computes the same pair for its monthly half.
    val metrics by produceState<ActivityMetrics7Days?>(null, myActivities) {
        value = loadActivityMetrics(context, myActivities).first
    }
    // Loading my activities updates the myActivities flow, which in turn restarts the metrics
    // producer above.
    LaunchedEffect(Unit) { viewModel.loadMyActivities() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The lambda writes the new period, which changes the produceState key and reloads
        // reportData.
        item { with(SummaryPeriodItem(selectedPeriod) { selectedPeriod = it }) { Content() } }
        reportData?.let { data ->
            item { SummaryWalkRow(data)(this) }
            item { SummaryEnergyRow(data)(this) }
        }
        metrics?.let { m ->
            item {
                InfoCard("Últimos 7 dias", "Dias com meta de passos: ${m.daysWithGoal}", "Atividades: ${m.totalActivities}", "Minutos de atividade: ${m.totalMinutes}")
            }
        }
        item {
            Button(onClick = onNavigateToMediciones, modifier = Modifier.fillMaxWidth()) { Text("Medições") }
        }
    }
}

@Composable
private fun ScreenTimeTab(viewModel: ScreenTimeViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    // Binding the state to a val lets each branch smart-cast it to its subtype.
    when (val state = uiState) {
        is ScreenTimeUiState.Loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        is ScreenTimeUiState.NoPermission -> Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Para ver o tempo de tela, permita o acesso aos dados de uso.")
            Button(onClick = { viewModel.openUsageAccessSettings() }) { Text("Permitir acesso") }
        }
        is ScreenTimeUiState.Error -> Text(state.message, color = MaterialTheme.colors.error, modifier = Modifier.padding(16.dp))
        is ScreenTimeUiState.Success -> {
            // Starts as an empty map and reloads for every new Success state, since that state is
            // the key.
            val categories by produceState(emptyMap<AppCategory, Long>(), state) { value = viewModel.getCategorySummaryForHome() }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Example: 5,400,000 ms shows as "1h 30min".
                        ReportCard(Modifier.weight(1f), Icons.Default.PhoneAndroid, "Hoje", formatUsage(state.dailySummary.totalScreenTime), Color(0xFF9C27B0))
                        ReportCard(Modifier.weight(1f), Icons.Default.DateRange, "Semana", formatUsage(state.weeklySummary.totalScreenTime), Color(0xFF2196F3))
                    }
                }
                item { Text("Últimos 7 dias", fontWeight = FontWeight.Bold) }
                items(state.weeklyBreakdown) { (day, time) -> LabelValueRow(day, formatUsage(time)) }
                item { Text("Uso por categoria", fontWeight = FontWeight.Bold) }
                // Categories are sorted by usage time, largest first.
                items(categories.entries.sortedByDescending { it.value }) { (category, time) ->
                    LabelValueRow(category.displayName, formatUsage(time))
                }
                item { Text("Apps por categoria", fontWeight = FontWeight.Bold) }
                items(state.appsByCategory) { group ->
                    InfoCard(group.category.displayName, group.getTotalUsageFormatted(), group.apps.joinToString { it.appName })
                }
            }
        }
    }
}

@Composable
private fun ActivitiesTab(viewModel: ReportsViewModel) {
    val context = LocalContext.current
    val activities by viewModel.activities.collectAsState()
    val myActivities by viewModel.myActivities.collectAsState()
    // Holds only the monthly half of loadActivityMetrics and recomputes it when myActivities
    // changes.
    val months by produceState(emptyList<ActivityMetricMonth>(), myActivities) {
        value = loadActivityMetrics(context, myActivities).second
    }
    var selected by remember { mutableStateOf<ActivityResponse?>(null) }
    var expanded by remember { mutableStateOf(false) }
    var duration by remember { mutableStateOf("") }
    // Defaults to today's yyyy-MM-dd in the device time zone.
    var date by remember { mutableStateOf(dayKey(System.currentTimeMillis())) }
    LaunchedEffect(Unit) {
        viewModel.loadActivities()
        viewModel.loadMyActivities()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Box {
                OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(selected?.name ?: "Escolha a atividade")
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    activities.forEach { activity ->
                        DropdownMenuItem(onClick = { selected = activity; expanded = false }) { Text(activity.name) }
                    }
                }
            }
        }
        item {
            OutlinedTextField(
                value = duration,
                onValueChange = { duration = it.filter(Char::isDigit) },
                label = { Text("Duração (min)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            OutlinedTextField(value = date, onValueChange = { date = it }, label = { Text("Data (AAAA-MM-DD)") }, modifier = Modifier.fillMaxWidth())
        }
        item {
            // The button is enabled only with a chosen activity, a duration that parses to more
            // than 0, and a date that LocalDate.parse accepts as yyyy-MM-dd. That makes selected!!
            // and toInt() sound at click time. An over-long digit string fails toIntOrNull and
            // keeps the button disabled. After adding, only the duration clears, and the activity
            // and date stay for the next entry.
            Button(
                onClick = {
                    viewModel.addActivity(selected!!.id, duration.toInt(), date)
                    duration = ""
                },
                enabled = selected != null && (duration.toIntOrNull() ?: 0) > 0 && runCatching { LocalDate.parse(date) }.isSuccess,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Adicionar atividade") }
        }
        item { Text("Minhas atividades", fontWeight = FontWeight.Bold) }
        // Activity ids are the item keys, so they must be unique within the list.
        items(myActivities, key = { it.id }) { activity ->
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), elevation = 2.dp) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(activity.activity?.name ?: "Atividade", fontWeight = FontWeight.Bold)
                        Text("${activity.duration} min · ${activity.date.take(10)}")
                    }
                    IconButton(onClick = DeleteActivityClick(viewModel::deleteActivity, activity)) {
                        Icon(Icons.Default.Delete, contentDescription = "Excluir atividade")
                    }
                }
            }
        }
        // Monthly cards come after the list, newest month first, as loadActivityMetrics orders
        // them.
        items(months) { month ->
            InfoCard(month.monthYear, "Dias com meta: ${month.daysWithGoal} de ${month.daysInMonth}", "${month.totalActivities} atividades · ${month.totalMinutes} min")
        }
    }
}

@Composable
private fun ReportsTab(viewModel: ReportsViewModel) {
    val reports by viewModel.reports.collectAsState()
    val selectedReport by viewModel.selectedReport.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadReports() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Copying the delegated state to a local val allows the null check to smart-cast it.
        val report = selectedReport
        if (report != null) {
            item { Text(report.title, style = MaterialTheme.typography.h6) }
            item { Text("${report.protocolName} · ${report.performedAt.take(10)} · ${report.performedBy}") }
            report.description?.let { item { Text(it) } }
            // Each measurement shows with two decimals in the default locale.
            items(report.measurements.entries.toList()) { (name, value) -> LabelValueRow(name, "%.2f".format(value)) }
            report.notes?.let { item { Text("Observações: $it") } }
            item {
                Button(onClick = { viewModel.clearSelectedReport() }, modifier = Modifier.fillMaxWidth()) { Text("Fechar") }
            }
        } else {
            // With an empty list the message shows and the items call below adds nothing.
            if (reports.isEmpty()) item { Text("Nenhum relatório encontrado") }
            // Key and content type are looked up by index in reports. The key lambda casts each
            // entry to ReportSummary to read its id.
            items(
                count = reports.size,
                key = ReportsTabItemKey({ (it as ReportSummary).id }, reports),
                contentType = ReportsTabItemContentType({ it::class }, reports)
            ) { index ->
                with(ReportsTabItemContent(reports) { viewModel.loadReportDetails(it.id) }) { Content(index) }
            }
        }
    }
}

/**
 * The icon has no content description. The title and the value, tinted with color, carry the
 * meaning.
 */
@Composable
fun ReportCard(modifier: Modifier, icon: ImageVector, title: String, value: String, color: Color) {
    Card(modifier = modifier, shape = RoundedCornerShape(12.dp), elevation = 2.dp) {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, tint = color)
            Text(title, style = MaterialTheme.typography.caption)
            Text(value, style = MaterialTheme.typography.h6, color = color)
        }
    }
}

/**
 * Selected means filled with the primary colour. Otherwise the button uses the surface colour with
 * primary text.
 */
@Composable
fun PeriodButton(text: String, isSelected: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = if (isSelected) MaterialTheme.colors.primary else MaterialTheme.colors.surface,
            contentColor = if (isSelected) MaterialTheme.colors.onPrimary else MaterialTheme.colors.primary
        )
    ) { Text(text) }
}

/**
 * If ReportType does not know the type, the card falls back to the raw API string.
 */
@Composable
fun ReportCardItem(report: ReportSummary, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        elevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(report.title, fontWeight = FontWeight.Bold)
            Text(ReportType.fromApiValue(report.type)?.displayName ?: report.type, style = MaterialTheme.typography.caption)
            Text("${report.protocolName} · ${report.performedAt.take(10)} · ${report.status}")
        }
    }
}

/**
 * Every line gets its own Text in the order given, and with no lines only the title shows.
 */
@Composable
private fun InfoCard(title: String, vararg lines: String) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), elevation = 2.dp) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            lines.forEach { Text(it) }
        }
    }
}

/**
 * The label takes all remaining width, which pushes the value to the right edge.
 */
@Composable
private fun LabelValueRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f))
        Text(value)
    }
}

/**
 * Hours are truncated and minutes are the remainder, with seconds dropped. 5,400,000 gives "1h
 * 30min" and 59,999 gives "0h 0min".
 */
private fun formatUsage(millis: Long) = "${millis / 3_600_000}h ${millis / 60_000 % 60}min"

/**
 * Uses the device's default time zone. Locale.US keeps the digits ASCII. The zero-padded fields
 * make string order match date order, which loadActivityMetrics relies on.
 */
private fun dayKey(time: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(time))

/**
 * Local midnight where the period "week" (7 days with today), "month" or "year" begins.
 */
private fun periodStart(period: String): Long = Calendar.getInstance().apply {
    // "week" goes back 6 days, so with today the window is 7 days. "month" goes to the same day of
    // the previous month. The time is then set to local midnight.
    when (period) {
        "week" -> add(Calendar.DAY_OF_YEAR, -6)
        "month" -> add(Calendar.MONTH, -1)
        else -> add(Calendar.YEAR, -1)
    }
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * Steps of each day (yyyy-MM-dd) from start on, from the readings in Room: as StepCounterManager
 * in AUTO, the day's latest Health Connect total, else the sum of its sensor minutes.
 */
private suspend fun dailySteps(context: Context, start: Long): Map<String, Long> =
    AppDatabase.getDatabase(context).stepReadingDao()
        .getReadingsBetween(start, System.currentTimeMillis())
        .groupBy { dayKey(it.timestamp) }
        .mapValues { (_, day) ->
            day.filter { it.source == "HEALTH_CONNECT" }.maxByOrNull { it.timestamp }?.totalSteps?.toLong()
                ?: day.filter { it.source == "SENSOR" }.sumOf { it.stepsPerMinute.toLong() }
        }

/**
 * Step totals are summed over the period, and days with no readings add nothing. Distance in km
 * and energy in kcal are both derived from that sum. Example: 10,000 steps gives 7.5 km and 400
 * kcal.
 */
private suspend fun loadReportData(context: Context, period: String): ReportData {
    val start = periodStart(period)
    val steps = dailySteps(context, start).values.sum()
    // Screen time is asked from the same day key as the start of the step window.
    val screenTimeMinutes = AppDatabase.getDatabase(context).screenTimeDao().getDailyMinutesSince(dayKey(start))
    // Mesmas estimativas do StepsViewModel: 0,75 m e 0,04 kcal por passo
    return ReportData(steps, steps * 0.75 / 1000.0, steps * 0.04, screenTimeMinutes)
}

/**
 * Counters of the last seven days and of each month (newest first) that has activities.
 */
private suspend fun loadActivityMetrics(
    context: Context,
    activities: List<PerformedActivityResponse>
): Pair<ActivityMetrics7Days, List<ActivityMetricMonth>> {
    val weekStart = periodStart("week")
    // The first seven characters of each date are the month key, yyyy-MM. reverseOrder sorts the
    // keys newest first, and zero padding makes that string order match time order.
    val byMonth = activities.groupBy { it.date.take(7) }.toSortedMap(reverseOrder())
    // Local midnight of the first day of the oldest month, or null when there are no activities.
    val since = byMonth.keys.minOfOrNull {
        YearMonth.parse(it).atDay(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }
    // first() takes the goal flow's first emission. A missing goal becomes 0, and the filter below
    // then counts no day as meeting it.
    val goal = GoalsRepository(context).getGoalByType("steps").first()?.value ?: 0
    // Starts the step query at the earlier of the week start and the oldest activity month, so one
    // query covers both counters.
    val goalDays = dailySteps(context, minOf(weekStart, since ?: weekStart))
        .filter { goal > 0 && it.value >= goal }.keys
    val weekKey = dayKey(weekStart)
    // Compares date text against the week start key, which works because both are zero-padded
    // yyyy-MM-dd.
    val week = activities.filter { it.date.take(10) >= weekKey }
    // Example: 3 goal days in the window and activities of 30 and 45 minutes give (3, 2, 75).
    val last7Days = ActivityMetrics7Days(goalDays.count { it >= weekKey }, week.size, week.sumOf { it.duration })
    val months = byMonth.map { (month, list) ->
        val yearMonth = YearMonth.parse(month)
        // monthYear is month/year: month 3 of a year gives "03/" followed by the year. Goal days
        // count by prefix match on the month key. Only months with activities get a card, even if
        // other months have goal days.
        ActivityMetricMonth(
            monthYear = "%02d/%d".format(yearMonth.monthValue, yearMonth.year),
            daysWithGoal = goalDays.count { it.startsWith(month) },
            daysInMonth = yearMonth.lengthOfMonth(),
            totalActivities = list.size,
            totalMinutes = list.sumOf { it.duration }
        )
    }
    return last7Days to months
}
