package org.meldaren.emassa.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.meldaren.emassa.MainActivity

/**
 * Serviço de foreground para registrar dados de acelerômetro bruto (3 eixos)
 * Salva timestamp, x, y, z em CSV sempre que o buffer atinge BUFFER_SIZE amostras
 */
class RawAccelerationService : Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var accelerometer: Sensor? = null
    private val dataBuffer = mutableListOf<String>()
    /**
     * 500 samples between writes is about 8.3 s at 60 Hz, 5 s at 100 Hz and 10 s at 50 Hz.
     */
    private val BUFFER_SIZE = 500

    companion object {
        private const val CHANNEL_ID = "raw_acceleration_channel"
        private const val NOTIFICATION_ID = 1002
        private const val TAG = "RawAccelerationService"

        fun startService(context: Context) {
            val intent = Intent(context, RawAccelerationService::class.java)
            // A service started this way must call startForeground soon after, which onCreate
            // does.
            context.startForegroundService(intent)
        }

        fun stopService(context: Context) {
            val intent = Intent(context, RawAccelerationService::class.java)
            context.stopService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Inicializar SensorManager
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // The channel has to exist before the notification that uses it is posted.
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, createNotification())

        // Registrar o listener com a frequência apropriada para o usuário
        val samplingRateUs = getSamplingRateForUser()
        // Without an accelerometer the service still runs in the foreground but records nothing.
        accelerometer?.let {
            sensorManager.registerListener(
                this,
                it,
                samplingRateUs
            )
            // The rate shown comes from integer division of the period: 1_000_000 / 16666 gives
            // 60.
            Log.i(TAG, "✓ Sensor de acelerômetro registrado com frequência de ~${1_000_000 / samplingRateUs} Hz.")
        } ?: run {
            Log.e(TAG, "✗ Acelerômetro não disponível no dispositivo")
        }
    }

    /**
     * Método chamado quando o serviço é iniciado (ou reativado).
     * Recalcula a frequência de amostragem e re-registra o sensor.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recalcular a frequência, caso o usuário atualize a data de nascimento
        val newSamplingRateUs = getSamplingRateForUser()

        // Re-registrar o sensor para aplicar a nova frequência
        accelerometer?.let {
            // This removes every registration of this listener, including the one from onCreate,
            // so samples are not delivered twice.
            sensorManager.unregisterListener(this)
            sensorManager.registerListener(
                this,
                it,
                newSamplingRateUs
            )
            Log.i(TAG, "✓ Frequência do sensor atualizada para ~${1_000_000 / newSamplingRateUs} Hz.")
        }

        // START_STICKY garante que o serviço seja reiniciado se for morto pelo sistema
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            if (it.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
                // This is wall-clock milliseconds, not the event's own timestamp, so rows line up
                // with the file's calendar date.
                val timestamp = System.currentTimeMillis()
                val x = it.values[0]
                val y = it.values[1]
                val z = it.values[2]

                // Formato CSV: timestamp,x,y,z
                val line = "${timestamp},$x,$y,$z"

                dataBuffer.add(line)

                // Flush buffer quando atingir tamanho definido
                if (dataBuffer.size >= BUFFER_SIZE) {
                    flushBuffer()
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Não usado
    }

    /**
     * Calcula a frequência de amostragem do sensor com base na idade do usuário.
     * Crianças (< 13 anos): 100 Hz
     * Adultos (13-59 anos): 60 Hz
     * Idosos (>= 60 anos): 50 Hz
     * @return O período de amostragem em microssegundos (ex: 1.000.000 / frequência).
     */
    private fun getSamplingRateForUser(): Int {
        // These preference file and key names must match wherever the birth date is saved.
        val sharedPrefs = getSharedPreferences("emassa_prefs", MODE_PRIVATE)
        val birthDateStr = sharedPrefs.getString("user_birth_date", null)

        // A missing date gives a period of 16666 µs (60 Hz).
        if (birthDateStr.isNullOrBlank()) {
            Log.w(TAG, "Data de nascimento não encontrada, usando frequência padrão (60 Hz)")
            // Frequência padrão para adultos
            return 1_000_000 / 60
        }

        // Tenta encontrar o formato correto para parsear a data
        var birthDate: Date? = null
        // Tentativa com vários formatos comuns (ajuste conforme o formato usado no app)
        val formats = listOf(
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        )
        // The first format that parses wins. A string that does not fit a pattern throws, and the
        // next pattern is tried.
        for (format in formats) {
            try {
                birthDate = format.parse(birthDateStr)
                if (birthDate != null) break
            } catch (e: Exception) {
                // Tenta o próximo formato
            }
        }

        if (birthDate == null) {
            Log.e(TAG, "Formato de data inválido ('$birthDateStr'). Usando frequência padrão (60 Hz).")
            // Frequência padrão para adultos
            return 1_000_000 / 60
        }

        // Calcular a idade
        val today = Calendar.getInstance()
        val birthCalendar = Calendar.getInstance().apply { time = birthDate }

        // Subtract one if this year's birthday hasn't come yet: for a birthday on the 20th of this
        // month, checked on the 19th, the age is the year difference minus one.
        var age = today.get(Calendar.YEAR) - birthCalendar.get(Calendar.YEAR)
        if (today.get(Calendar.MONTH) < birthCalendar.get(Calendar.MONTH) ||
            (today.get(Calendar.MONTH) == birthCalendar.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < birthCalendar.get(Calendar.DAY_OF_MONTH))) {
            age--
        }

        // Regras de amostragem
        val samplingRateHz = when {
            age < 13 -> 100 // 100 Hz para crianças
            age >= 60 -> 50 // 50 Hz para idosos
            else -> 60     // 60 Hz para adultos (13 a 59 anos)
        }

        Log.i(TAG, "Idade calculada: $age anos. Usando frequência de $samplingRateHz Hz.")

        // Retorna o período em microssegundos (que o registerListener usa)
        return 1_000_000 / samplingRateHz
    }

    private fun flushBuffer() {
        if (dataBuffer.isEmpty()) return

        // The file is named from the date at flush time, so a buffer that spans midnight goes
        // entirely into the new day's file.
        val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val fileName = "accel_${dateStr}.csv"
        val file = File(getExternalFilesDir(null), fileName)

        try {
            // This is checked before opening, because opening in append mode creates the file and
            // the header would then never be written.
            val fileExists = file.exists()
            // use closes the stream on the failure path too.
            FileOutputStream(file, true).use { fos -> // append mode
                // Adicionar cabeçalho se arquivo novo
                if (!fileExists) {
                    fos.write("timestamp,x,y,z\n".toByteArray())
                }

                // Gravar dados do buffer
                dataBuffer.forEach { line ->
                    fos.write("$line\n".toByteArray())
                }
            }

            // The buffer is cleared only after a full write. If the write fails, the lines stay
            // and the next flush writes them together with newer ones.
            dataBuffer.clear()

            Log.d(TAG, "Buffer de acelerometria salvo em $fileName")

        } catch (e: Exception) {
            Log.e(TAG, "Erro ao salvar buffer: ${e.message}")
        }
    }

    private fun createNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("É MASSA! - Sensor de Aceleração Bruta Ativo")
            .setContentText("Registrando dados de movimento em segundo plano...")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Registro de Acelerometria",
            NotificationManager.IMPORTANCE_LOW
        )
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(channel)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Salvar buffer restante antes de destruir
        flushBuffer()
        sensorManager.unregisterListener(this)
        Log.i(TAG, "Service encerrado e buffer limpo")
        super.onDestroy()
    }
}
