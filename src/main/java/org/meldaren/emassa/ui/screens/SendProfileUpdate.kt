/*
 * Sends the update request through the given auth API and returns the resulting User, and any
 * failure propagates to the caller.
 */
package org.meldaren.emassa.ui.screens

import org.meldaren.emassa.network.AuthApi
import org.meldaren.emassa.network.UpdateProfileRequest
import org.meldaren.emassa.network.User

internal suspend fun sendProfileUpdate(
    api: AuthApi,
    request: UpdateProfileRequest
): User {
    return api.updateProfile(request)
}
