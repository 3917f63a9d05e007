/*
 * Turns the nullable selection callback into a no-argument action that clears the selection.
 */
package com.torvolin.app.ui.component

import com.torvolin.app.data.model.MetaSong

/** 取消选中的元数据（传 null） */
internal class ClearSelectedMetaAction(private val onSelectMeta: (MetaSong?) -> Unit) : () -> Unit {
    override operator fun invoke() { onSelectMeta(null) }
}
