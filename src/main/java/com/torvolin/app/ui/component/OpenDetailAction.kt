/*
 * Action that sets the detail-open flag and clears the hint; both are Compose states, so their
 * readers recompose.
 */
package com.torvolin.app.ui.component

import androidx.compose.runtime.MutableState

/** 打开详情并清除提示 */
internal class OpenDetailAction(private val detailOpenState: MutableState<Boolean>,
                                private val hintState: MutableState<String?>) : () -> Unit {
    override operator fun invoke() { detailOpenState.value = true; hintState.value = null }
}
