/*
 * Answers readRecords from the records list and permission queries from grantedPermissions;
 * reading checks no permission, unlike Health Connect, which throws SecurityException when the
 * read permission is missing.
 */
package org.meldaren.emassa.stubs

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

/**
 * Health Connect stand-in (tests only): the client HealthConnectStandIn hands out. Holds the records put into
 * it and a settable granted-permission set; answers the permission query and readRecords by type and time
 * range (what the app calls). Every other member throws UnsupportedOperationException.
 */
class InMemoryHealthConnectClient : HealthConnectClient {
    val records: MutableList<Record> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var grantedPermissions: Set<String> = emptySet()

    override val permissionController: PermissionController = object : PermissionController {
        override suspend fun getGrantedPermissions(): Set<String> = grantedPermissions
        override suspend fun revokeAllPermissions(): Unit = unsupported()
    }

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        // All matches come back at once with a null page token; pageSize, pageToken,
        // ascendingOrder and dataOriginFilter are ignored, unlike Health Connect, which pages and
        // honours them.
        val matches = synchronized(records) { records.toList() }
            .filter { request.recordType.isInstance(it) && inRange(it, request.timeRangeFilter) }
            .sortedBy { HcRecords.startOf(it) }
        @Suppress("UNCHECKED_CAST")
        return ReadRecordsResponse(matches as List<T>, null)
    }

    /** Start-inclusive, end-exclusive, on the record's start time (the app passes Instant ranges). */
    private fun inRange(r: Record, f: TimeRangeFilter): Boolean {
        val t = HcRecords.startOf(r)
        return (f.startTime == null || !t.isBefore(f.startTime)) && (f.endTime == null || t.isBefore(f.endTime))
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not supported by the Health Connect stand-in")

    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = unsupported()
    override suspend fun updateRecords(records: List<Record>): Unit = unsupported()
    override suspend fun deleteRecords(
        recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>,
    ): Unit = unsupported()
    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter): Unit = unsupported()
    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> = unsupported()
    override suspend fun aggregate(request: AggregateRequest): AggregationResult = unsupported()
    override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> = unsupported()
    override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> = unsupported()
    override suspend fun getChangesToken(request: ChangesTokenRequest): String = unsupported()
    override suspend fun getChanges(changesToken: String): ChangesResponse = unsupported()
}
