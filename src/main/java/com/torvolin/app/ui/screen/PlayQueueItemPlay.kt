package com.torvolin.app.ui.screen

import com.torvolin.app.data.player.PlayQueueItem
import com.torvolin.app.data.player.PlayerManager

/** 在播放列表中播放歌曲 lambda */
class PlayQueueItemPlay(
    private val playQueue: List<PlayQueueItem>,
    private val player: PlayerManager,
    private val index: Int,
    private val item: PlayQueueItem
) : () -> Unit {
    override fun invoke() {
        // The first entry with the same songId wins, so duplicate songs play from their earliest
        // position.
        val origIdx = playQueue.indexOfFirst { it.songId == item.songId }
        // indexOfFirst returns -1 when no songId matches, so the captured index is used instead.
        player.playOrPauseFromList(playQueue, if (origIdx >= 0) origIdx else index)
    }
}
