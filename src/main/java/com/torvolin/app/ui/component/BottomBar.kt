/*
 * Draws a 56dp bottom navigation row with four tab slots and a center playback slot, each taking
 * an equal share of the width. BottomBar lays out the row and watches vertical drags on it. It
 * forwards each frame's raw delta through onSwipeProgress and a smoothed velocity through
 * onSwipeEnd when the drag ends or is cancelled. CenterPlayButton shows either a plain play button
 * or a spinning cover disc, driven by a coroutine keyed on the song and play state. The caller
 * owns the selected tab, the playback state and every callback.
 */
package com.torvolin.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvolin.app.ui.theme.onSurfaceVariant
import kotlinx.coroutines.delay

/**
 * Bottom navigation: four tabs around a center play button. When a track is loaded the
 * center shows its rotating cover disc, lifted slightly above the bar; tapping the disc
 * opens the player and the small overlay button toggles playback.
 */
@Composable
fun BottomBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    hasCurrent: Boolean,
    isPlaying: Boolean,
    songId: String,
    coverUrl: String,
    coverBytes: ByteArray?,
    onOpenPlayer: () -> Unit,
    onTogglePlay: () -> Unit,
    onSwipeProgress: (Float) -> Unit,
    onSwipeEnd: (Float) -> Unit,
) {
    // Every child uses weight(1f), so the five slots split the width evenly no matter how long the
    // labels are.
    Row(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(MaterialTheme.colors.surface)
            // Vertical swipe on the nav bar reports drag progress and the release velocity.
            .pointerInput(Unit) {
                // These variables belong to the gesture coroutine and are reset at each drag
                // start, so one swipe's velocity never leaks into the next.
                var lastY = 0f
                // Smoothed drag velocity, positive downward.
                var velocityY = 0f
                // Velocity is an exponential moving average that keeps 70% of the old value and
                // adds 30% of the new sample. Starting from 0, three frames of dy = 10 give 3,
                // then 5.1, then 6.57. End and cancel both report that last average, so a
                // cancelled drag settles through the same path as a release.
                detectVerticalDragGestures(
                    onDragStart = {
                        lastY = it.y
                        velocityY = 0f
                    },
                    onDragEnd = {
                        onSwipeEnd(velocityY)
                    },
                    onDragCancel = {
                        onSwipeEnd(velocityY)
                    },
                    onVerticalDrag = { change, dy ->
                        // 若 dragAmount 为 0，改用位置差兜底，避免一帧 0 把平均速度拉向 0。
                        val cur = if (dy != 0f) dy else (change.position.y - lastY)
                        lastY = change.position.y
                        velocityY = 0.7f * velocityY + 0.3f * cur
                        onSwipeProgress(dy)
                        change.consume()
                    },
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tab order is search, list, center, downloads, settings. Each tab is active only when
        // selected equals its own MainTab value.
        BottomItem("搜索", Icons.Filled.Search, selected == MainTab.SEARCH) { onSelect(MainTab.SEARCH) }
        BottomItem("列表", Icons.AutoMirrored.Filled.List, selected == MainTab.LIST) { onSelect(MainTab.LIST) }
        CenterPlayButton(hasCurrent, isPlaying, songId, coverUrl, coverBytes, onOpenPlayer, onTogglePlay)
        BottomItem("下载", Icons.Filled.Download, selected == MainTab.DOWNLOADS) { onSelect(MainTab.DOWNLOADS) }
        BottomItem("设置", Icons.Filled.Settings, selected == MainTab.SETTINGS) { onSelect(MainTab.SETTINGS) }
    }
}

/**
 * Center slot: a plain play glyph when nothing is loaded, otherwise the rotating cover
 * disc (58dp, shifted up 12dp) with a play/pause button on top.
 */
@Composable
private fun RowScope.CenterPlayButton(
    hasCurrent: Boolean,
    isPlaying: Boolean,
    songId: String,
    coverUrl: String,
    coverBytes: ByteArray?,
    onOpenPlayer: () -> Unit,
    onTogglePlay: () -> Unit,
) {
    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
        // With no loaded track, the 44dp primary circle still calls onOpenPlayer when tapped.
        if (!hasCurrent) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colors.primary)
                    .clickable(onClick = onOpenPlayer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.PlayArrow, "播放", Modifier.size(26.dp), tint = Color.White)
            }
        } else {
            // Keying remember on songId resets the angle to 0 for each new track. Pausing keeps
            // the current angle, because the state survives while only isPlaying changes.
            var spin by remember(songId) { mutableStateOf(0f) }
            // The effect restarts whenever songId or isPlaying changes. When isPlaying is false
            // the loop body never runs, so the disc stays frozen at its last angle.
            LaunchedEffect(songId, isPlaying) {
                while (isPlaying) {
                    delay(16)
                    // Each tick adds 360 / 375 = 0.96 degrees. At about 60 ticks per second that
                    // is roughly 57.6 degrees per second, about 6.25 s per turn. The modulo keeps
                    // spin within 0 to 360.
                    spin = (spin + 360f / (50 * 7.5f)) % 360f
                }
            }
            // The offset moves only where the disc is drawn, not its layout slot, so the disc
            // rises above the bar without pushing the row taller.
            Box(Modifier.size(58.dp).offset(y = (-12).dp), contentAlignment = Alignment.TopStart) {
                // Rotating cover disc; tapping it opens the player.
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { rotationZ = spin }
                        .clip(CircleShape)
                        .border(2.dp, MaterialTheme.colors.primary, CircleShape)
                        .clickable(onClick = onOpenPlayer),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The cover turns with the disc because graphicsLayer sits on the parent. The
                    // clip and border come after the rotation, so they turn with it too.
                    SongCover(songId, coverUrl, coverBytes, Modifier.fillMaxSize())
                }
                // This button is a sibling drawn after the disc, so it sits on top and does not
                // rotate. Its 32dp area takes taps for onTogglePlay, while the rest of the disc
                // still opens the player.
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color(0x99000000))
                        .clickable(onClick = onTogglePlay),
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph shows the action a tap performs: pause while playing, play
                    // otherwise.
                    Icon(
                        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (isPlaying) "暂停" else "播放", Modifier.size(20.dp), tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * One bottom-nav slot: icon above a small label, taking an equal share of the row width.
 */
@Composable
private fun RowScope.BottomItem(label: String, icon: ImageVector, active: Boolean, onClick: () -> Unit) {
    // One colour is picked here and shared by the icon and the label, so both switch together when
    // the tab becomes active.
    val c = if (active) MaterialTheme.colors.primary else MaterialTheme.colors.onSurfaceVariant
    // Because clickable comes before padding, the whole slot, padding included, reacts to taps.
    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The label string doubles as the icon's content description.
        Icon(icon, label, Modifier.size(24.dp), tint = c)
        Spacer(Modifier.height(2.dp))
        Text(label, color = c, fontSize = 11.sp)
    }
}
