/*
 * Wraps each anthropometric API call in runCatching, so the caller gets a Result holding either
 * the returned data or the thrown exception.
 */
package org.meldaren.emassa.repository

import android.content.Context
import org.meldaren.emassa.network.AnthropometricApi
import org.meldaren.emassa.network.AnthropometricData
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.CreateAnthropometricRequest

class AnthropometricRepository(private val context: Context) {
    /**
     * Built on first access, so constructing the repository does no client setup.
     */
    private val api: AnthropometricApi by lazy {
        ApiClient.create(context).create(AnthropometricApi::class.java)
    }

    suspend fun getLatest(): Result<AnthropometricData> =
        runCatching { api.getLatest() }

    /**
     * Either date may be null and is passed to the API unchanged.
     */
    suspend fun getSeries(startDate: String?, endDate: String?): Result<List<AnthropometricData>> =
        runCatching { api.getSeries(startDate, endDate) }

    suspend fun create(req: CreateAnthropometricRequest): Result<AnthropometricData> =
        runCatching { api.create(req) }
}
