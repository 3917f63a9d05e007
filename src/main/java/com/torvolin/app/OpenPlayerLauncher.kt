package com.torvolin.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 플레이어 열기 람다: [playerScope]에서 [OpenPlayerAnimator]를 실행한다. */
internal class OpenPlayerLauncher(
    private val playerScope: CoroutineScope,
    private val playerOffsetY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        // Unlike closing, no screen height is needed because the open target is always 0.
        playerScope.launch(block = OpenPlayerAnimator(playerOffsetY))
    }
}
