/*
 * Shows downloaded songs as a searchable, sortable list with two dialogs on top of it. Songs,
 * tracks, keyword, sort and dialog state come from DownloadsViewModel flows.
 * filterAndSortDownloads turns the songs, keyword and sort into the rows shown, and
 * DownloadItemContent draws each row from the tracks grouped by song id and the download
 * progresses. deleteTarget is handed to the row content, and while it holds a song the delete
 * confirmation shows. The view model's completeUi opens DownloadDialog, whose metadata and lyric
 * lookups go to the Netease and QQ clients held by the App container.
 */
package com.torvolin.app.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.AlertDialog
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.torvolin.app.App
import com.torvolin.app.data.local.DownloadSong
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.ui.component.DownloadDialog
import com.torvolin.app.ui.component.LegacyTopBar
import com.torvolin.app.ui.theme.onSurfaceVariant
import com.torvolin.app.ui.viewmodel.DownloadSort
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

/**
 * 下载页：已下载歌曲列表（进度、关键词过滤、排序），每首歌的删除确认与"补下载"面板。
 */
@Composable
fun DownloadsScreen(
    vm: DownloadsViewModel,
    onOpenDetail: (String) -> Unit,
) {
    val context = LocalContext.current
    // The cast requires the application class to be App. The container supplies the metadata
    // clients used by the completion dialog below.
    val container = (context.applicationContext as App).container
    val songs by vm.allSongs.collectAsState()
    // tracks, sortState and progresses stay as State objects instead of being read with by, so
    // they can be handed on as State to the derived map and to the row and menu helpers.
    val tracks = vm.allTracks.collectAsState()
    val keyword by vm.keyword.collectAsState()
    val sortState = vm.sort.collectAsState()
    val completeUi by vm.completeUi.collectAsState()
    val progresses = vm.downloadManager.progresses.collectAsState()
    // Groups the tracks by songId and recomputes only when the track list changes. For example,
    // two quality tracks of song 101 become one entry, 101 -> [both tracks].
    val trackMap = remember { derivedStateOf { tracks.value.groupBy { it.songId } } }
    val deleteTarget = remember { mutableStateOf<DownloadSong?>(null) }
    val sortMenu = remember { mutableStateOf(false) }
    // Recomputed only when the songs, the keyword or the sort change, not on every recomposition
    // of the screen.
    val shown = remember(songs, keyword, sortState.value) { filterAndSortDownloads(songs, keyword, sortState.value) }

    Column(Modifier.fillMaxSize()) {
        LegacyTopBar(title = "下载管理")
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = keyword,
                onValueChange = vm::setKeyword,
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索歌名或歌手") },
                singleLine = true,
            )
            Box {
                TextButton(onClick = { sortMenu.value = true }) { Text(sortState.value.label) }
                DropdownMenu(expanded = sortMenu.value, onDismissRequest = { sortMenu.value = false }) {
                    // Builds one menu item per DownloadSort entry, so a new entry appears in the
                    // menu without changes here.
                    DownloadSort.entries.forEach { s ->
                        val label = DownloadsSortMenuItemLabel(s, sortState)
                        DropdownMenuItem(onClick = DownloadsSortMenuItemClick(vm, s, sortMenu)) { label(this) }
                    }
                }
            }
        }
        if (shown.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // An empty library and a filter that matched nothing get different hints.
                Text(
                    if (songs.isEmpty()) "还没有下载的歌曲" else "没有匹配的歌曲",
                    color = MaterialTheme.colors.onSurfaceVariant,
                )
            }
        } else {
            val itemContent = DownloadItemContent(shown, trackMap, vm, onOpenDetail, progresses, deleteTarget, context)
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by the selector's value, so a row keeps its state when filtering
                // or re-sorting moves it. LazyColumn requires these keys to be unique within the
                // list.
                items(shown.size, key = { DownloadsSongIdSelector(shown[it]) }) { index -> itemContent(this, index) }
            }
        }
    }

    // Confirming deletes by songId and then clears the target. Dismissing or cancelling only
    // clears it.
    deleteTarget.value?.let { song ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("删除歌曲") },
            text = { Text("确定删除「${song.name}」的全部音质文件与下载记录吗？") },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteSong(song.songId)
                    deleteTarget.value = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget.value = null }) { Text("取消") }
            },
        )
    }

    // 补下载：已下载的音质在对话框里不可选
    if (completeUi.song != null) {
        // metaSearch lists the Netease results before the QQ results. metaLyric asks Netease only
        // for a Netease result and QQ for any other source. downloading checks the download
        // manager per song id and quality label.
        DownloadDialog(
            ui = completeUi,
            metaSearch = { kw -> container.neteaseApi.searchSong(kw) + container.qqApi.searchSong(kw) },
            metaLyric = { m ->
                if (m.source == MetaSong.SOURCE_NETEASE) container.neteaseApi.lyric(m.id) else container.qqApi.lyric(m.id)
            },
            downloading = { s, q -> vm.downloadManager.isDownloading(s.songId, q.label) },
            onClose = vm::closeComplete,
            onToggleQuality = vm::toggleCompleteQuality,
            onToggleShowAll = vm::toggleCompleteShowAll,
            onToggleAddMeta = vm::toggleCompleteAddMeta,
            onSelectMeta = vm::setCompleteSelectedMeta,
            onStart = vm::startCompleteDownload,
        )
    }
}

/**
 * The keyword matches name or artist, ignoring case and surrounding spaces; a blank keyword keeps
 * every song. Name and artist orders ignore case.
 */
internal fun filterAndSortDownloads(songs: List<DownloadSong>, keyword: String, sort: DownloadSort): List<DownloadSong> {
    // Because of the trim, "  rain " filters like "rain" and, ignoring case, matches an artist
    // "Rainy".
    val kw = keyword.trim()
    val filtered = if (kw.isEmpty()) songs else songs.filter {
        it.name.contains(kw, ignoreCase = true) || it.artist.contains(kw, ignoreCase = true)
    }
    // The when has no else and names every DownloadSort entry, so a new entry will not compile
    // until it gets a branch here.
    return when (sort) {
        // The sort is stable, so songs with the same addedTime keep their input order.
        DownloadSort.TIME_DESC -> filtered.sortedByDescending { it.addedTime }
        DownloadSort.NAME_ASC -> filtered.sortedWith(compareBy<DownloadSong, String>(String.CASE_INSENSITIVE_ORDER) { it.name })
        DownloadSort.NAME_DESC -> filtered.sortedWith(compareByDescending<DownloadSong, String>(String.CASE_INSENSITIVE_ORDER) { it.name })
        // Songs by one artist are then ordered by name, ignoring case. For example, names "Y" and
        // "x" by the same artist come out as "x", then "Y".
        DownloadSort.ARTIST_ASC -> filtered.sortedWith(
            compareBy<DownloadSong, String>(String.CASE_INSENSITIVE_ORDER) { it.artist }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
        )
    }
}
