/*
 * Describes one full report as Moshi reads it from JSON, with measurements held as a map from a
 * name to a numeric value.
 */
package org.meldaren.emassa.models

import com.squareup.moshi.JsonClass

/**
 * Defaults let the JSON leave out performedBy and notes.
 */
@JsonClass(generateAdapter = true)
data class Report(
    val id: String,
    val userId: String,
    val type: String,
    val title: String,
    val protocolName: String,
    val protocolId: String,
    val assessmentId: String?,
    val description: String?,
    val measurements: Map<String, Double>,
    val status: String,
    val performedAt: String,
    val createdAt: String,
    val updatedAt: String,
    val performedBy: String = "Sistema",
    val notes: String? = null
)
