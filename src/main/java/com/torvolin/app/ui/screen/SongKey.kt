/*
 * Derives a song's key by appending its id to its source.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.model.Song

internal object SongKey : (Song) -> Any {
    override fun invoke(song: Song): Any = song.source + song.songId
}
