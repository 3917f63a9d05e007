/*
 * Contract for a song source: paged keyword search, the qualities offered for a song, a download
 * URL per quality, and lyric lookup.
 */
package com.torvolin.app.data.remote

import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.Song

/** 统一的解析/搜索/下载源接口。 */
interface SongSourceApi {
    val source: String
    val label: String
    /**
     * page defaults to 0 when omitted.
     */
    suspend fun search(keyword: String, page: Int = 0): List<Song>
    /** 可选音质。 */
    fun allQualities(song: Song): List<Quality>
    /** 下载 URL。 */
    suspend fun downloadUrl(song: Song, quality: Quality): String?
    /** 歌词文本。 */
    suspend fun lyric(songId: String): String?
}
