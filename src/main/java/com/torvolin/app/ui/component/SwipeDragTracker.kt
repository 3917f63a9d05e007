/*
 * Per-event drag handler: it consumes each change, estimates vertical velocity in pixels per
 * second, and forwards drag amounts once an upward move has been seen.
 */
package com.torvolin.app.ui.component

import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/** 拖动中：消费事件并估算纵向速度；首次上滑后开始上报进度。 */
internal class SwipeDragTracker(
    private val lastUp: Ref.LongRef,
    private val velocityY: Ref.FloatRef,
    private val lastY: Ref.FloatRef,
    private val consumed: Ref.BooleanRef,
    private val onSwipeProgress: (Float) -> Unit
) : (PointerInputChange, Float) -> Unit {
    override operator fun invoke(change: PointerInputChange, amount: Float) {
        change.consume()
        val t = change.uptimeMillis; val y = change.position.y
        // Example: y going from 40 to 10 over 20 ms gives (10-40)*1000/20 = -1500; dt is floored
        // at 1 to avoid dividing by zero.
        if (lastUp.element != 0L) { val dt = (t - lastUp.element).coerceAtLeast(1L); velocityY.element = (y - lastY.element) * 1000f / dt }
        lastUp.element = t; lastY.element = y
        // The flag latches, so later downward amounts are forwarded too until the next reset.
        if (!consumed.element && amount < 0f) consumed.element = true
        if (consumed.element) onSwipeProgress(amount)
    }
}
