/*
 * Carries one poke between two users; optional fields and embedded users may be null.
 */
package org.meldaren.emassa.network

data class PokeDTO(
    val id: String,
    val sender_id: String,
    val receiver_id: String,
    val message: String?,
    val read_at: String?,
    val created_at: String?,
    val sender: User? = null,
    val receiver: User? = null
)
