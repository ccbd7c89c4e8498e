/*
 * Shows the selected dialing code as 16sp text followed by a drop-down arrow, laid out in the
 * caller's row. It only reads the shared state; other code changes it.
 */
package org.meldaren.emassa.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CountryCodeIconContent(countryCode: MutableState<String>) {
    Text(countryCode.value, fontSize = 16.sp)
    // With no content description, accessibility services treat the arrow as decorative.
    Icon(
        imageVector = Icons.Default.ArrowDropDown,
        contentDescription = null
    )
}
