/*
 * Loads anthropometric records through the repository, orders them by recorded date, and derives a
 * summary comparing the two newest records plus chart series for weight, BMI and body fat. The
 * results are exposed as read-only StateFlows, alongside shared loading, error and success flags.
 * load fetches and recomputes everything. submit creates a record and, when that succeeds, calls
 * load to refresh the screen. Both run in viewModelScope and clear the error before they start.
 */
package org.meldaren.emassa.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.meldaren.emassa.network.AnthropometricData
import org.meldaren.emassa.network.CreateAnthropometricRequest
import org.meldaren.emassa.repository.AnthropometricRepository

class AnthropometricViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AnthropometricRepository(app.applicationContext)

    private val _latest = MutableStateFlow<AnthropometricData?>(null)
    val latest: StateFlow<AnthropometricData?> = _latest

    private val _series = MutableStateFlow<List<AnthropometricData>>(emptyList())
    val series: StateFlow<List<AnthropometricData>> = _series

    private val _summary = MutableStateFlow<BodyCompSummary?>(null)
    val summary: StateFlow<BodyCompSummary?> = _summary

    private val _metrics = MutableStateFlow<List<MetricSeries>>(emptyList())
    val metrics: StateFlow<List<MetricSeries>> = _metrics

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _success = MutableStateFlow<String?>(null)
    val success: StateFlow<String?> = _success

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                // A failed latest (none recorded yet) only leaves the value null; a failed series
                // is thrown to the catch, which sets the error and keeps the shown data.
                _latest.value = repo.getLatest().getOrNull()

                val list = repo.getSeries(null, null).getOrThrow()
                // sortedBy places records whose date is null or fails to parse first, so the
                // summary's "latest" is the newest record with a readable date.
                val sorted = list.sortedBy { parseDate(it.recorded_at) }
                _series.value = sorted
                _summary.value = buildSummary(sorted)
                _metrics.value = buildMetricSeries(sorted)
            } catch (ex: Throwable) {
                // Only the error is set here, so series, summary and metrics keep the values from
                // the previous successful load.
                _error.value = ex.message
            } finally {
                _loading.value = false
            }
        }
    }

    fun submit(req: CreateAnthropometricRequest) {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            _success.value = null
            try {
                val res = repo.create(req)
                if (res.isSuccess) {
                    _success.value = "Registro salvo com sucesso"
                    // load launches its own coroutine and is not awaited, so this coroutine
                    // continues right away.
                    load()
                }
                res.exceptionOrNull()?.let { _error.value = it.message }
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Expects an ISO-8601 instant and converts it to the device zone, so a late-evening UTC time
     * can fall on a different calendar day. A blank or malformed string yields null.
     */
    private fun parseDate(dateStr: String?): LocalDate? {
        return try {
            if (dateStr.isNullOrBlank()) return null
            val inst = Instant.parse(dateStr)
            inst.atZone(ZoneId.systemDefault()).toLocalDate()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The label shows only day and month, so the same date in different years gives the same
     * label.
     */
    private fun formatDate(date: LocalDate?): String? {
        if (date == null) return null
        return date.format(DateTimeFormatter.ofPattern("dd/MM"))
    }

    /**
     * Height arrives in centimetres. For example, 70 kg at 175 cm gives 70 / (1.75 × 1.75) ≈
     * 22.86. Missing or non-positive inputs give null.
     */
    private fun computeBmi(weight: Double?, heightCm: Double?): Double? {
        if (weight == null || heightCm == null) return null
        if (weight <= 0 || heightCm <= 0) return null
        val h = heightCm / 100.0
        return weight / (h * h)
    }

    /**
     * Each boundary belongs to the higher band, so a BMI of exactly 25.0 is "Sobrepeso".
     */
    private fun bmiCategory(bmi: Double): String {
        return when {
            bmi < 18.5 -> "Abaixo do peso"
            bmi < 25.0 -> "Peso saudável"
            bmi < 30.0 -> "Sobrepeso"
            else -> "Obesidade"
        }
    }

    private fun buildSummary(items: List<AnthropometricData>): BodyCompSummary? {
        if (items.isEmpty()) return null
        // Sorts again so the result does not depend on the caller's order.
        val sorted = items.sortedBy { parseDate(it.recorded_at) }
        val latest = sorted.last()
        val previous = sorted.dropLast(1).lastOrNull()
        val currentWeight = latest.weight
        val prevWeight = previous?.weight
        // If the latest record has no height, the previous record's height is used. That same
        // height also feeds prevBmi.
        val height = latest.height ?: previous?.height
        val bmi = latest.bmi ?: computeBmi(latest.weight, height)
        val prevBmi = previous?.bmi ?: computeBmi(prevWeight, height)
        val diff = if (currentWeight != null && prevWeight != null) currentWeight - prevWeight else null
        val frase = when {
            diff == null -> "Você está com o mesmo peso da última avaliação"
            // A missing weight on either record, or a change under 0.05 kg, counts as unchanged.
            // For example, 72.3 kg against 70.0 kg gives diff 2.3 and the "a mais" sentence with
            // "2.3", using the default locale's decimal separator.
            abs(diff) < 0.05 -> "Você está com o mesmo peso da última avaliação"
            diff > 0 -> {
                val s = String.format("%.1f", diff)
                "Com $s kg a mais que na última avaliação"
            }
            else -> {
                val s = String.format("%.1f", abs(diff))
                "Com $s kg a menos que na última avaliação"
            }
        }
        val lastDate = parseDate(latest.recorded_at)
        // The arguments are positional, so their order must match BodyCompSummary's parameter
        // order.
        return BodyCompSummary(
            currentWeight,
            prevWeight,
            height,
            bmi,
            bmi?.let { bmiCategory(it) },
            diff,
            frase,
            formatDate(lastDate),
            prevBmi
        )
    }

    private fun buildMetricSeries(items: List<AnthropometricData>): List<MetricSeries> {
        if (items.isEmpty()) return emptyList()
        val sorted = items.sortedBy { parseDate(it.recorded_at) }
        val weightPoints = sorted.mapNotNull { d ->
            val w = d.weight ?: return@mapNotNull null
            // A record whose date cannot be read still becomes a point, with an empty label.
            val x = formatDate(parseDate(d.recorded_at)) ?: ""
            MetricPoint(x, w)
        }
        // The newest known height stands in for records that lack one, which lets older weights
        // still produce BMI points.
        val height = sorted.lastOrNull { it.height != null }?.height
        val bmiPoints = sorted.mapNotNull { d ->
            val bmi = d.bmi ?: computeBmi(d.weight, d.height ?: height) ?: return@mapNotNull null
            val x = formatDate(parseDate(d.recorded_at)) ?: ""
            MetricPoint(x, bmi)
        }
        val fatPoints = sorted.mapNotNull { d ->
            val f = d.body_fat_percentage ?: return@mapNotNull null
            val x = formatDate(parseDate(d.recorded_at)) ?: ""
            MetricPoint(x, f)
        }
        val out = mutableListOf<MetricSeries>()
        // A metric with no points is left out, so the list can hold zero to three series.
        if (weightPoints.isNotEmpty()) out.add(MetricSeries("Peso", "kg", weightPoints))
        if (bmiPoints.isNotEmpty()) out.add(MetricSeries("IMC", "", bmiPoints))
        if (fatPoints.isNotEmpty()) out.add(MetricSeries("Gordura corporal", "%", fatPoints))
        return out
    }
}
