package com.torvolin.app.ui.screen

import com.torvolin.app.data.player.PlayQueueItem

/** LazyColumn items key（根据歌曲 ID 生成唯一 key） */
object PlayQueueSongKey : (Int, PlayQueueItem) -> Any {
    /**
     * songId must be unique within the queue; Compose throws on duplicate keys.
     */
    override fun invoke(index: Int, item: PlayQueueItem): Any = item.songId
}
