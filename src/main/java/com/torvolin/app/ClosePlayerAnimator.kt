package com.torvolin.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 플레이어 오프셋을 현재 값에서 [screenH]까지 움직여 플레이어를 닫는다. */
internal class ClosePlayerAnimator(
    private val screenH: Float,
    private val playerOffsetY: MutableState<Float>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The start offset is read when this runs, not when the animator is built.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        animateFloatPlayer(playerOffsetY.value, screenH, PlayerOffsetWriter(playerOffsetY))
    }
}
