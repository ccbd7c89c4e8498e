package org.meldaren.emassa.stubs;

import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;
import java.time.Instant;

/**
 * Health Connect stand-in (tests only): record helpers written in Java, because connect-client 1.1.0 marks
 * IntervalRecord and the Metadata constructor that takes a DataOrigin Kotlin-internal.
 */
public final class HcRecords {
    private HcRecords() {}

    public static Instant startOf(Record r) {
        if (r instanceof IntervalRecord) return ((IntervalRecord) r).getStartTime();
        return Instant.EPOCH;
    }

    /** Metadata as the provider returns it: an id and the writing app's package as data origin. */
    public static Metadata metadata(String id, String packageName) {
        return new Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, id, new DataOrigin(packageName),
                Instant.EPOCH, null, 0L, null);
    }
}
