package com.torvolin.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 플레이어 오프셋을 현재 값에서 0까지 움직여 플레이어를 연다. */
internal class OpenPlayerAnimator(private val playerOffsetY: MutableState<Float>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Target 0 is the open position; the start is read at run time.
        animateFloatPlayer(playerOffsetY.value, 0f, PlayerOffsetWriter(playerOffsetY))
    }
}
