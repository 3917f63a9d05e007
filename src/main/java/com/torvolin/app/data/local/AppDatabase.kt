/*
 * Room database over the download_song and download_track tables at schema version 2, shared as
 * one lazily built instance per process. get returns that instance, and MIGRATION_1_2 upgrades
 * version-1 files.
 */
package com.torvolin.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [DownloadSong::class, DownloadTrack::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        // v1 → v2: DownloadSong 表加 qualitiesJson 列
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL DEFAULT '' fills existing rows with an empty string, matching the
                // non-null entity field whose empty value marks old data.
                db.execSQL("ALTER TABLE download_song ADD COLUMN qualitiesJson TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * With the volatile INSTANCE, the second null check inside synchronized stops two threads
         * from each building a database.
         */
        fun get(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "fan_music.db"
            )
                .addMigrations(MIGRATION_1_2)
                .build()
                .also { INSTANCE = it }
        }
    }
}
