/*
 * Opens the track's audio file by passing the context and its stored file path to OpenAudio.
 */
package com.torvolin.app.ui.screen

import android.content.Context

import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.util.OpenAudio

internal class OpenTrackAction(
    private val context: Context,
    private val track: DownloadTrack,
) : () -> Unit {
    override fun invoke() {
        OpenAudio.open(context, track.filePath)
    }
}
