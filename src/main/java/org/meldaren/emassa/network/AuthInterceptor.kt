/*
 * Adds a bearer token from private preferences to each request that passes through this
 * interceptor, when one is stored. The companion methods save, clear and read that same file and
 * key, so a change takes effect from the next request.
 */
package org.meldaren.emassa.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(context: Context) : Interceptor {
    private val prefs = context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val token = prefs.getString("auth_token", null)
        // With no stored token, the request goes out unchanged rather than with an empty header.
        // header() replaces any Authorization value the caller already set.
        val request = if (token != null) {
            original.newBuilder().header("Authorization", "Bearer $token").build()
        } else original
        return chain.proceed(request)
    }

    companion object {
        fun saveToken(context: Context, token: String) {
            context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
                .edit().putString("auth_token", token).apply()
        }

        fun clearToken(context: Context) {
            context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
                .edit().remove("auth_token").apply()
        }

        fun getToken(context: Context): String? {
            return context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
                .getString("auth_token", null)
        }
    }
}
