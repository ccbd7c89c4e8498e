/*
 * Reads and writes step_readings rows: readings enter through insert or insertAll,
 * getUnsyncedReadings returns pending ones oldest first, and markAsSynced flags them by the given
 * ids. getUnsyncedCount emits the pending total as a Flow that updates as rows change, while
 * deleteOlderThan removes rows by timestamp whatever their synced flag and returns how many went.
 */
package org.meldaren.emassa.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface StepReadingDao {

    /**
     * With id left at 0, Room generates a new key and this returns the new row id; a reading
     * carrying an existing id replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(reading: StepReading): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(readings: List<StepReading>)

    /**
     * Matches the row by primary key, so a reading whose id is not stored changes nothing.
     */
    @Update
    suspend fun update(reading: StepReading)

    // Obtener todas las lecturas no sincronizadas
    @Query("SELECT * FROM step_readings WHERE synced = 0 ORDER BY timestamp ASC")
    suspend fun getUnsyncedReadings(): List<StepReading>

    // Obtener lecturas entre fechas
    @Query("SELECT * FROM step_readings WHERE timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    suspend fun getReadingsBetween(startTime: Long, endTime: Long): List<StepReading>

    // Obtener última lectura
    @Query("SELECT * FROM step_readings ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatestReading(): StepReading?

    // Obtener todas las lecturas
    @Query("SELECT * FROM step_readings ORDER BY timestamp DESC")
    fun getAllReadings(): Flow<List<StepReading>>

    // Marcar como sincronizados
    @Query("UPDATE step_readings SET synced = 1 WHERE id IN (:ids)")
    suspend fun markAsSynced(ids: List<Long>)

    // Eliminar lecturas anteriores a olderThan
    @Query("DELETE FROM step_readings WHERE timestamp < :olderThan")
    suspend fun deleteOlderThan(olderThan: Long): Int

    // Obtener cantidad de lecturas no sincronizadas
    @Query("SELECT COUNT(*) FROM step_readings WHERE synced = 0")
    fun getUnsyncedCount(): Flow<Int>
}
