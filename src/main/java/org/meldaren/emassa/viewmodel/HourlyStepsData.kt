/*
 * Immutable step count for one hour, paired with its display label.
 */
package org.meldaren.emassa.viewmodel

data class HourlyStepsData(val hour: Int, val steps: Long, val timeLabel: String)
