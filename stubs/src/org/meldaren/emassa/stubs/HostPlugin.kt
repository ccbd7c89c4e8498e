/*
 * Part of the app's host (Robolectric), for tests and local runs: prepares each test's app process
 * as Android does before the Application's onCreate. Registered in
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
package org.meldaren.emassa.stubs

import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.TestEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.inject.Injector

class HostPlugin(private val injector: Injector) : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // The server stand-in runs (with no data) before the app's ApiClient reads its URL.
        StandIn.start()
        StandIn.reset()
        // Android creates the manifest's content providers (androidx.startup, which initializes
        // WorkManager) before Application.onCreate; Robolectric does so only when asked.
        (injector.getInstance(TestEnvironment::class.java) as AndroidTestEnvironment).setInstallContentProviders(true)
        // Each test is a new app process: the app's singletons from the previous test are dropped.
        for ((owner, field) in singletons) {
            Class.forName(owner, true, Thread.currentThread().contextClassLoader).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    private val singletons = listOf(
        "org.meldaren.emassa.network.ApiClient" to "retrofitInstance",
        "org.meldaren.emassa.network.ApiClient" to "dashboardRetrofitInstance",
        "org.meldaren.emassa.data.local.AppDatabase" to "INSTANCE",
        "org.meldaren.emassa.service.DataSyncManager" to "instance",
        "org.meldaren.emassa.service.VersionCheckManager" to "instance",
        // the default view-model factory keeps the Application it was first given
        "androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory" to "_instance",
        // WorkManager's own and androidx.startup's record of what it ran, so the next app's
        // androidx.startup initializes WorkManager with that app's context.
        "androidx.startup.AppInitializer" to "sInstance",
        "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
        "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
    )
}
