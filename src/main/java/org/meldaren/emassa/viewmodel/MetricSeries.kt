/*
 * Named metric holding its unit and an ordered list of labelled points.
 */
package org.meldaren.emassa.viewmodel

data class MetricSeries(val name: String, val unit: String, val points: List<MetricPoint>)
