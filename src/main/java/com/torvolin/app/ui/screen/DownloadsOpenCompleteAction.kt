/*
 * Row action that passes its bound song to the view model's openComplete. It holds only these two
 * references.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.local.DownloadSong
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

/** (per-row)：`vm.openComplete(song)`。 */
internal class DownloadsOpenCompleteAction(
    private val vm: DownloadsViewModel,
    private val song: DownloadSong,
) : () -> Unit {
    override fun invoke() {
        vm.openComplete(song)
    }
}
