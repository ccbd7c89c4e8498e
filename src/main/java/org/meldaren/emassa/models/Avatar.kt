/*
 * Holds one avatar: a string id used for lookup, a display name and its drawable resource id.
 */
package org.meldaren.emassa.models

data class Avatar(
    val id: String,
    val name: String,
    val drawableRes: Int
)
