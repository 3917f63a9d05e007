package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState
import com.torvolin.app.data.local.DownloadSong

/** 设删除确认目标 (per-row)：`deleteTarget = song`。 */
internal class DownloadsSetDeleteTargetAction(
    private val song: DownloadSong,
    private val deleteTarget: MutableState<DownloadSong?>,
) : () -> Unit {
    override fun invoke() {
        // A later call from another row overwrites the previous target.
        deleteTarget.value = song
    }
}
