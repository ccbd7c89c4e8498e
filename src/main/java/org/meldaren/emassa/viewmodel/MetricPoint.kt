/*
 * One labelled numeric value, used as the point type in MetricSeries.
 */
package org.meldaren.emassa.viewmodel

data class MetricPoint(val label: String, val value: Double)
