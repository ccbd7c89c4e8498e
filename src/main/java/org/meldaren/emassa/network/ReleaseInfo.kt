package org.meldaren.emassa.network

/**
 * Modelos de datos para el sistema de actualizaciones
 */
data class ReleaseInfo(
    val id: String,
    val version: String,
    val versionCode: Int,
    val stage: String,
    val releaseNotes: String,
    val downloadUrl: String,
    val fileSize: Long,
    val fileName: String,
    val sha256: String,
    val md5: String,
    val releaseDate: String,
    val downloads: Int = 0,
    val isLatest: Boolean = false,
    val isRequired: Boolean = false
)
