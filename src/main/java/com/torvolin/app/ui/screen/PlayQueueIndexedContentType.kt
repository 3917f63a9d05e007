/*
 * Maps a queue index to a LazyColumn content type, always null.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.player.PlayQueueItem

/** LazyColumn contentType 索引闭包（恒返回 null） */
class PlayQueueIndexedContentType(
    private val items: List<PlayQueueItem>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing items still throws for an out-of-range index before null returns.
        items[i]
        return null
    }
}
