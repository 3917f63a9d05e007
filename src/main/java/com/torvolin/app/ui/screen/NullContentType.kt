/*
 * Gives every download track a null content type.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.local.DownloadTrack

internal object NullContentType : (DownloadTrack) -> Any? {
    override fun invoke(t: DownloadTrack): Any? = null
}
