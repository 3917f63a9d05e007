/*
 * Shows every downloaded quality of one song and lets the user play it, delete it, or recover a
 * record whose file is gone. DownloadDetailScreen collects the song list and this song's tracks
 * from DownloadsViewModel, plus the download manager's progress map, and hands them to each list
 * item. A shared nullable deleteTargetState links the rows to the confirmation dialog: setting a
 * track opens the dialog, and clearing it closes it. TrackRow draws one track and checks on disk
 * whether its file exists, which decides the badge, whether play works, and which menu actions
 * appear.
 */
package com.torvolin.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvolin.app.data.download.DownloadProgress
import com.torvolin.app.data.download.DownloadStatus
import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.ui.component.LegacyTopBar
import com.torvolin.app.ui.theme.onSurfaceVariant
import com.torvolin.app.ui.viewmodel.DownloadsViewModel
import java.io.File

/**
 * 下载详情页：展示单首歌曲的全部已下载音质，支持播放与删除。
 * 文件不存在时显示「已删除」角标并提供重新下载/移除。
 */
@Composable
fun DownloadDetailScreen(
    vm: DownloadsViewModel,
    songId: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The song is looked up only to get the title; when no entry matches songId, the top bar falls
    // back to the default text.
    val songs by vm.allSongs.collectAsState()
    val tracks by produceTracks(vm, songId)
    val song = songs.firstOrNull { it.songId == songId }
    // Kept as a State object instead of being unwrapped with by, so it is passed down to the item
    // content as is and this composable does not read its value here.
    val progresses = vm.downloadManager.progresses.collectAsState()

    // The holder itself is passed into TrackItemContent so rows can set a track to delete; the
    // delegate below reads and clears it locally.
    val deleteTargetState = remember { mutableStateOf<DownloadTrack?>(null) }
    var deleteTarget by deleteTargetState

    Column(modifier = Modifier.fillMaxSize()) {
        LegacyTopBar(song?.name ?: "下载详情", onBack)

        // This branch also shows before the tracks flow first emits, because produceTracks starts
        // from an empty list.
        if (tracks.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "该歌曲没有下载记录",
                    color = MaterialTheme.colors.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Built once per LazyColumn content pass and shared by every row; ItemKeyAt
                // supplies keys from tracks so rows keep their state when the list changes.
                val itemContent = TrackItemContent(tracks, vm, songId, progresses, context, deleteTargetState)
                items(
                    tracks.size,
                    key = ItemKeyAt(DownloadTrackId, tracks),
                    contentType = ItemContentTypeAt(NullContentType, tracks),
                ) { index -> itemContent(this, index) }
            }
        }
    }

    // The dialog is composed whenever a target is set. Confirming calls deleteTrack and then
    // clears the target; dismissing or cancelling only clears it.
    deleteTarget?.let { track ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("删除下载") },
            text = { Text("确定删除「${track.qualityLabel}」音质吗？") },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteTrack(track)
                    deleteTarget = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text("取消") }
            },
        )
    }
}

/**
 * Starts from an empty list until observeTracks emits, so callers never see a null value.
 */
@Composable
private fun produceTracks(vm: DownloadsViewModel, songId: String): State<List<DownloadTrack>> =
    vm.observeTracks(songId).collectAsState(initial = emptyList())

@Composable
internal fun TrackRow(
    track: DownloadTrack,
    progress: DownloadProgress,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onRedownload: () -> Unit,
    onRemove: () -> Unit,
) {
    // Per-row menu state, so opening one row's menu leaves the others closed.
    var menuOpen by remember { mutableStateOf(false) }
    // Keyed on filePath, so the disk check runs again only when the path changes, not on every
    // recomposition.
    val fileExists = remember(track.filePath) { File(track.filePath).exists() }

    // The whole row plays only when the file exists; tapping a missing-file row does nothing.
    Column(modifier = Modifier
        .fillMaxWidth()
        .clickable { if (fileExists) onClick() }
        .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = track.qualityLabel,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (!fileExists) {
                        Text(
                            text = "  已删除",
                            modifier = Modifier.padding(start = 8.dp),
                            color = MaterialTheme.colors.error,
                            fontSize = 12.sp,
                        )
                    }
                }
                // Blank fields are dropped before joining, e.g. format "FLAC", bitrate "" and size
                // "30MB" give "FLAC · 30MB" with no stray separator.
                val info = listOf(track.format, track.bitrate, track.size)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                Text(
                    text = info,
                    color = MaterialTheme.colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
                Text(
                    text = track.filePath,
                    color = MaterialTheme.colors.onSurfaceVariant,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }

            // Disabled when the file is missing, and the callback also checks fileExists itself;
            // the tint turns muted to match.
            IconButton(onClick = { if (fileExists) onClick() }, enabled = fileExists) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "播放",
                    tint = if (fileExists) MaterialTheme.colors.primary else MaterialTheme.colors.onSurfaceVariant,
                )
            }

            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "更多",
                    )
                }
                // The menu actions depend on the file. A missing file offers re-download or
                // removing the record, and a present file offers only delete.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    if (!fileExists) {
                        DropdownMenuItem(onClick = { menuOpen = false; onRedownload() }) {
                            Text("重新下载")
                        }
                        DropdownMenuItem(onClick = { menuOpen = false; onRemove() }) {
                            Text("移除记录")
                        }
                    } else {
                        DropdownMenuItem(onClick = { menuOpen = false; onDelete() }) {
                            Text("删除")
                        }
                    }
                }
            }
        }

        // 下载中进度条
        if (progress.status == DownloadStatus.DOWNLOADING && progress.total > 0) {
            // Only shown while the status is DOWNLOADING and the total size is known. Percent is
            // divided by 100, so for example 45 becomes 0.45 for the indicator.
            LinearProgressIndicator(
                progress = progress.percent / 100f,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
