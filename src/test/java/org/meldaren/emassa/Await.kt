package org.meldaren.emassa

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Waits up to 10 s for work the app hands to other threads, running the main looper meanwhile. */
fun awaitTrue(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue(check())
}
