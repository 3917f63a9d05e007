/*
 * Slides the player offset from its current value up to 0, which opens the player, as a coroutine
 * body.
 */
package com.torvolin.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 把播放器偏移从当前值移到 0，打开播放器。 */
internal class OpenPlayerAnimator(private val playerOffsetY: MutableState<Float>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each animated value is written into the shared offset state.
        animateFloatPlayer(playerOffsetY.value, 0f, PlayerOffsetWriter(playerOffsetY))
    }
}
