/*
 * Maps each report kind to a Portuguese display label and to the string used in the API.
 */
package org.meldaren.emassa.models

enum class ReportType(val displayName: String, val apiValue: String) {
    ANTHROPOMETRIC("Avaliação Antropométrica", "anthropometric"),
    BIOIMPEDANCE("Bioimpedância", "bioimpedance"),
    ASSESSMENT("Avaliação Completa", "assessment");
    
    companion object {
        fun fromApiValue(value: String): ReportType? {
            // A string that matches no apiValue exactly, including one that differs only in case,
            // gives null.
            return values().find { it.apiValue == value }
        }
    }
}
