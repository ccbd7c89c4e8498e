/*
 * User record with nullable id, name and email, where customer_info defaults to null when not
 * passed.
 */
package org.meldaren.emassa.network

data class User(
    val id: String?,
    val name: String?,
    val email: String?,
    val customer_info: CustomerInfo? = null
)
