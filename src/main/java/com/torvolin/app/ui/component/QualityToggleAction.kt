/*
 * Click action for one quality: forwards the captured q to onToggleQuality, then clears the hint
 * state.
 */
package com.torvolin.app.ui.component

import androidx.compose.runtime.MutableState
import com.torvolin.app.data.model.Quality

/** 点击音质：通知切换并清除提示 */
internal class QualityToggleAction(private val onToggleQuality: (Quality) -> Unit,
                                   private val q: Quality,
                                   private val hintState: MutableState<String?>) : () -> Unit {
    /**
     * Unlike QualityRowToggle, there is no disabled check here.
     */
    override operator fun invoke() { onToggleQuality(q); hintState.value = null }
}
