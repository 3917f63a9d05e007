/*
 * Maps a download track to its numeric id, usable as a list key.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.local.DownloadTrack

internal object DownloadTrackId : (DownloadTrack) -> Long {
    override fun invoke(t: DownloadTrack): Long = t.id
}
