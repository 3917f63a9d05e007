/*
 * Holds one search suggestion; typeLabel is recomputed on each read, and any type outside 1 to 3
 * yields an empty label.
 */
package com.torvolin.app.data.model

data class SuggestItem(
    val keyword: String,  // 建议关键词
    val type: Int,        // 1:歌曲 2:专辑 3:歌手
    val extra: String = ""
) {
    val typeLabel: String
        get() = when (type) {
            1 -> "歌曲"
            2 -> "专辑"
            3 -> "歌手"
            else -> ""
        }
}
