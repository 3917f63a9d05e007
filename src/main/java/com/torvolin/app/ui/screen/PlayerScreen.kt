/*
 * Draws the full-screen player from PlayerManager's state flows, and sends every button press and
 * seek back to PlayerManager. The lyric text is parsed again only when it changes, and the active
 * line follows positionMs, with the list scrolled along with it. The page keeps its own downward
 * drag offset and calls onClose once a drag ends past the threshold. The seek bar holds a local
 * fraction during a drag, so only one seek is issued, at release. The quality button opens
 * PlayQualityDialog with options loaded from PlayerViewModel, and the chosen quality plays either
 * a downloaded file or a stream URL resolved by the view model.
 */
package com.torvolin.app.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvolin.app.data.model.Song
import com.torvolin.app.data.model.SongSource
import com.torvolin.app.data.player.PlayerManager
import com.torvolin.app.data.player.RepeatMode
import com.torvolin.app.ui.component.PlayQualityDialog
import com.torvolin.app.ui.component.SongCover
import com.torvolin.app.ui.theme.onSurfaceVariant
import com.torvolin.app.ui.viewmodel.PlayerViewModel
import com.torvolin.app.ui.viewmodel.QualityOption
import com.torvolin.app.util.LyricParser
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Full player: cover, title and artist, the synced lyric, a seek bar, the transport row (repeat,
 * previous, play/pause, next, shuffle) and the quality switch. Back is handled by the caller;
 * dragging the page down by more than 120dp calls onClose.
 */
