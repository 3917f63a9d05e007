/*
 * Checkbox handler for one quality row that ignores checked and forwards the captured q to
 * onToggleQuality.
 */
package com.torvolin.app.ui.component

import androidx.compose.runtime.MutableState
import com.torvolin.app.data.model.Quality

/** 音质勾选框切换（禁用时不触发） */
internal class QualityRowToggle(private val disabled: Boolean,
                                private val onToggleQuality: (Quality) -> Unit,
                                private val q: Quality,
                                private val hintState: MutableState<String?>) : (Boolean) -> Unit {
    /**
     * When disabled is set, nothing happens, so the hint also stays; otherwise the toggle fires
     * first and the hint is cleared after it.
     */
    override operator fun invoke(checked: Boolean) { if (!disabled) { onToggleQuality(q); hintState.value = null } }
}
