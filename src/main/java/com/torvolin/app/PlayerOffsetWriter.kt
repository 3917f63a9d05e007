/*
 * Pushes each animated value into the shared player offset state, so composables that read it
 * recompose at the new position.
 */
package com.torvolin.app

import androidx.compose.runtime.MutableState

/** [ClosePlayerAnimator] / [OpenPlayerAnimator] 的 animateFloatPlayer 回调：把进度值写入偏移。 */
internal class PlayerOffsetWriter(private val playerOffsetY: MutableState<Float>) : (Float) -> Unit {
    override fun invoke(offset: Float) {
        playerOffsetY.value = offset
    }
}
