/*
 * Writes each new search text into playlistQuery, which recomposes any reader.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

/** 歌单搜索框输入变化 lambda */
class PlaylistQueryChanged(
    private val playlistQuery: MutableState<String>
) : (String) -> Unit {
    override fun invoke(query: String) {
        playlistQuery.value = query
    }
}
