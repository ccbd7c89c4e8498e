/*
 * Stores and queries daily screen-time totals in screen_time_records, plus an insert for the
 * app-usage entity kept in its own table. With yyyy-MM-dd date strings, the string comparisons and
 * ordering in these queries follow calendar order. getDailyMinutesSince sums each day's largest
 * durationMinutes, so rows of 30 and 45 on one day and 20 on the next give 65.
 */
package org.meldaren.emassa.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ScreenTimeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: ScreenTimeRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBatch(records: List<ScreenTimeRecord>)

    /**
     * An app-usage record (usageTime in ms), kept in its own table.
     */
    @Insert
    suspend fun insertRecord(record: org.meldaren.emassa.models.ScreenTimeRecord)

    @Query("SELECT * FROM screen_time_records ORDER BY date DESC LIMIT 30")
    fun getRecentScreenTimes(): Flow<List<ScreenTimeRecord>>

    @Query("SELECT * FROM screen_time_records WHERE synced = 0")
    suspend fun getUnsyncedRecords(): List<ScreenTimeRecord>

    @Query("SELECT * FROM screen_time_records WHERE date = :date LIMIT 1")
    fun getScreenTimeByDate(date: String): Flow<ScreenTimeRecord?>

    /**
     * Minutes from startDate (yyyy-MM-dd) on, taking each day's largest daily total.
     */
    @Query("SELECT COALESCE(SUM(m), 0) FROM (SELECT MAX(durationMinutes) AS m FROM screen_time_records WHERE date >= :startDate GROUP BY date)")
    suspend fun getDailyMinutesSince(startDate: String): Int

    @Query("UPDATE screen_time_records SET synced = 1 WHERE id IN (:ids)")
    suspend fun markAsSynced(ids: List<String>)

    /**
     * Only rows already marked synced are removed; unsynced records stay however old they are.
     */
    @Query("DELETE FROM screen_time_records WHERE synced = 1 AND createdAt < :cutoffTime")
    suspend fun deleteOldSyncedRecords(cutoffTime: Long)
}
