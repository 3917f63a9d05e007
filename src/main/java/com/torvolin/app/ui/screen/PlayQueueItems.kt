/*
 * Adds one lazy-list row per filtered queue entry. A row is marked active when its song ID matches
 * the current song, so repeated songs all show as active. Each row also gets a play action built
 * from the full queue.
 */
package com.torvolin.app.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.State

import com.torvolin.app.data.player.PlayQueueItem
import com.torvolin.app.data.player.PlayerManager

private class PlayQueueItems(
    private val filteredQueue: List<PlayQueueItem>,
    private val currentSong: State<PlayQueueItem?>,
    private val playQueue: List<PlayQueueItem>,
    private val player: PlayerManager
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        // Keys join the song ID with the index, so duplicate songs in the filtered list still get
        // distinct keys.
        lazyListScope.itemsIndexed(
            filteredQueue,
            key = { index, song -> "${song.songId}_$index" }
        ) { index, song ->
            val active = currentSong.value?.songId == song.songId
            // The index passed here is the position in filteredQueue, not in playQueue.
            PlaylistRow(
                song,
                active,
                PlayQueueItemPlay(playQueue, player, index, song)
            )
        }
    }
}
