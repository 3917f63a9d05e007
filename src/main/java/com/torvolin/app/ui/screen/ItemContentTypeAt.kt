/*
 * Turns a per-track content-type function into an index lookup over the captured track list.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.local.DownloadTrack

internal class ItemContentTypeAt(
    private val contentType: (DownloadTrack) -> Any?,
    private val items: List<DownloadTrack>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
