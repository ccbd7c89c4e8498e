/*
 * Profile update body where every field is nullable, and birth_date keeps its snake_case name.
 */
package org.meldaren.emassa.network

data class UpdateProfileRequest(
    val name: String?,
    val birth_date: String?,
    val weight: Double?,
    val height: Double?,
    val gender: String?,
    val phone: String?
)
