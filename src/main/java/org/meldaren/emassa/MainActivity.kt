package org.meldaren.emassa

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import org.meldaren.emassa.service.DataSyncManager
import org.meldaren.emassa.service.StepCounterService

class MainActivity : ComponentActivity() {

    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private var syncManager: DataSyncManager? = null

    /**
     * The manager is stopped before super.onDestroy; it stays null if onCreate never reached the
     * assignment.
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
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // From API 30 the content draws behind the system bars.
            window.setDecorFitsSystemWindows(false)
        }

        // Registra o launcher de permissões e inicia o serviço quando concedidas
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            val denied = results.filter { !it.value }.keys
            // If any permission is denied the service is not started, and there is no retry in
            // this activity instance.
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

        // The launcher must already be registered; registering after the activity is STARTED
        // throws.
        requestSensorPermissions()

        // Inicia sincronização periódica com o servidor (passos e tempo de tela)
        syncManager = DataSyncManager.getInstance(this)
        // This runs on every onCreate, including recreation after rotation, so onDestroy must stop
        // the previous run.
        syncManager!!.startPeriodicSync()
        Log.i("MainActivity", "✓ DataSyncManager iniciado - sincronizará passos e tempo de tela a cada 5 minutos")

        setContent {
            Emassa()
        }
    }

    private fun requestSensorPermissions() {
        val permissions = mutableListOf<String>()

        // ACTIVITY_RECOGNITION só existe a partir da API 29 — não solicitar antes disso
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            permissions.add(android.Manifest.permission.ACTIVITY_RECOGNITION)
        }

        permissions.add(android.Manifest.permission.BODY_SENSORS)

        if (permissions.isNotEmpty()) {
            // Filtra apenas permissões ainda não concedidas
            val toRequest = permissions.filter { p ->
                checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
            }
            // When everything is already granted, no result callback fires, so the service is
            // started here instead.
            if (toRequest.isNotEmpty()) {
                permissionLauncher?.launch(toRequest.toTypedArray())
            } else {
                StepCounterService.startService(this)
            }
        }
    }
}
