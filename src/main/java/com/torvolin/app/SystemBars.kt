package com.torvolin.app

import android.content.res.Configuration
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.torvolin.app.data.local.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Gives the status and navigation bars dark icons over the light theme and light icons over the
 * dark one. The stored theme mode is read here, resolved the way TorvoLinTheme resolves it.
 */
internal fun DisposableEffectScope.syncSystemBars(view: View): DisposableEffectResult {
    val activity = view.context as ComponentActivity
    val job = activity.lifecycleScope.launch {
        val mode = (activity.application as App).container.settingsRepo.themeFlow.first()
        val systemDark = (view.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val dark = when (mode) {
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
            else -> systemDark
        }
        WindowCompat.getInsetsController(activity.window, view).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }
    // A newer theme change re-runs the effect; the stale read is dropped.
    return onDispose { job.cancel() }
}
