/*
 * Draws one entry of a lazy list of download tracks. It takes the track at the index, looks up its
 * progress under the key the download manager builds from the song id and quality label, and
 * passes the track, the progress and per-track actions to TrackRow.
 */
package com.torvolin.app.ui.screen

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.torvolin.app.data.download.DownloadProgress
import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

internal class TrackItemContent(
    private val items: List<DownloadTrack>,
    private val vm: DownloadsViewModel,
    private val songId: String,
    private val progresses: State<Map<String, DownloadProgress>>,
    private val context: Context,
    private val deleteTarget: MutableState<DownloadTrack?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val t = items[index]
        // Tracks without a running download get an idle placeholder progress
        val progress = progresses.value[vm.downloadManager.keyOf(songId, t.qualityLabel)]
            ?: DownloadProgress(songId = songId, qualityLabel = t.qualityLabel)
        val onOpen = OpenTrackAction(context, t)
        // Remembered per track, so recompositions reuse one instance until the row shows another
        // track, while the other actions are rebuilt on each pass.
        val onDeleteClick = remember(t) { SetDeleteTargetAction(t, deleteTarget) }
        TrackRow(
            t,
            progress,
            onOpen,
            onDeleteClick,
            RedownloadAction(vm, t),
            RemoveRecordAction(vm, t),
        )
    }
}
