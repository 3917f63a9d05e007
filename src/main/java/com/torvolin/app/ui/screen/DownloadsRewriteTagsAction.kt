/*
 * Row action that asks the view model to rewrite tags for its song and supplies a toast callback
 * for the boolean result.
 */
package com.torvolin.app.ui.screen

import android.content.Context
import com.torvolin.app.data.local.DownloadSong
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

/** 补写标签 (per-row)：`vm.rewriteTags(song) { ok -> Toast }`。 */
internal class DownloadsRewriteTagsAction(
    private val vm: DownloadsViewModel,
    private val song: DownloadSong,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // A fresh toast callback is built on each call, holding the context given at construction.
        vm.rewriteTags(song, DownloadsRewriteTagsToast(context))
    }
}
