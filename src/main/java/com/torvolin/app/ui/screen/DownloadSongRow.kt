package com.torvolin.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvolin.app.data.download.DownloadManager
import com.torvolin.app.data.local.DownloadSong
import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.ui.component.SongCover
import com.torvolin.app.ui.theme.onSurfaceVariant

/**
 * 下载列表的一行：封面、歌名、歌手、已下载音质，下载中时显示进度；⋯ 菜单提供补写、补下载、删除。
 * percent 为 null 表示该歌曲没有进行中的下载。
 */
@Composable
fun DownloadSongRow(
    song: DownloadSong,
    tracks: List<DownloadTrack>,
    percent: Int?,
    downloadManager: DownloadManager,
    ensureCover: () -> Unit,
    openDetail: () -> Unit,
    setDeleteTarget: () -> Unit,
    rewriteTags: () -> Unit,
    openComplete: () -> Unit,
) {
    val menu = remember { mutableStateOf(false) }
    // 本地没有缓存封面时补下载一份
    LaunchedEffect(song.songId) {
        if (downloadManager.coverFile(song.songId) == null) ensureCover()
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = openDetail)
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SongCover(song.songId, song.coverUrl, null, Modifier.size(52.dp).clip(RoundedCornerShape(6.dp)))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(song.name, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Text(
                    song.artist.ifBlank { "未知歌手" },
                    fontSize = 12.sp,
                    color = MaterialTheme.colors.onSurfaceVariant,
                    maxLines = 1,
                )
                if (tracks.isNotEmpty()) {
                    Text(
                        tracks.joinToString(" · ") { it.qualityLabel },
                        fontSize = 12.sp,
                        color = MaterialTheme.colors.primary,
                        maxLines = 1,
                    )
                }
            }
            if (percent != null) {
                Text("$percent%", fontSize = 12.sp, color = MaterialTheme.colors.primary)
            }
            Box {
                IconButton(onClick = { menu.value = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    DropdownMenuItem(onClick = DownloadSongRowMenuCloseOnRewrite(rewriteTags, menu)) {
                        Text("补写歌词/封面")
                    }
                    DropdownMenuItem(onClick = DownloadSongRowMenuCloseOnComplete(openComplete, menu)) {
                        Text("补下载")
                    }
                    DropdownMenuItem(onClick = DownloadSongRowMenuCloseOnDelete(setDeleteTarget, menu)) {
                        Text("删除")
                    }
                }
            }
        }
        if (percent != null) {
            LinearProgressIndicator(
                progress = percent / 100f,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }
    }
}
