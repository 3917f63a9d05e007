/*
 * Room data-access interface for downloaded songs and their tracks, keyed by songId and by the
 * quality label. The suspend methods do one-shot reads and writes. The Flow methods re-emit their
 * query result whenever the tables they read change, so observers see inserts and deletes without
 * polling.
 */
package com.torvolin.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {

    /**
     * REPLACE turns insert into an upsert: inserting a song whose songId already exists removes
     * that row and stores the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSong(song: DownloadSong)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrack(track: DownloadTrack)

    @Update
    suspend fun updateSong(song: DownloadSong)

    @Query("SELECT * FROM download_song WHERE songId = :songId LIMIT 1")
    suspend fun getSong(songId: String): DownloadSong?

    @Query("SELECT * FROM download_song ORDER BY addedTime DESC")
    fun observeAllSongs(): Flow<List<DownloadSong>>

    @Query("SELECT * FROM download_song ORDER BY name COLLATE NOCASE ASC")
    fun observeAllSongsByNameAsc(): Flow<List<DownloadSong>>

    @Query("SELECT * FROM download_song ORDER BY name COLLATE NOCASE DESC")
    fun observeAllSongsByNameDesc(): Flow<List<DownloadSong>>

    @Query("SELECT * FROM download_song ORDER BY artist COLLATE NOCASE ASC, name COLLATE NOCASE ASC")
    fun observeAllSongsByArtistAsc(): Flow<List<DownloadSong>>

    /**
     * kw is bound as given, so callers must add wildcards themselves. For example, "%love%"
     * matches anywhere in name or artist, while "love" only matches whole values; SQLite LIKE
     * ignores ASCII case.
     */
    @Query("SELECT * FROM download_song WHERE name LIKE :kw OR artist LIKE :kw")
    fun observeSongsByKeyword(kw: String): Flow<List<DownloadSong>>

    @Query("SELECT * FROM download_song")
    suspend fun getAllSongsOnce(): List<DownloadSong>

    @Query("SELECT * FROM download_track WHERE songId = :songId ORDER BY quality ASC")
    fun observeTracks(songId: String): Flow<List<DownloadTrack>>

    @Query("SELECT * FROM download_track WHERE songId = :songId")
    suspend fun getTracks(songId: String): List<DownloadTrack>

    @Query("SELECT * FROM download_track")
    fun observeAllTracks(): Flow<List<DownloadTrack>>

    @Query("SELECT * FROM download_track WHERE songId = :songId AND quality = :label LIMIT 1")
    suspend fun getTrack(songId: String, label: String): DownloadTrack?

    @Query("DELETE FROM download_track WHERE songId = :songId")
    suspend fun deleteTracksOfSong(songId: String)

    @Query("DELETE FROM download_track WHERE songId = :songId AND quality = :label")
    suspend fun deleteTrackBySongAndLabel(songId: String, label: String)

    @Query("DELETE FROM download_track WHERE id = :trackId")
    suspend fun deleteTrack(trackId: Long)

    /**
     * This query touches only download_song; deleteTracksOfSong clears the track rows of a songId.
     */
    @Query("DELETE FROM download_song WHERE songId = :songId")
    suspend fun deleteSong(songId: String)

    /**
     * Empties download_song only; this query leaves download_track rows as they are.
     */
    @Query("DELETE FROM download_song")
    suspend fun clearAll()
}
