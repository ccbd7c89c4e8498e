package org.meldaren.emassa.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Health Connect stand-in (tests only): Robolectric shadow of HealthConnectClient.Companion, where
 * HealthConnectClient.getOrCreate / getSdkStatus land (the interface's statics and one-argument overloads end
 * in these two). Registered in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClientCompanion {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectStandIn.sdkStatus

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        if (HealthConnectStandIn.sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
            throw UnsupportedOperationException("SDK version too low or running in a profile")
        }
        return HealthConnectStandIn.client
    }
}

/** Health Connect stand-in (tests only): what the shadow hands out. Tests fill it, and reset it after. */
object HealthConnectStandIn {
    @Volatile var sdkStatus: Int = HealthConnectClient.SDK_AVAILABLE
    @Volatile var client: InMemoryHealthConnectClient = InMemoryHealthConnectClient()

    fun reset() {
        sdkStatus = HealthConnectClient.SDK_AVAILABLE
        client = InMemoryHealthConnectClient()
    }
}
