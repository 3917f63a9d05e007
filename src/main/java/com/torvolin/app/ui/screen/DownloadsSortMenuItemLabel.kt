/*
 * Composable label for one sort option that prefixes a check mark when it matches the selection in
 * sortState.
 */
package com.torvolin.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.torvolin.app.ui.viewmodel.DownloadSort

/** 排序下拉菜单 item 文本：当前选中的排序前加 ✓。 */
internal class DownloadsSortMenuItemLabel(
    private val sort: DownloadSort,
    private val sortState: State<DownloadSort>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading sortState.value here means the label recomposes whenever the selected sort
        // changes.
        Text(if (sort == sortState.value) "✓ " + sort.label else sort.label)
    }
}
