package org.meldaren.emassa

import android.content.Context

/** Stores a stand-in user's token as the app does. */
fun signInAtStandIn(context: Context, token: String) {
    context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", token).commit()
}
