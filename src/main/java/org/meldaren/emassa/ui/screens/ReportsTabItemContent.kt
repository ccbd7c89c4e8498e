/*
 * Shows the report at a given list position as a card and passes that same report to onReportClick
 * when the card is tapped.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.meldaren.emassa.models.ReportSummary

/**
 * Content provider for report items.
 */
class ReportsTabItemContent(
    private val items: List<ReportSummary>,
    private val onReportClick: (ReportSummary) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or the lookup throws.
        val report = items[index]
        ReportCardItem(
            report = report,
            onClick = { onReportClick(report) }
        )
    }
}
