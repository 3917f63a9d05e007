/*
 * Removes the captured track's record through the view model and, unlike DeleteTrackAction, leaves
 * the delete target untouched.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

internal class RemoveRecordAction(
    private val vm: DownloadsViewModel,
    private val track: DownloadTrack,
) : () -> Unit {
    override fun invoke() {
        vm.removeTrackRecord(track)
    }
}
