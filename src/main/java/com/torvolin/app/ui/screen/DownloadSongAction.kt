/*
 * Binds one song to the view model's download opener as a no-argument click callback.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.model.Song
import com.torvolin.app.ui.viewmodel.MainViewModel

internal class DownloadSongAction(
    private val viewModel: MainViewModel,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        viewModel.openDownload(song)
    }
}
