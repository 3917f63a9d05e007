/*
 * Drag-start handler that zeroes the consumed flag, the last timestamp and the velocity; the start
 * offset is unused.
 */
package com.torvolin.app.ui.component

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

/** 拖动开始时清零滑动累计状态。 */
internal class ResetSwipeState(
    private val consumed: Ref.BooleanRef,
    private val lastUp: Ref.LongRef,
    private val velocityY: Ref.FloatRef
) : (Offset) -> Unit {
    override operator fun invoke(start: Offset) {
        // A lastUp of 0 is the value SwipeDragTracker treats as having no previous sample.
        consumed.element = false; lastUp.element = 0L; velocityY.element = 0f
    }
}
