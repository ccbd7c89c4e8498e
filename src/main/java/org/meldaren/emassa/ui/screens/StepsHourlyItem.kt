/*
 * Renders a card of hourly step counts with a two-button toggle between 24h and 12h views. The
 * class captures a coroutine scope, the view model, a shared mutable toggle flag and a state
 * holding the hourly list, and its composable invoke reads them during composition. A button click
 * writes the flag first and then launches the view model's hourly load with the same boolean. The
 * card shows a placeholder when the list is empty and the chart otherwise.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.meldaren.emassa.viewmodel.HourlyStepsData
import org.meldaren.emassa.viewmodel.StepsViewModel

/**
 * The toggle flag is owned by the caller and only written here, so other composables reading the
 * same MutableState see the selection change.
 */
class StepsHourlyItem(
    private val scope: CoroutineScope,
    private val viewModel: StepsViewModel,
    private val show24Hours: MutableState<Boolean>,
    private val hourlyData: State<List<HourlyStepsData>>
) {
    /**
     * Declared as an operator extension on LazyItemScope, so an instance can be called like a
     * function from inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = 4.dp
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Passos por Hora",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.h6
                    )
                    // Botões para alternar entre 12h/24h
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The flag is set before the launch, so the highlight switches at once
                        // while the load runs in the coroutine. A click on the already selected
                        // button still starts a new load, since nothing checks the current value.
                        TextButton(
                            onClick = {
                                show24Hours.value = true
                                scope.launch { viewModel.loadHourlyData(true) }
                            },
                            modifier = Modifier.width(50.dp)
                        ) {
                            // Reading show24Hours.value here subscribes this text to the flag, so
                            // it recolors whenever either button changes it.
                            Text(
                                text = "24h",
                                color = if (show24Hours.value) MaterialTheme.colors.primary else Color.Gray
                            )
                        }
                        // This mirrors the 24h button, with false as both the flag value and the
                        // load argument.
                        TextButton(
                            onClick = {
                                show24Hours.value = false
                                scope.launch { viewModel.loadHourlyData(false) }
                            },
                            modifier = Modifier.width(50.dp)
                        ) {
                            Text(
                                text = "12h",
                                color = if (!show24Hours.value) MaterialTheme.colors.primary else Color.Gray
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Reading hourlyData.value subscribes the card to that state, so a new list swaps
                // between placeholder and chart on recomposition.
                if (hourlyData.value.isEmpty()) {
                    Text(
                        text = "Sem dados de passos por hora",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        textAlign = TextAlign.Center,
                        color = Color.Gray,
                        style = MaterialTheme.typography.body2
                    )
                } else {
                    // Only a non-empty list reaches the chart.
                    HourlyChart(hourlyData.value)
                }
            }
        }
    }
}
