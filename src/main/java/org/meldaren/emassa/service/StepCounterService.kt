package org.meldaren.emassa.service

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
import android.widget.Toast

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.meldaren.emassa.MainActivity
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.StepReading
import org.meldaren.emassa.utils.StepsDataSource
import org.meldaren.emassa.utils.StepsDataSourcePreference

/**
 * Foreground service that counts steps from TYPE_STEP_COUNTER and stores one SENSOR reading per
 * minute, unless Health Connect is the chosen or recently used source.
 */
class StepCounterService : Service(), SensorEventListener {
    
    private lateinit var sensorManager: SensorManager
    private lateinit var database: AppDatabase
    private var stepSensor: Sensor? = null
    
    @Volatile private var currentStepCount = 0
    @Volatile private var previousMinuteSteps = 0
    private var lastMinuteSteps = 0
    private var initialStepCount: Int? = null
    
    /**
     * SupervisorJob keeps the scope alive if one child fails; onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var recordingJob: Job? = null

    // Se o Health Connect foi lido dentro desta janela, não grava SENSOR para não duplicar
    private val healthConnectPriorityWindowMs = 30 * 60 * 1000L // 30 minutos

    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "StepCounterChannel"
        private const val RECORDING_INTERVAL = 60_000L // 1 minuto
        
        fun startService(context: Context) {
            val intent = Intent(context, StepCounterService::class.java)
            // After startForegroundService the service must call startForeground promptly, which
            // onCreate does.
            context.startForegroundService(intent)
        }
        
        fun stopService(context: Context) {
            val intent = Intent(context, StepCounterService::class.java)
            context.stopService(intent)
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        database = AppDatabase.getDatabase(this)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        
        createNotificationChannel()
        // Called before the sensor check and the listener, so the foreground requirement is met
        // even when the service stops at once or registration is slow or fails.
        startForeground(NOTIFICATION_ID, createNotification())

        // Validar se o sensor está disponível
        if (stepSensor == null) {
            Log.e("StepCounterService", "⚠️ Sensor TYPE_STEP_COUNTER não disponível neste dispositivo!")
            Toast.makeText(this, "Este dispositivo não possui sensor de passos", Toast.LENGTH_LONG).show()
            // Returning here skips the listener and recording loop.
            stopSelf()
            return
        }
        
        Log.i("StepCounterService", "✓ Sensor de passos disponível: ${stepSensor?.name}")
        
        // Registrar listener do sensor de passos
        stepSensor?.also { sensor ->
            val registered = sensorManager.registerListener(
                this,
                sensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
            
            if (registered) {
                Log.i("StepCounterService", "✓ Listener do sensor registrado com sucesso")
            } else {
                Log.e("StepCounterService", "✗ Falha ao registrar listener do sensor")
            }
        }
        
        // Iniciar registro periódico no banco de dados
        startPeriodicRecording()
    }
    
    private fun startPeriodicRecording() {
        recordingJob = serviceScope.launch {
            while (isActive) {
                // The delay comes first, so the first reading is stored one interval after start,
                // not at start.
                delay(RECORDING_INTERVAL)
                recordCurrentReading()
            }
        }
    }

    private suspend fun recordCurrentReading() {
        val prefs = getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
        val selectedSource = StepsDataSourcePreference.get(this)
        val lastHealthConnectRead = prefs.getLong("last_health_connect_read", 0L)
        val timeSinceHCRead = System.currentTimeMillis() - lastHealthConnectRead

        // Se o usuário configurou HEALTH_CONNECT como fonte, a leitura via sensor é redundante
        if (selectedSource == StepsDataSource.HEALTH_CONNECT) {
            Log.d("StepCounterService", "⏭️ Pulando SENSOR — fonte selecionada: HEALTH_CONNECT")
            // The baseline still advances while skipped, so steps taken under another source are
            // never added to the next SENSOR minute.
            previousMinuteSteps = currentStepCount
            return
        }

        // Se está em AUTO e o HC foi lido recentemente, não duplicar com SENSOR
        if (selectedSource == StepsDataSource.AUTO && lastHealthConnectRead > 0L && timeSinceHCRead < healthConnectPriorityWindowMs) {
            Log.d("StepCounterService", "⏭️ Pulando SENSOR — AUTO com Health Connect recente (${timeSinceHCRead / 1000}s)")
            previousMinuteSteps = currentStepCount
            return
        }

        // With a previous total of 120 and a current total of 185, this gives 65. Any negative
        // difference is stored as 0. The total is read once, so steps counted by a sensor event
        // meanwhile go into the next minute.
        val stepCount = currentStepCount
        val stepsThisMinute = maxOf(0, stepCount - previousMinuteSteps)

        val stepReading = StepReading(
            timestamp = System.currentTimeMillis(),
            totalSteps = stepCount,
            stepsPerMinute = stepsThisMinute,
            synced = false,
            source = "SENSOR"
        )

        val insertedId = database.stepReadingDao().insert(stepReading)

        Log.d(
            "StepCounterService",
            "📊 Leitura SENSOR gravada [id=$insertedId]: currentTotal=$stepCount, previousTotal=$previousMinuteSteps, stepsThisMin=$stepsThisMinute"
        )

        // Atualiza o total para a próxima iteração
        previousMinuteSteps = stepCount
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After the system kills and recreates the service, onCreate runs on a new instance with
        // initialStepCount null, so counting restarts from 0.
        return START_STICKY
    }
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onDestroy() {
        super.onDestroy()
        sensorManager.unregisterListener(this)
        recordingJob?.cancel()
        serviceScope.cancel()
    }
    
    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            if (it.sensor.type == Sensor.TYPE_STEP_COUNTER) {
                // The sensor reports a cumulative float count since boot, not a per-event delta.
                val totalSteps = it.values[0].toInt()
                
                // Guardar o valor inicial na primeira leitura
                if (initialStepCount == null) {
                    initialStepCount = totalSteps
                    Log.d("StepCounterService", "Valor inicial do sensor: $totalSteps passos (desde o boot do dispositivo)")
                }
                
                // Calcular passos desde que o serviço começou a ler o sensor
                currentStepCount = totalSteps - (initialStepCount ?: 0)
                
                // Calcular passos do último minuto
                lastMinuteSteps = maxOf(0, currentStepCount - previousMinuteSteps)
                
                // Atualizar notificação
                updateNotification()
            }
        }
    }
    
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    
    private fun createNotificationChannel() {
        val name = "Contador de Passos"
        val descriptionText = "Monitoramento contínuo de passos"
        // Low importance keeps the ongoing notification silent.
        val importance = NotificationManager.IMPORTANCE_LOW
        
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
            setShowBadge(false)
        }
        
        val notificationManager: NotificationManager =
            getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(channel)
    }
    
    private fun createNotification() =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("eMassa - Monitorando Passos")
            .setContentText("Total: $currentStepCount | Último minuto: $lastMinuteSteps")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setOngoing(true)
            .build()
    
    private fun updateNotification() {
        // This reuses NOTIFICATION_ID, so each sensor event replaces the foreground notification
        // instead of adding a new one.
        val notification = createNotification()
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
}
