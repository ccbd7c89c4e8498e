package org.meldaren.emassa.stubs

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant

/**
 * Health Connect stand-in (tests only): record helpers. connect-client 1.1.0 marks the Metadata constructor
 * that takes a DataOrigin Kotlin-internal, so it is reached through Java reflection.
 */
object HcRecords {
    /** The start of the record types the app reads. */
    fun startOf(r: Record): Instant = when (r) {
        is StepsRecord -> r.startTime
        is DistanceRecord -> r.startTime
        else -> Instant.EPOCH
    }

    /** Metadata as the provider returns it: an id and the writing app's package as data origin. */
    fun metadata(id: String, packageName: String): Metadata = Metadata::class.java.getConstructor(
        Int::class.javaPrimitiveType, String::class.java, DataOrigin::class.java, Instant::class.java,
        String::class.java, Long::class.javaPrimitiveType, Device::class.java,
    ).newInstance(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, id, DataOrigin(packageName), Instant.EPOCH, null, 0L, null)
}
