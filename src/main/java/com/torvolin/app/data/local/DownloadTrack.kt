package com.torvolin.app.data.local

/**
 * addedTime defaults to the construction moment in epoch milliseconds; id defaults to 0.
 */
data class DownloadTrack(
    val id: Long = 0,
    val songId: String,
    val qualityLabel: String,
    val bitrate: String = "",
    val format: String = "",
    val ext: String = "",
    val size: String = "",
    val sizeBytes: Long = 0L,
    val filePath: String = "",
    val addedTime: Long = System.currentTimeMillis()
)
