/*
 * Row action that forwards only the bound song's songId to the callback, not the song object.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.local.DownloadSong

/** 打开歌曲详情 (per-row)：`onOpenDetail(song.songId)`。 */
internal class DownloadsOpenDetailAction(
    private val onOpenDetail: (String) -> Unit,
    private val song: DownloadSong,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(song.songId)
    }
}
