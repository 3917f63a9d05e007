/*
 * Cancel handler that hands the latest velocity estimate to onSwipeEnd, the same as
 * SwipeEndOnDragStop.
 */
package com.torvolin.app.ui.component

import kotlin.jvm.internal.Ref

/** 拖动取消：同样把累计速度交给 onSwipeEnd。 */
internal class SwipeEndOnCancel(
    private val onSwipeEnd: (Float) -> Unit,
    private val velocityY: Ref.FloatRef
) : () -> Unit {
    override operator fun invoke() { onSwipeEnd(velocityY.element) }
}
