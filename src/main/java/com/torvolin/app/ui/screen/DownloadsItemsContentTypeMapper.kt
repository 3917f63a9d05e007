package com.torvolin.app.ui.screen

/** 按下标取出 items 中的元素，交给 `contentType` 求出该项的 contentType。 */
class DownloadsItemsContentTypeMapper(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // index must lie within items, or the list access throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
