/*
 * Click handler for the delete item that hides the dropdown before invoking the supplied delete
 * callback.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

/** "删除" 菜单项：关闭菜单后调用 onDelete。 */
internal class DownloadSongRowMenuCloseOnDelete(
    private val onDelete: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Because of this order, the menu is closed before onDelete does anything.
        menu.value = false
        onDelete()
    }
}