@Composable
fun PlayerScreen(playerManager: PlayerManager, vm: PlayerViewModel, onClose: () -> Unit) {
    // Every player flow is collected here, so each positionMs update recomposes this screen and
    // recomputes the active lyric line.
    val current by playerManager.current.collectAsState()
    val isPlaying by playerManager.isPlaying.collectAsState()
    val positionMs by playerManager.positionMs.collectAsState()
    val durationMs by playerManager.durationMs.collectAsState()
    val coverBytes by playerManager.coverBytes.collectAsState()
    val lyric by playerManager.lyric.collectAsState()
    val lyricLoading by playerManager.lyricLoading.collectAsState()
    val repeat by playerManager.repeat.collectAsState()
    val shuffle by playerManager.shuffle.collectAsState()
    val qualityLabel by playerManager.currentQualityLabel.collectAsState()
    // Copied into a plain local because a delegated property cannot be smart-cast. The null checks
    // below then let item be used as non-null.
    val item = current
    val context = LocalContext.current
    // Jobs launched from the quality dialog run in this scope and are cancelled when the screen
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // The 120dp threshold in pixels for the current density, for example 330px at density 2.75.
    val closeDistance = with(LocalDensity.current) { 120.dp.toPx() }
    // The downward drag distance in pixels, never below 0. It moves the whole page and goes back
    // to 0 when a drag ends or is cancelled.
    var dragY by remember { mutableStateOf(0f) }
    // Fraction the slider is dragged to; null while not seeking, so the bar follows playback.
    var seekFraction by remember { mutableStateOf<Float?>(null) }

    // Parsed only when the lyric text changes. A null lyric is parsed as empty text and gives no
    // lines.
    val lines = remember(lyric) { LyricParser.parse(lyric.orEmpty()) }
    // For example, lines at 0, 5000 and 12000 ms with positionMs at 7000 give index 1. Before the
    // first stamp, and for an untimed lyric whose times are all -1, the index is -1.
    val activeIndex = LyricParser.activeIndex(lines, positionMs)
    val lyricItem = SyncedLyricItem(lines, activeIndex)
    val listState = rememberLazyListState()
    // Keeps the active line about the third row of the lyric area.
    LaunchedEffect(activeIndex) {
        if (activeIndex >= 0) listState.animateScrollToItem((activeIndex - 2).coerceAtLeast(0))
    }

    var showQuality by remember { mutableStateOf(false) }
    var options by remember { mutableStateOf<List<QualityOption>>(emptyList()) }
    // The light list shows at once; the probed list replaces it when it is ready.
    LaunchedEffect(showQuality, item?.songId) {
        val songId = item?.songId
        if (showQuality && songId != null) {
            options = vm.allOptions(songId)
            options = vm.expandOptions(songId)
        }
    }

    // The offset lambda reads dragY when the page is placed, so dragging moves the page without
    // recomposing its content.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            // Placed before offset, so the drag is measured in the page's unmoved coordinates.
            .pointerInput(closeDistance) {
                // The detector restarts with the new threshold when closeDistance changes, because
                // pointerInput is keyed by it. onDragEnd closes only past the threshold and resets
                // dragY either way, so a short drag springs back.
                detectVerticalDragGestures(
                    onDragEnd = {
                        if (dragY > closeDistance) onClose()
                        dragY = 0f
                    },
                    onDragCancel = { dragY = 0f },
                ) { change, dy ->
                    change.consume()
                    // Each move is consumed so no other handler sees it. The running sum is
                    // clamped at 0, so dragging up past the start leaves the page at rest instead
                    // of lifting it.
                    dragY = (dragY + dy).coerceAtLeast(0f)
                }
            }
            .offset { IntOffset(0, dragY.toInt()) },
        color = MaterialTheme.colors.background,
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "关闭") }
                Spacer(Modifier.weight(1f))
                if (item != null) {
                    // Options are cleared before the dialog opens, so it starts empty until the
                    // view model answers rather than showing the previous list. The label falls
                    // back to 音质 while no quality is known.
                    TextButton(onClick = { options = emptyList(); showQuality = true }) { Text(qualityLabel ?: "音质") }
                }
            }
            // Without a current item, only the close button and this placeholder show, and the
            // quality button is hidden too.
            if (item == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无播放", color = MaterialTheme.colors.onSurfaceVariant)
                }
            } else {
                Spacer(Modifier.height(8.dp))
                SongCover(item.songId, item.coverUrl, coverBytes, Modifier.size(240.dp).clip(RoundedCornerShape(12.dp)))
                Spacer(Modifier.height(16.dp))
                Text(item.title, fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(item.artist.ifBlank { "未知歌手" }, fontSize = 14.sp, color = MaterialTheme.colors.onSurfaceVariant, maxLines = 1)
                Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    // Parsed lines take priority even while a new lyric is loading. The loading
                    // text shows only when there are no lines, and 暂无歌词 shows when neither case
                    // holds.
                    when {
                        lines.isNotEmpty() ->
                            LazyColumn(Modifier.fillMaxSize(), state = listState, horizontalAlignment = Alignment.CenterHorizontally) {
                                items(lines.size, itemContent = lyricItem)
                            }
                        lyricLoading -> Text("歌词加载中…", color = MaterialTheme.colors.onSurfaceVariant)
                        else -> Text("暂无歌词", color = MaterialTheme.colors.onSurfaceVariant)
                    }
                }
                // For example, a position of 43000 ms out of 215000 gives 0.2. A zero duration
                // gives 0, and the clamp keeps a position past the duration at 1.
                val fraction = seekFraction
                    ?: if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                // onValueChange only records the fraction, and the seek happens once at release.
                // For example, a release at 0.25 of 215000 ms seeks to 53750. The bar stays
                // disabled until a duration is known.
                Slider(
                    value = fraction,
                    onValueChange = { seekFraction = it },
                    onValueChangeFinished = {
                        seekFraction?.let { playerManager.seekTo((it * durationMs).toLong()) }
                        seekFraction = null
                    },
                    enabled = durationMs > 0,
                )
                Row(Modifier.fillMaxWidth()) {
                    // During a drag, the left label shows the target instead of the playing
                    // position. For example, 0.5 of 215000 ms reads 01:47.
                    Text(formatTime(if (seekFraction != null) (fraction * durationMs).toLong() else positionMs), fontSize = 12.sp, color = MaterialTheme.colors.onSurfaceVariant)
                    Spacer(Modifier.weight(1f))
                    Text(formatTime(durationMs), fontSize = 12.sp, color = MaterialTheme.colors.onSurfaceVariant)
                }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only RepeatMode.ONE uses the RepeatOne icon. OFF is drawn in the muted
                    // colour, and ALL and ONE in the primary colour.
                    IconButton(onClick = { playerManager.cycleRepeat() }) {
                        Icon(
                            if (repeat == RepeatMode.ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                            contentDescription = when (repeat) {
                                // The when has no else, so it must cover every RepeatMode, and a
                                // new mode needs its own label here.
                                RepeatMode.OFF -> "顺序播放"
                                RepeatMode.ALL -> "列表循环"
                                RepeatMode.ONE -> "单曲循环"
                            },
                            tint = if (repeat == RepeatMode.OFF) MaterialTheme.colors.onSurfaceVariant else MaterialTheme.colors.primary,
                        )
                    }
                    IconButton(onClick = { playerManager.previous() }) {
                        Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首", modifier = Modifier.size(36.dp))
                    }
                    // clip comes before background, so the primary fill is drawn as a 64dp circle.
                    IconButton(
                        onClick = { playerManager.togglePlayPause() },
                        modifier = Modifier.size(64.dp).clip(CircleShape).background(MaterialTheme.colors.primary),
                    ) {
                        Icon(
                            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (isPlaying) "暂停" else "播放",
                            modifier = Modifier.size(40.dp),
                            tint = MaterialTheme.colors.onPrimary,
                        )
                    }
                    IconButton(onClick = { playerManager.next() }) {
                        Icon(Icons.Filled.SkipNext, contentDescription = "下一首", modifier = Modifier.size(36.dp))
                    }
                    IconButton(onClick = { playerManager.toggleShuffle() }) {
                        Icon(
                            Icons.Filled.Shuffle,
                            contentDescription = "随机播放",
                            tint = if (shuffle) MaterialTheme.colors.primary else MaterialTheme.colors.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }

    // The Song is built from the current item. Its source is the text before "::" in songId, so
    // "abc::123" gives "abc", while an id without "::", such as "101", gives SongSource.KUWO.
    if (showQuality && item != null) {
        PlayQualityDialog(
            song = Song(
                songId = item.songId,
                name = item.title,
                artist = item.artist,
                source = item.songId.substringBefore("::", SongSource.KUWO),
            ),
            qualities = options.map { it.quality },
            onPlay = { q ->
                showQuality = false
                // A downloaded quality plays its file; any other one its stream URL.
                val localPath = options.firstOrNull { it.quality == q }?.localPath
                // Resumes on Main after the lookup on IO: the player takes calls on the main thread only.
                scope.launch(Dispatchers.Main) {
                    // A downloaded quality skips the lookup. Otherwise the stream URL is resolved
                    // in this coroutine, which runs after the dialog has already closed.
                    val path = localPath ?: vm.resolveStreamUrl(item.songId, q)
                    // A blank path, whether from a stream that could not be resolved or from a
                    // blank local path, shows a toast and plays nothing.
                    if (path.isBlank()) {
                        Toast.makeText(context, "该音质暂不可用", Toast.LENGTH_SHORT).show()
                    } else {
                        playerManager.playFileForCurrent(item.songId, path, q.label)
                    }
                }
            },
            onDismiss = { showQuality = false },
        )
    }
}

/** Milliseconds as mm:ss, e.g. 215000 gives "03:35". */
private fun formatTime(ms: Long): String {
    // Negative values show as 00:00, and minutes are not capped at 59: 3725000 ms gives "62:05".
    // Locale.US keeps the digits ASCII whatever the device locale is.
    val totalSeconds = ms.coerceAtLeast(0) / 1000
    return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60)
}
