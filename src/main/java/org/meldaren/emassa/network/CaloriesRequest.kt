/*
 * Body for posting a calorie value for a date, source optional.
 */
package org.meldaren.emassa.network

data class CaloriesRequest(
    val date: String,
    val value: Double,
    val source: String?
)
