/*
 * Immutable data for one play-queue entry: song id, display text, cover URL and file path.
 */
package com.torvolin.app.data.player

data class PlayQueueItem(
    val songId: String,
    val title: String,
    val artist: String,
    val coverUrl: String,
    val filePath: String
)
