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

/** setContent 루트 — 테마 모드를 읽어 테마와 배경 Surface를 그린다. */
@Composable
internal fun MainActivityContent(container: AppContainer, activity: MainActivity) {
    // The initial SYSTEM follows the system setting until the stored mode is emitted.
    val themeMode by container.settingsRepo.themeFlow.collectAsState(initial = ThemeMode.SYSTEM)
    val systemDark = isSystemInDarkTheme()
    // 2: 항상 다크, 0: 시스템 설정을 따른다.
    val dark = themeMode == ThemeMode.DARK || (themeMode == ThemeMode.SYSTEM && systemDark)
    // dark is only the effect key; syncSystemBars receives the view, not dark.
    val view = LocalView.current
    // dark가 바뀔 때마다 시스템 바를 다시 맞춘다.
    DisposableEffect(dark) { syncSystemBars(view) }
    // The raw mode is passed, not dark, so the theme resolves darkness itself.
    TorvoLinTheme(themeMode = themeMode) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colors.background,
        ) {
            MainTabsScreen(container = container, activity = activity)
        }
    }
}
