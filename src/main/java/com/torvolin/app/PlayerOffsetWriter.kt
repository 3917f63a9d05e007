package com.torvolin.app

import androidx.compose.runtime.MutableState

/** [ClosePlayerAnimator] / [OpenPlayerAnimator]의 animateFloatPlayer 콜백 — 진행값을 오프셋에 쓴다. */
internal class PlayerOffsetWriter(private val playerOffsetY: MutableState<Float>) : (Float) -> Unit {
    override fun invoke(offset: Float) {
        // Stores the value unclamped; the state holds whatever animateFloatPlayer last passed.
        playerOffsetY.value = offset
    }
}
