/*
 * Defines light and dark Material color palettes and a theme wrapper that picks one from an
 * integer mode, falling back to the system dark-mode setting. It also adds an extension for a
 * dimmer secondary text color derived from onSurface.
 */
package com.torvolin.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.torvolin.app.data.local.ThemeMode

val LegacyBlue: Color = Color(0xFF2196F3)
val LegacyBlueDark: Color = Color(0xFF1976D2)
val LegacyBlueDarker: Color = Color(0xFF1565C0)

/**
 * In the light palette, the blue constants fill primary, primaryVariant and secondary, and text
 * drawn on primary, secondary and error is white.
 */
private val LightColors = lightColors(
    primary            = LegacyBlue,
    primaryVariant     = LegacyBlueDark,
    secondary          = LegacyBlueDark,
    background         = Color(0xFFFAFAFA),
    surface            = Color(0xFFFFFFFF),
    onPrimary          = Color.White,
    onSecondary        = Color.White,
    onBackground       = Color(0xFF212121),
    onSurface          = Color(0xFF212121),
    error              = Color(0xFFD32F2F),
    onError            = Color.White,
)

/**
 * The dark palette reuses LegacyBlueDark only as primaryVariant, and content drawn on primary,
 * secondary and error is black.
 */
private val DarkColors = darkColors(
    primary            = Color(0xFF64B5F6),
    primaryVariant     = LegacyBlueDark,
    secondary          = Color(0xFF64B5F6),
    background         = Color(0xFF121212),
    surface            = Color(0xFF1C1C1C),
    onPrimary          = Color.Black,
    onSecondary        = Color.Black,
    onBackground       = Color(0xFFEDEDED),
    onSurface          = Color(0xFFEDEDED),
    error              = Color(0xFFEF5350),
    onError            = Color.Black,
)

/** 次级文字颜色：onSurface 的 62% 透明度 */
val Colors.onSurfaceVariant: Color get() = onSurface.copy(alpha = 0.62f)

/**
 * Wraps content in MaterialTheme with the chosen palette, passing the current typography through
 * unchanged.
 */
@Composable
fun TorvoLinTheme(
    themeMode: Int,      // 0=跟随系统, 1=浅色, 2=深色
    content: @Composable () -> Unit
) {
    // Only LIGHT and DARK force a mode; SYSTEM and any other value follow the system setting.
    val isDarkTheme = when(themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        else -> isSystemInDarkTheme()
    }

    MaterialTheme(
        colors = if (isDarkTheme) DarkColors else LightColors,
        typography = MaterialTheme.typography,
        content = content
    )
}
