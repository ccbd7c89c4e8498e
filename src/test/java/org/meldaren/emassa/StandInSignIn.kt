package org.meldaren.emassa

import android.content.Context
import org.meldaren.emassa.network.ApiClient

/**
 * Stores a stand-in user's token as the app does. ApiClient's AuthInterceptor keeps the preferences
 * of the first test's Application for the whole JVM, so its client is dropped to be built anew.
 */
fun signInAtStandIn(context: Context, token: String) {
    ApiClient::class.java.getDeclaredField("retrofitInstance").apply { isAccessible = true }.set(null, null)
    context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", token).commit()
}
