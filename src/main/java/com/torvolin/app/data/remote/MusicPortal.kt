/*
 * Routes song search, quality listing and download-URL lookup to the source API whose source
 * string matches, with empty fallbacks when none matches.
 */
package com.torvolin.app.data.remote

import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.Song
import javax.inject.Inject

class MusicPortal @Inject constructor(
    val kuwoApi: KuwoApi,
    val neteaseApi: NeteaseApi,
    val qqApi: QQApi,
    val kugouApi: KugouApi,
    val miguApi: MiguApi
) {
    val sources: List<SongSourceApi> = listOf(kuwoApi, neteaseApi, qqApi, kugouApi, miguApi)

    /**
     * Returns the first API in list order whose source equals the string, or null.
     */
    fun apiBySource(source: String): SongSourceApi? = sources.find { it.source == source }

    suspend fun search(source: String, keyword: String, page: Int): List<Song> {
        val api = apiBySource(source) ?: return emptyList()
        return api.search(keyword, page)
    }

    fun allQualities(source: String, song: Song): List<Quality> {
        val api = apiBySource(source)
        // An unknown source falls back to the song's own qualities.
        return api?.allQualities(song) ?: song.qualities
    }

    suspend fun downloadUrl(song: Song, quality: Quality): String {
        val api = apiBySource(song.source) ?: return ""
        // A missing API and a null URL both give an empty string.
        return api.downloadUrl(song, quality) ?: ""
    }
}
