/*
 * Maps a queue index to a LazyColumn key by passing the index and its item to key.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.player.PlayQueueItem

/** LazyColumn items key 索引闭包 */
class PlayQueueIndexedKey(
    private val key: (Int, PlayQueueItem) -> Any,
    private val items: List<PlayQueueItem>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
