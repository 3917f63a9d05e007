/*
 * Holds one metadata search result and turns its numeric source into a short display label.
 */
package com.torvolin.app.data.model

/**
 * 元信息搜索结果
 */
data class MetaSong(
    val source: Int,         // 1=网易云, 2=QQ音乐
    val id: String,
    val name: String,
    val artist: String,
    val album: String = "",
    val cover: String = "",
    val duration: String = "",
    val lyric: String = "",
    val edited: Boolean = false
) {
    /**
     * Any source other than 1 reaches the else branch, so unknown codes also show the QQ label.
     */
    val sourceLabel: String
        get() = when (source) {
            SOURCE_NETEASE -> "网易"
            SOURCE_QQ -> "QQ"
            else -> "QQ"
        }

    companion object {
        const val SOURCE_NETEASE = 1
        const val SOURCE_QQ = 2
    }
}
