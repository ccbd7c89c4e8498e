/*
 * Shows the report's step count and distance as two equal-width cards in one full-width row, 12 dp
 * apart and aligned at the top. Every value comes from the ReportData given to the constructor, so
 * the row shows whatever that object holds when invoke runs.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.meldaren.emassa.ui.theme.Green500

class SummaryWalkRow(private val data: ReportData) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // toString prints steps with no thousands separator, so 12345 shows as 12345.
            ReportCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.DirectionsWalk,
                title = "Passos",
                value = data.steps.toString(),
                color = Green500
            )
            // The %.1f pattern keeps one decimal and uses the default locale's decimal separator,
            // so 3.27 shows as 3.3 km.
            ReportCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Timer,
                title = "Distância",
                value = "%.1f km".format(data.distance),
                color = Color(0xFF2196F3)
            )
        }
    }
}
