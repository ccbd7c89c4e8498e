/*
 * Wraps the health reply; status is nullable, so callers must handle a reply that omits it.
 */
package org.meldaren.emassa.network

data class HealthCheckResponse(val status: String? = null)
