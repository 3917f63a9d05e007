/*
 * Tweens initial to target over 260 ms, handing each frame's value to update.
 */
package com.torvolin.app

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween

suspend fun animateFloatPlayer(
    initial: Float,
    target: Float,
    update: (Float) -> Unit
) {
    animate(initial, target, 0f, tween(260)) { v, _ -> update(v) }
}
