/*
 * Saves the edited profile fields locally, then sends them with the stored weight, height and
 * gender to the server, and reports success or failure on the main thread.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.AuthApi
import org.meldaren.emassa.network.UpdateProfileRequest
import org.meldaren.emassa.utils.toApiBirthDate

suspend fun saveProfile(
    prefs: SharedPreferences,
    context: Context,
    name: MutableState<String>,
    phone: MutableState<String>,
    birthDate: MutableState<String>
) = try {
    // Local values are written first, so they remain even if the request below fails.
    prefs.edit()
        .putString("user_name", name.value)
        .putString("user_phone", phone.value)
        .putString("user_birth_date", birthDate.value)
        .apply()

    val api = ApiClient.create(context).create(AuthApi::class.java)
    // Weight and height are stored as strings, so a missing or non-numeric value such as "abc"
    // becomes null.
    val request = UpdateProfileRequest(
        name.value,
        toApiBirthDate(birthDate.value),
        prefs.getString("user_weight", null)?.toDoubleOrNull(),
        prefs.getString("user_height", null)?.toDoubleOrNull(),
        prefs.getString("user_gender", null),
        phone.value
    )

    withContext(Dispatchers.IO) { sendProfileUpdate(api, request) }
    // This line runs only if the update above returns without throwing.
    withContext(Dispatchers.Main) { showProfileUpdatedToast(context) }
} catch(e: Exception) {
    Log.e("ProfileScreen", "Failed to update profile: ${e.message}", e)
    withContext(Dispatchers.Main) { showProfileUpdateError(context, e) }
}
