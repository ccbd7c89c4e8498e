/*
 * Builds the app's single Room database over five entity tables and hands out DAOs for goals,
 * screen time and step readings. getDatabase creates it lazily from the application context, so
 * every caller in the process shares one instance, and DateConverter is registered for the column
 * type conversions.
 */
package org.meldaren.emassa.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import org.meldaren.emassa.models.ScreenTimeRecord as AppUsage
import org.meldaren.emassa.models.StepRecord

@Database(
    entities = [
        AppUsage::class,
        Goal::class,
        StepRecord::class,
        ScreenTimeRecord::class,
        StepReading::class
    ],
    version = 2,
    exportSchema = false
)
@TypeConverters(DateConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun goalDao(): GoalDao
    abstract fun screenTimeDao(): ScreenTimeDao
    abstract fun stepReadingDao(): StepReadingDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so concurrent first callers share one instance.
                INSTANCE?.let { return it }
                // fallbackToDestructiveMigration makes Room drop and recreate all tables when the
                // stored schema version does not match the declared one and no migration is given,
                // discarding every row, unsynced ones included.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "emassa_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
