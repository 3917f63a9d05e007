/*
 * Slides the player offset from its current value down to the screen height, which closes the
 * player, as a coroutine body.
 */
package com.torvolin.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 把播放器偏移从当前值移到 [screenH]，关闭播放器。 */
internal class ClosePlayerAnimator(
    private val screenH: Float,
    private val playerOffsetY: MutableState<Float>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Starting from the live value means the slide begins where the player is, with no jump.
        animateFloatPlayer(playerOffsetY.value, screenH, PlayerOffsetWriter(playerOffsetY))
    }
}
