/*
 * Shows the report's calories and screen time as two cards side by side in one full-width row.
 * Both cards get weight 1f, so they split the width left after the 12 dp gap in half. Top
 * alignment lines up their upper edges even when one card is taller.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class SummaryEnergyRow(private val data: ReportData) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The %.0f pattern rounds calories to a whole number, so 152.6 shows as 153 kcal.
            ReportCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.LocalFireDepartment,
                title = "Calorias",
                value = "%.0f kcal".format(data.calories),
                color = Color(0xFFFF5722)
            )
            // Minutes are shown as they are, with no conversion to hours, so 95 becomes 95min.
            ReportCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.PhoneAndroid,
                title = "Tela",
                value = "${data.screenTimeMinutes}min",
                color = Color(0xFF9C27B0)
            )
        }
    }
}
