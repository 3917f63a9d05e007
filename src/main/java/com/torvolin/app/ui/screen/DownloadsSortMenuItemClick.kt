/*
 * Sort option click: applies the chosen sort through the view model, then closes the menu by
 * clearing sortMenu.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState
import com.torvolin.app.ui.viewmodel.DownloadSort
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

/** 排序下拉菜单 item onClick：设置排序并关闭菜单。 */
internal class DownloadsSortMenuItemClick(
    private val vm: DownloadsViewModel,
    private val sort: DownloadSort,
    private val sortMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.setSort(sort)
        // This runs after setSort, so the menu stays open if setSort throws.
        sortMenu.value = false
    }
}
