/*
 * Sets the shared delete-target state back to null, undoing what SetDeleteTargetAction stores.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

import com.torvolin.app.data.local.DownloadTrack

internal class ClearDeleteTargetAction(
    private val deleteTarget: MutableState<DownloadTrack?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = null
    }
}
