/*
 * Shows a long toast reporting a failed profile update, with the exception's message appended.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showProfileUpdateError(context: Context, e: Exception) {
    Toast.makeText(
        context,
        "Erro ao atualizar perfil: ${e.message}",
        Toast.LENGTH_LONG
    ).show()
}
