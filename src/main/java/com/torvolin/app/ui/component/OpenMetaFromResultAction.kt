/*
 * Makes the same two writes as OpenMetaAction: metaOpenState becomes true and hintState becomes
 * null.
 */
package com.torvolin.app.ui.component

import androidx.compose.runtime.MutableState

/** 打开标签面板并清除提示 */
internal class OpenMetaFromResultAction(private val metaOpenState: MutableState<Boolean>,
                                        private val hintState: MutableState<String?>) : () -> Unit {
    override operator fun invoke() { metaOpenState.value = true; hintState.value = null }
}
