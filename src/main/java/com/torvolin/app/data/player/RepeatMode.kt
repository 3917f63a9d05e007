package com.torvolin.app.data.player

/**
 * Value does not follow declaration order: ALL maps to 2, ONE to 1.
 */
enum class RepeatMode(val value: Int) {
    OFF(0),
    ALL(2),
    ONE(1)
}
