/*
 * Draws a card holding three period buttons and marks as selected the one whose key equals
 * selectedPeriod. A tap hands that button's key to onPeriodChange. The item keeps no state of its
 * own, so the highlight moves only when the caller builds it again with the new selectedPeriod.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Period item for summary - contains the period selection buttons.
 */
class SummaryPeriodItem(
    private val selectedPeriod: String,
    private val onPeriodChange: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            elevation = 2.dp
        ) {
            // SpaceEvenly leaves equal gaps around the three buttons inside the 8dp padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // The label and the key differ: tapping "Semana" sends "week". A selectedPeriod
                // other than week, month or year leaves no button selected.
                PeriodButton(
                    text = "Semana",
                    isSelected = selectedPeriod == "week",
                    onClick = { onPeriodChange("week") }
                )
                PeriodButton(
                    text = "Mês",
                    isSelected = selectedPeriod == "month",
                    onClick = { onPeriodChange("month") }
                )
                // Each button pairs its label with the key that both its check and its callback
                // use.
                PeriodButton(
                    text = "Ano",
                    isSelected = selectedPeriod == "year",
                    onClick = { onPeriodChange("year") }
                )
            }
        }
    }
}
