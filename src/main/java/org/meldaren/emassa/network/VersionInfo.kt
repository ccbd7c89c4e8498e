package org.meldaren.emassa.network

/**
 * Modelo de dados para informações de versão
 */
data class VersionInfo(
    val version: String,
    val versionCode: Int,
    val stageVersion: String,
    val releaseNotes: String,
    val downloadUrl: String,
    val releaseDate: String,
    val isRequired: Boolean = false,  // Atualização obrigatória
    val minimumVersionCode: Int? = null  // Versão mínima que pode ser atualizada
)
