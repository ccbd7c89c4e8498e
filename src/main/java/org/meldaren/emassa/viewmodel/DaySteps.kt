package org.meldaren.emassa.viewmodel

/** Datos simplificados por día */
data class DaySteps(val date: String, val dayOfWeek: String, val steps: Long)
