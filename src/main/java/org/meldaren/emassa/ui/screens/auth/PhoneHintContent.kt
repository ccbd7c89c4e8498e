/*
 * Picks a sample phone number as placeholder text for the selected dialing code.
 */
package org.meldaren.emassa.ui.screens.auth

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PhoneHintContent(countryCode: MutableState<String>) {
    // Any other code, including an empty string, shows the word "Telefone".
    Text(
        when (countryCode.value) {
            "+55" -> "(82) 99999-9999"
            "+1" -> "(555) 123-4567"
            "+351" -> "912345678"
            else -> "Telefone"
        }
    )
}
