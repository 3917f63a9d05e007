package com.torvolin.app.data.local

/**
 * Plain Int codes, not an enum, SYSTEM being 0.
 */
object ThemeMode {
    const val SYSTEM = 0
    const val LIGHT = 1
    const val DARK = 2
}
