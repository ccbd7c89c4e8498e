/*
 * Wraps a list of report summaries, where pagination may be absent and then defaults to null.
 */
package org.meldaren.emassa.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportsResponse(
    val data: List<ReportSummary>,
    val pagination: PaginationInfo? = null
)
