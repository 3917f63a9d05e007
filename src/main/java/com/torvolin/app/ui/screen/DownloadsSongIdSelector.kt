/*
 * Key selector that returns songId, so list items are keyed by song identity rather than position.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.local.DownloadSong

/** items key：songId。 */
object DownloadsSongIdSelector : Function1<DownloadSong, String> {
    override fun invoke(song: DownloadSong): String {
        return song.songId
    }
}
