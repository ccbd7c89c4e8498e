/*
 * Gives coroutine and Flow access to user_goals, where unsynced goals are read with
 * getUnsyncedGoals and later flagged by id through markAsSynced.
 */
package org.meldaren.emassa.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GoalDao {
    /**
     * A goal whose id already exists overwrites that row rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(goal: Goal)

    @Update
    suspend fun update(goal: Goal)

    @Delete
    suspend fun delete(goal: Goal)

    @Query("SELECT * FROM user_goals ORDER BY type ASC")
    fun getAllGoals(): Flow<List<Goal>>

    /**
     * If several rows share a type, LIMIT 1 without ORDER BY returns an unspecified one, and the
     * Flow emits null when none match.
     */
    @Query("SELECT * FROM user_goals WHERE type = :type LIMIT 1")
    fun getGoalByType(type: String): Flow<Goal?>

    @Query("SELECT * FROM user_goals WHERE synced = 0")
    suspend fun getUnsyncedGoals(): List<Goal>

    @Query("UPDATE user_goals SET synced = 1 WHERE id IN (:ids)")
    suspend fun markAsSynced(ids: List<String>)

    @Query("DELETE FROM user_goals WHERE type = :type")
    suspend fun deleteByType(type: String)
}
