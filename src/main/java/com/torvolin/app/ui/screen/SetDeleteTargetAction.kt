/*
 * Stores the captured track as the shared delete target, which ClearDeleteTargetAction and
 * DeleteTrackAction later reset to null.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

import com.torvolin.app.data.local.DownloadTrack

internal class SetDeleteTargetAction(
    private val track: DownloadTrack,
    private val deleteTarget: MutableState<DownloadTrack?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = track
    }
}
