/*
 * Ties each repeat mode to its Media3 Player repeat constant, read through value.
 */
package com.torvolin.app.data.player

import androidx.media3.common.Player

enum class RepeatMode(val value: Int) {
    OFF(Player.REPEAT_MODE_OFF),
    ALL(Player.REPEAT_MODE_ALL),
    ONE(Player.REPEAT_MODE_ONE)
}
