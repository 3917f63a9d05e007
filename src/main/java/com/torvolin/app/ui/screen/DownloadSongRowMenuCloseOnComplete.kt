/*
 * Click handler for a menu item that hides the dropdown, then runs the supplied completion
 * callback.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

/** 菜单项点击：关闭菜单后调用 onComplete。 */
internal class DownloadSongRowMenuCloseOnComplete(
    private val onComplete: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu is closed first, so it is already hidden when onComplete runs.
        menu.value = false
        onComplete()
    }
}
