package com.torvolin.app

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import com.torvolin.app.data.local.TransitionStyle

/*
 * Page transitions of the nav graph, one set per TransitionStyle code that the settings offer.
 * "enter"/"exit" are the new and the old page on navigate; "popEnter"/"popExit" the page shown
 * again and the page left on back. Unknown codes get SLIDE_LR, the style used until the stored
 * setting is read.
 */

private const val DURATION = 280

/** The page that opens. */
internal fun enterTransitionFor(style: Int): EnterTransition = when (style) {
    // 覆盖滑动: the new page slides in from the right over the old one.
    TransitionStyle.SLIDE_COVER -> slideInHorizontally(tween(DURATION)) { it }
    // 滑动淡入
    TransitionStyle.SLIDE_FADE -> slideInHorizontally(tween(DURATION)) { it / 3 } + fadeIn(tween(DURATION))
    // 淡入淡出
    TransitionStyle.FADE -> fadeIn(tween(DURATION))
    // 底部滑入
    TransitionStyle.SLIDE_UP -> slideInVertically(tween(DURATION)) { it }
    // 缩放淡入
    TransitionStyle.ZOOM -> scaleIn(tween(DURATION), initialScale = 0.9f) + fadeIn(tween(DURATION))
    // 平行滑动: both pages move together by a full width.
    else -> slideInHorizontally(tween(DURATION)) { it }
}

/** The page that the opening one covers. */
internal fun exitTransitionFor(style: Int): ExitTransition = when (style) {
    // The covered page drifts a little to the left under the new one.
    TransitionStyle.SLIDE_COVER -> slideOutHorizontally(tween(DURATION)) { -it / 4 }
    TransitionStyle.SLIDE_FADE -> slideOutHorizontally(tween(DURATION)) { -it / 3 } + fadeOut(tween(DURATION))
    TransitionStyle.FADE -> fadeOut(tween(DURATION))
    // The new page rises over the old one, which fades behind it.
    TransitionStyle.SLIDE_UP -> fadeOut(tween(DURATION))
    TransitionStyle.ZOOM -> scaleOut(tween(DURATION), targetScale = 1.1f) + fadeOut(tween(DURATION))
    else -> slideOutHorizontally(tween(DURATION)) { -it }
}

/** The page that back shows again. */
internal fun popEnterTransitionFor(style: Int): EnterTransition = when (style) {
    TransitionStyle.SLIDE_COVER -> slideInHorizontally(tween(DURATION)) { -it / 4 }
    TransitionStyle.SLIDE_FADE -> slideInHorizontally(tween(DURATION)) { -it / 3 } + fadeIn(tween(DURATION))
    TransitionStyle.FADE -> fadeIn(tween(DURATION))
    TransitionStyle.SLIDE_UP -> fadeIn(tween(DURATION))
    TransitionStyle.ZOOM -> scaleIn(tween(DURATION), initialScale = 1.1f) + fadeIn(tween(DURATION))
    else -> slideInHorizontally(tween(DURATION)) { -it }
}

/** The page that back leaves: each style plays its opening in reverse. */
internal fun popExitTransitionFor(style: Int): ExitTransition = when (style) {
    TransitionStyle.SLIDE_COVER -> slideOutHorizontally(tween(DURATION)) { it }
    TransitionStyle.SLIDE_FADE -> slideOutHorizontally(tween(DURATION)) { it / 3 } + fadeOut(tween(DURATION))
    TransitionStyle.FADE -> fadeOut(tween(DURATION))
    TransitionStyle.SLIDE_UP -> slideOutVertically(tween(DURATION)) { it }
    TransitionStyle.ZOOM -> scaleOut(tween(DURATION), targetScale = 0.9f) + fadeOut(tween(DURATION))
    else -> slideOutHorizontally(tween(DURATION)) { it }
}
