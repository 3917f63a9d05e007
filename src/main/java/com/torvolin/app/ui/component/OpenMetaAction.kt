/*
 * Action that raises the meta-panel open flag and clears the hint; both are Compose states, so
 * their readers recompose.
 */
package com.torvolin.app.ui.component

import androidx.compose.runtime.MutableState

/** 打开标签面板并清除提示 */
internal class OpenMetaAction(private val metaOpenState: MutableState<Boolean>,
                              private val hintState: MutableState<String?>) : () -> Unit {
    override operator fun invoke() { metaOpenState.value = true; hintState.value = null }
}
