package org.meldaren.emassa.network

/**
 * DTO para el envío de datos de tiempo en pantalla.
 *
 * @property packageName Paquete de la aplicación (ej. com.google.android.youtube).
 * @property appName Nombre legible de la aplicación.
 * @property usageTime Tiempo que la app estuvo en primer plano.
 * @property date Fecha del registro.
 */
data class AppScreenTimeDTO(
    val packageName: String,
    val appName: String,
    val usageTime: Long,
    val date: String
)
