/*
 * Adds three dropdown menu items, one per dialing code. Picking an item writes its code into the
 * shared country code state, empties the phone field and sets the menu flag to false, so the
 * caller's menu closes.
 */
package org.meldaren.emassa.ui.screens.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

@Composable
internal fun ColumnScope.CountryCodeMenuContent(
    countryCode: MutableState<String>,
    phoneField: MutableState<TextFieldValue>,
    showCountryCodeMenu: MutableState<Boolean>
) {
    // For example, choosing the first item sets the code to "+55" and replaces the phone value
    // with empty text, with the cursor at position 0.
    DropdownMenuItem(
        onClick = {
            countryCode.value = "+55"
            phoneField.value = TextFieldValue("")
            showCountryCodeMenu.value = false
        }
    ) { Text("🇧🇷 +55") }

    DropdownMenuItem(
        onClick = {
            countryCode.value = "+1"
            phoneField.value = TextFieldValue("")
            showCountryCodeMenu.value = false
        }
    ) { Text("🇺🇸 +1") }

    // A code added here needs a matching branch in PhoneHintContent, or its hint falls back to the
    // generic label.
    DropdownMenuItem(
        onClick = {
            countryCode.value = "+351"
            phoneField.value = TextFieldValue("")
            showCountryCodeMenu.value = false
        }
    ) { Text("🇵🇹 +351") }
}
