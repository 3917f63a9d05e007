/*
 * Int codes for transition styles; SLIDE_COVER, not FADE, is 0.
 */
package com.torvolin.app.data.local

object TransitionStyle {
    const val FADE = 1
    const val SLIDE_COVER = 0
    const val SLIDE_UP = 2
    const val ZOOM = 3
    const val SLIDE_LR = 4
    const val SLIDE_FADE = 6
}
