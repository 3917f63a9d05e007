/*
 * Row action bound to one song at construction. Each invocation asks the view model to ensure the
 * cover for that same song.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.local.DownloadSong
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

/** 确保封面 (per-row)：`vm.ensureCover(song)`。 */
internal class DownloadsEnsureCoverAction(
    private val vm: DownloadsViewModel,
    private val song: DownloadSong,
) : () -> Unit {
    override fun invoke() {
        vm.ensureCover(song)
    }
}
