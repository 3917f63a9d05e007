/*
 * Root composable: collects the stored theme mode, works out whether the UI is dark, keeps the
 * system bars in step with that, then draws the themed full-screen surface holding the main tabs.
 */
package com.torvolin.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import com.torvolin.app.data.local.ThemeMode
import com.torvolin.app.ui.theme.TorvoLinTheme

/** setContent 的根：读取主题模式，绘制主题和背景 Surface。 */
@Composable
internal fun MainActivityContent(container: AppContainer, activity: MainActivity) {
    // The initial SYSTEM follows the system setting until the stored mode is emitted.
    val themeMode by container.settingsRepo.themeFlow.collectAsState(initial = ThemeMode.SYSTEM)
    // Read during composition, so a system light/dark switch recomposes here and, under SYSTEM,
    // flips dark.
    val systemDark = isSystemInDarkTheme()
    // DARK：始终深色；SYSTEM：跟随系统设置。
    val dark = themeMode == ThemeMode.DARK || (themeMode == ThemeMode.SYSTEM && systemDark)
    // DisposableEffect is keyed only on dark, so a mode change that leaves dark unchanged, e.g.
    // LIGHT to SYSTEM on a light device, does not run syncSystemBars again.
    val view = LocalView.current
    // dark 每次变化都重新调整系统栏。
    DisposableEffect(dark) { syncSystemBars(view) }
    // The theme receives the raw mode, not the derived dark flag.
    TorvoLinTheme(themeMode = themeMode) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colors.background,
        ) {
            MainTabsScreen(container = container, activity = activity)
        }
    }
}
