package com.torvolin.app.ui.screen

/** 按下标取出 items 中的元素，交给 `key` 求出该项的 key。 */
class DownloadsItemsKeyMapper(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // index must lie within items, or the list access throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
