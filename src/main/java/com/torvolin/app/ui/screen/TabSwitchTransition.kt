/*
 * Builds the animated transition between main tabs, where incoming content slides and fades in
 * while outgoing content slides and fades out together, each over 280 ms.
 */
package com.torvolin.app.ui.screen

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

import com.torvolin.app.ui.component.MainTab

internal object TabSwitchTransition : (AnimatedContentTransitionScope<MainTab>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<MainTab>): ContentTransform {
        // Slide direction follows the tab order: moving to a later tab slides content in from the right.
        val forward = scope.targetState.ordinal > scope.initialState.ordinal
        // The lambda receives the full width, so a positive offset starts content off the right
        // edge and a negative one off the left.
        val slideIn = slideInHorizontally(tween(280)) { if (forward) it else -it }
        // Outgoing content exits toward the opposite side, so both contents move in the same
        // direction.
        val slideOut = slideOutHorizontally(tween(280)) { if (forward) -it else it }
        return (slideIn + fadeIn(tween(280))) togetherWith (slideOut + fadeOut(tween(280)))
    }
}
