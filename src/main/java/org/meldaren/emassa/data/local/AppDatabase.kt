package org.meldaren.emassa.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import org.meldaren.emassa.database.StepDao

@Database(
    entities = [
        AppUsage::class,
        Goal::class,
        Step::class,
        ScreenTimeRecord::class,
        StepReading::class
    ],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appUsageDao(): org.meldaren.emassa.database.ScreenTimeDao
    abstract fun goalDao(): GoalDao
    abstract fun stepDao(): StepDao
    abstract fun screenTimeDao(): ScreenTimeDao
    abstract fun stepReadingDao(): StepReadingDao

    companion object {
        /**
         * Volatile so a thread reading outside the lock sees the instance once it is written.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // With no migration path for a version bump, all tables are recreated and unsynced
                // rows are lost. applicationContext keeps the singleton from holding an Activity.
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
