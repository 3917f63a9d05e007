/*
 * Starts playback of one search result through the view model, then calls the supplied
 * player-opening callback.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.model.Song
import com.torvolin.app.ui.viewmodel.MainViewModel

internal class PlaySongAction(
    private val viewModel: MainViewModel,
    private val song: Song,
    private val onOpenPlayer: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.playSearchResult(song)
        onOpenPlayer()
    }
}
