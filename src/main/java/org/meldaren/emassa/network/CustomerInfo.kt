/*
 * Holds customer profile details; every field may be null, and gender is a String here.
 */
package org.meldaren.emassa.network

data class CustomerInfo(
    val name: String?,
    val birth_date: String?,
    val weight: Double?,
    val height: Double?,
    val gender: String?,
    val phone: String?
)
