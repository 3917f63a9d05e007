/*
 * Turns the open animation into a no-argument callback that launches it in the player scope.
 */
package com.torvolin.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 打开播放器的 lambda：在 [playerScope] 中运行 [OpenPlayerAnimator]。 */
internal class OpenPlayerLauncher(
    private val playerScope: CoroutineScope,
    private val playerOffsetY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        // A fresh animator and coroutine for each call; only the offset state is captured, since
        // the target is 0.
        playerScope.launch(block = OpenPlayerAnimator(playerOffsetY))
    }
}
