/*
 * Renders one downloads-list row: it takes the song at the given index, sums the byte progress of
 * that song's active downloads into a percentage, and passes the song, its tracks and per-row
 * action objects to DownloadSongRow. Both maps are read through State, so a change to either
 * recomposes the row.
 */
package com.torvolin.app.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.torvolin.app.data.download.DownloadProgress
import com.torvolin.app.data.download.DownloadStatus
import com.torvolin.app.data.local.DownloadSong
import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

/**
 * 下载列表的单行内容：汇总该歌曲正在进行的下载进度，并渲染 DownloadSongRow。
 */
class DownloadItemContent(private val items: List<DownloadSong>, private val trackMap: State<Map<String, List<DownloadTrack>>>, private val vm: DownloadsViewModel, private val onOpenDetail: (String) -> Unit, private val progresses: State<Map<String, DownloadProgress>>, private val deleteTarget: MutableState<DownloadSong?>, private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val song = items[index]
        // 仅统计本歌曲正在下载且总大小已知的进度
        val songActive = progresses.value.values.filter {
            it.songId == song.songId && it.status == DownloadStatus.DOWNLOADING && it.total > 0L
        }
        val done = songActive.sumOf { it.downloaded }
        val all = songActive.sumOf { it.total }
        // -1 表示没有可计算的进度
        val pct = if (all > 0L) (100 * done / all).toInt() else -1
        // A song with no entry in trackMap gets an empty list.
        val tracks = trackMap.value[song.songId] ?: emptyList()
        // Turns the -1 sentinel into null for the row.
        val percent: Int? = if (pct >= 0) pct else null
        // This action is not remembered, so a new instance is built on every recomposition.
        val ensureCover = DownloadsEnsureCoverAction(vm, song)
        // Keyed on onOpenDetail and song, so the same instance is reused until either one changes.
        val openDetail = remember(onOpenDetail, song) { DownloadsOpenDetailAction(onOpenDetail, song) }
        // Keyed only on song, because deleteTarget is a fixed constructor field.
        val setDeleteTarget = remember(song) { DownloadsSetDeleteTargetAction(song, deleteTarget) }
        DownloadSongRow(song, tracks, percent, vm.downloadManager, ensureCover, openDetail, setDeleteTarget, DownloadsRewriteTagsAction(vm, song, context), DownloadsOpenCompleteAction(vm, song))
    }
}
