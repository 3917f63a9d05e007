/*
 * Deletes the captured track through the view model, then clears the shared delete target so it no
 * longer points at that track.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

internal class DeleteTrackAction(
    private val vm: DownloadsViewModel,
    private val target: DownloadTrack,
    private val deleteTarget: MutableState<DownloadTrack?>,
) : () -> Unit {
    override fun invoke() {
        vm.deleteTrack(target)
        deleteTarget.value = null
    }
}
