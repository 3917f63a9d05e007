/*
 * Starts a fresh download of the captured track by calling the view model's redownload method.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

internal class RedownloadAction(
    private val vm: DownloadsViewModel,
    private val track: DownloadTrack,
) : () -> Unit {
    override fun invoke() {
        vm.redownloadTrack(track)
    }
}
