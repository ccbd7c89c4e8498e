/*
 * Request body for creating a goal, made of a type label and an integer value.
 */
package org.meldaren.emassa.network

data class GoalRequest(
    val type: String,
    val value: Int
)
