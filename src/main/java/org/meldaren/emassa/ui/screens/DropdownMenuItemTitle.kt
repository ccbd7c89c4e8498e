package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

// Contenido de cada opción del menú desplegable de DropdownMenuField
internal class DropdownMenuItemTitle(
    private val title: String
) {
    /**
     * Taking only a RowScope lets the menu item call this with its row scope, like a content
     * lambda.
     */
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        Text(title)
    }
}
