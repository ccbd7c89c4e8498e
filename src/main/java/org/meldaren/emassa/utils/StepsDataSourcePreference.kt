package org.meldaren.emassa.utils

import android.content.Context

/**
 * The user's chosen step source, kept in emassa_prefs; AUTO until one is chosen.
 */
object StepsDataSourcePreference {
    private const val KEY = "steps_data_source"

    fun get(context: Context): StepsDataSource {
        val name = context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).getString(KEY, null)
        return StepsDataSource.entries.firstOrNull { it.name == name } ?: StepsDataSource.AUTO
    }

    fun set(context: Context, source: StepsDataSource) {
        context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE).edit().putString(KEY, source.name).apply()
    }
}
