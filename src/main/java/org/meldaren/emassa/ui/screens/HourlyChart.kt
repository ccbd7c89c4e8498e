/*
 * Draws a horizontally scrolling bar chart of step counts with one fixed-width column per entry,
 * in list order, each holding a bar scaled against the largest count and a label beneath it.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.meldaren.emassa.viewmodel.HourlyStepsData

/**
 * One bar per hour, in list order, scaled to the busiest hour, with its label below.
 */
@Composable
fun HourlyChart(data: List<HourlyStepsData>) {
    // maxOf throws on an empty list, so data needs at least one entry; the floor of 1 keeps the
    // division below defined when every hour has zero steps, which leaves all bars at zero height.
    val max = data.maxOf { it.steps }.coerceAtLeast(1L)
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        data.forEach { hour ->
            Column(modifier = Modifier.width(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The busiest hour gets the full 120.dp; with a max of 800, an hour of 200 steps
                // is 120 × 200 / 800 = 30.dp tall.
                Box(
                    modifier = Modifier
                        .width(16.dp)
                        .height(120.dp * (hour.steps.toFloat() / max))
                        .background(MaterialTheme.colors.primary, RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                )
                Text(hour.timeLabel, fontSize = 9.sp)
            }
        }
    }
}
