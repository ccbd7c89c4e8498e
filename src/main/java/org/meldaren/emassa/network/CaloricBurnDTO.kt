/*
 * Calorie record returned by the calories endpoint, with optional server ids.
 */
package org.meldaren.emassa.network

data class CaloricBurnDTO(
    val id: String?,
    val user_id: String?,
    val date: String,
    val value: Double,
    val source: String?
)
