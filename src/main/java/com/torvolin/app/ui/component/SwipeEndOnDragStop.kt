/*
 * Drag-stop handler that reports velocityY, which stays 0 if fewer than two samples arrived since
 * the reset.
 */
package com.torvolin.app.ui.component

import kotlin.jvm.internal.Ref

/** 拖动结束：把累计速度交给 onSwipeEnd。 */
internal class SwipeEndOnDragStop(
    private val onSwipeEnd: (Float) -> Unit,
    private val velocityY: Ref.FloatRef
) : () -> Unit {
    override operator fun invoke() { onSwipeEnd(velocityY.element) }
}
