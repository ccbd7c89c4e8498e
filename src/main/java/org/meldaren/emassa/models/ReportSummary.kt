/*
 * Short form of a report, as listed in ReportsResponse, where every field is a required non-null
 * string.
 */
package org.meldaren.emassa.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportSummary(
    val id: String,
    val type: String,
    val title: String,
    val protocolName: String,
    val performedAt: String,
    val status: String
)
