/*
 * Keeps an in-memory copy of all step readings and writes markers and CSV exports. At construction
 * a collector copies every database emission into the readings flow. Each marker goes both into
 * the database and onto a per-day CSV in the app's external files directory. Export writes out
 * that cached list rather than querying again. The recording flag changes only through
 * setRecording.
 */
package org.meldaren.emassa.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.StepReading

class SearchModeViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getDatabase(application)
    private val dao = db.stepReadingDao()

    private val _readings = MutableStateFlow<List<StepReading>>(emptyList())
    val readings: StateFlow<List<StepReading>> = _readings

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording

    init {
        viewModelScope.launch {
            // Each emission replaces the whole cached list, and collection runs until the view
            // model scope is cancelled.
            dao.getAllReadings().collect { list ->
                _readings.value = list
            }
        }
    }

    fun setRecording(value: Boolean) {
        _isRecording.value = value
    }

    suspend fun insertMarker(label: String = "MARKER") {
        val ts = System.currentTimeMillis()
        // The database row always has source MARKER and zero counts, so the label argument reaches
        // only the CSV.
        dao.insert(
            StepReading(
                timestamp = ts,
                totalSteps = 0, // marcadores não têm contagem
                stepsPerMinute = 0,
                source = "MARKER"
            )
        )
        // também grava um CSV separado de marcadores local
        try {
            val fileName = "markers_${SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())}.csv"
            val dir = getApplication<Application>().getExternalFilesDir(null)
            val f = File(dir, fileName)
            // The existence check runs before appendText creates the file, so the first marker of
            // a day writes the header plus its row and later ones add only their row.
            val first = !f.exists()
            f.appendText((if (first) "timestamp,label\n" else "") + "$ts,$label\n")
        } catch (e: Exception) {
            Log.e("SearchModeVM", "Erro ao escrever marker file: ${e.message}")
        }
    }

    /**
     * Exporta todo o readings DB para CSV e retorna arquivo gerado (ou null se erro)
     */
    fun exportReadingsCsv(): File? {
        return try {
            val fileName = "search_mode_steps_${SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())}.csv"
            val dir = getApplication<Application>().getExternalFilesDir(null)
            val f = File(dir, fileName)
            val sb = StringBuilder()
            sb.append("timestamp,totalSteps,stepsPerMinute,source\n")
            _readings.value.forEach {
                sb.append("${it.timestamp},${it.totalSteps},${it.stepsPerMinute},${it.source}\n")
            }
            // writeText overwrites, so a second export on the same day replaces the first; an
            // empty list yields only the header.
            f.writeText(sb.toString())
            f
        } catch (e: Exception) {
            Log.e("SearchModeVM", "Erro exportando CSV: ${e.message}")
            null
        }
    }
}
