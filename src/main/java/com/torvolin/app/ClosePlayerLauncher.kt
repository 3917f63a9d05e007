/*
 * Wraps the close animation as a no-argument callback, so callers can start it without holding a
 * coroutine scope.
 */
package com.torvolin.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 关闭播放器的 lambda：在 [playerScope] 中运行 [ClosePlayerAnimator]。 */
internal class ClosePlayerLauncher(
    private val playerScope: CoroutineScope,
    private val screenH: Float,
    private val playerOffsetY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        // Each call launches a fresh animator in a new coroutine; screenH is fixed at
        // construction, so a new height needs a new launcher.
        playerScope.launch(block = ClosePlayerAnimator(screenH, playerOffsetY))
    }
}
