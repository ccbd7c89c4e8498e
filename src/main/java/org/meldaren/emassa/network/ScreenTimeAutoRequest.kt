/*
 * Request body whose type defaults to AUTOMATIC unless another is given.
 */
package org.meldaren.emassa.network

data class ScreenTimeAutoRequest(val date: String, val duration: Int, val type: String = "AUTOMATIC")
