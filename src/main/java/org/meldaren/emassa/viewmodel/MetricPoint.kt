package org.meldaren.emassa.viewmodel

// ———————————————————————————————————————————————————————————————————————
// Modelos auxiliares
// ———————————————————————————————————————————————————————————————————————
data class MetricPoint(val label: String, val value: Double)
