/*
 * Shows a short toast confirming that the profile was updated successfully.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showProfileUpdatedToast(context: Context) {
    Toast.makeText(context, "Perfil atualizado com sucesso", Toast.LENGTH_SHORT).show()
}
