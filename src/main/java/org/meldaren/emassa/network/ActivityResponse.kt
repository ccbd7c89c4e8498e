/*
 * Catalogue entry returned by getActivities; its id is an Int.
 */
package org.meldaren.emassa.network

data class ActivityResponse(
    val id: Int,
    val name: String
)
