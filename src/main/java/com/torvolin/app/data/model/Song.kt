/*
 * Carries one song search result with its download qualities, and derives whether a cover exists
 * and the Chinese label of its source.
 */
package com.torvolin.app.data.model

/**
 * 歌曲搜索结果
 */
data class Song(
    val songId: String,      // 歌曲 ID
    val name: String,        // 歌名
    val artist: String,      // 歌手
    val album: String = "",
    val duration: String = "",
    val picUrl: String = "",
    val qualities: List<Quality> = emptyList(),
    val nMinfo: String = "",
    /** 音源来源，值来自 [SongSource] 的 key 常量（kuwo/netease/qq/kugou/migu） */
    val source: String = SongSource.KUWO,
    /** 音源相关的额外数据 */
    val sourceData: String = ""
) {
    /**
     * A picUrl made only of whitespace counts as having no picture.
     */
    val hasPic: Boolean
        get() = picUrl.isNotBlank()

    /** 音源中文标签 */
    val sourceLabel: String
        get() = SongSource.labelOf(source)
}
