/*
 * Room entity for the download_track table; each row is a downloaded copy of a song with its
 * quality, format, size and file path.
 */
package com.torvolin.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert, and qualityLabel is stored in a column named
 * quality.
 */
@Entity(tableName = "download_track")
data class DownloadTrack(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val songId: String,
    @ColumnInfo(name = "quality") val qualityLabel: String,
    val bitrate: String = "",
    val format: String = "",
    val ext: String = "",
    val size: String = "",
    val sizeBytes: Long = 0L,
    val filePath: String = "",
    val addedTime: Long = System.currentTimeMillis()
)
