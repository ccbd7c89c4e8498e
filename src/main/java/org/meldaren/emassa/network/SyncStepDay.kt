/*
 * One day's step result: its date string, total step count and readings count.
 */
package org.meldaren.emassa.network

data class SyncStepDay(
    val date: String,
    val totalSteps: Int,
    val readingsCount: Int
)
