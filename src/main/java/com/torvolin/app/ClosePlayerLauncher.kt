package com.torvolin.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 플레이어 닫기 람다: [playerScope]에서 [ClosePlayerAnimator]를 실행한다. */
internal class ClosePlayerLauncher(
    private val playerScope: CoroutineScope,
    private val screenH: Float,
    private val playerOffsetY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        // Each call launches a separate coroutine in playerScope; the returned Job is not kept.
        playerScope.launch(block = ClosePlayerAnimator(screenH, playerOffsetY))
    }
}
