package com.torvolin.app.util

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalView

/**
 * Detect IME (software keyboard) visibility.
 * Uses OnGlobalLayoutListener to compare screen height vs the bottom of the visible frame.
 * Default: false (assume keyboard hidden until layout confirms otherwise).
 */
@Composable
fun rememberImeVisible(): Boolean {
    val view = LocalView.current
    val imeVisible = remember { mutableStateOf(false) }

    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val screenHeight = view.rootView.height
            // Before the first layout the root height can be 0; the previous value is then kept.
            if (screenHeight > 0) {
                // If more than 15% of the screen is covered below the visible frame, keyboard is visible
                val keypadHeight = screenHeight - rect.bottom
                // For example, a 2400 px screen with frame bottom 1500 gives 900 > 360, so
                // visible.
                imeVisible.value = keypadHeight > screenHeight * 0.15
            }
        }
        // Measured once right away, so the state matches the current layout without waiting for
        // the next layout pass.
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Trigger initial measurement
        listener.onGlobalLayout()
        // Removing the listener on dispose or view change stops callbacks into stale state.
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    return imeVisible.value
}
