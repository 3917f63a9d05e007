/*
 * Lets the user search song metadata by keyword, narrow the results by source, and then pick one
 * entry, edit it or view its lyrics. MetadataDialog keeps all of its dialog state in remembered
 * Compose state. Searches run in a coroutine from the composition's scope through the caller's
 * search function, and results are filtered by source and capped at five rows unless expanded.
 * Choosing edit or lyrics swaps the whole list dialog for EditMetaDialog or LyricsDialog until
 * that child is dismissed, while the remembered results survive. EditMetaDialog copies the chosen
 * entry into editable fields, may fetch its lyric once, and hands back a trimmed copy through the
 * same onPick callback.
 */
package com.torvolin.app.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.ui.theme.onSurfaceVariant
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tapping a row passes the song to onPick unchanged, while saving from the edit dialog passes the
 * edited copy. Nothing here calls onDismiss after a pick, so whether the dialog closes then
 * depends on the caller's own state.
 */
@Composable
fun MetadataDialog(
    defaultKeyword: String,
    search: suspend (String) -> List<MetaSong>,
    fetchLyric: suspend (MetaSong) -> String,
    onPick: (MetaSong) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded from defaultKeyword only on first composition, so a later change to that parameter
    // does not reset the text field.
    val keyword = remember { mutableStateOf(defaultKeyword) }
    val results = remember { mutableStateOf(emptyList<MetaSong>()) }
    // True while a search coroutine is in flight, and the list area then shows a spinner even if
    // earlier results exist.
    val loading = remember { mutableStateOf(false) }
    // Chooses between every filtered result and only the first five. It is not reset when the
    // source filter or the results change.
    val showAll = remember { mutableStateOf(false) }
    // 0=全部 1=网易云 2=QQ
    val sourceFilter = remember { mutableStateOf(0) }
    // 选中查看歌词的歌曲 → 显示 LyricsDialog
    val lyricTarget = remember { mutableStateOf<MetaSong?>(null) }
    // 编辑目标
    val editTarget = remember { mutableStateOf<MetaSong?>(null) }
    // Tied to this composable, so a running search is cancelled when the dialog leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // A new search cancels the one still running, so older results never overwrite newer ones.
    val searchJob = remember { mutableStateOf<Job?>(null) }

    fun doSearch() {
        searchJob.value?.cancel()
        searchJob.value = scope.launch {
            loading.value = true
            // The keyword is trimmed, so "  Song - Artist " is searched as "Song - Artist". The
            // returned list replaces the previous results wholesale rather than merging with them.
            results.value = search(keyword.value.trim())
            loading.value = false
        }
    }

    // Runs the first search with defaultKeyword. It sits above the early returns, so it stays
    // composed while a child dialog is open, and closing that child does not start a fresh search.
    LaunchedEffect(Unit) { doSearch() }

    // 编辑对话框优先
    editTarget.value?.let { meta ->
        EditMetaDialog(
            meta = meta,
            fetchLyric = fetchLyric,
            preloadLyric = true,
            onSave = { edited -> onPick(edited); editTarget.value = null },
            onDismiss = { editTarget.value = null },
        )
        // Returning here means the list dialog is not composed at all while editing. This check
        // comes first, so editing wins if both targets are set.
        return
    }

    // 点击歌词 → 歌词窗口
    lyricTarget.value?.let { song ->
        LyricsDialog(
            meta = song,
            fetchLyric = fetchLyric,
            onDismiss = { lyricTarget.value = null },
        )
        // While lyrics are viewed the list is likewise replaced, and clearing lyricTarget brings
        // it back with the same results and filter.
        return
    }

    // Filter 0 keeps everything. Any other value must equal MetaSong.source exactly; for example,
    // the QQ tab keeps only songs whose source equals MetaSong.SOURCE_QQ.
    val filtered: List<MetaSong> = if (sourceFilter.value == 0) {
        results.value
    } else {
        results.value.filter { it.source == sourceFilter.value }
    }
    // Example: 12 filtered results with showAll off give 5 rows and a toggle button. A filter that
    // leaves 3 results shows all 3 and hides the toggle.
    val shown = if (showAll.value) filtered else filtered.take(5)

    // The confirm slot holds the keyword field and the search button rather than an accept action;
    // picking happens by tapping a result row.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("下载歌曲名称/歌手") },
        confirmButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Typing only updates the keyword state, and a new search starts only when the
                // button is pressed.
                OutlinedTextField(
                    value = keyword.value,
                    onValueChange = { keyword.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("歌名 - 歌手") },
                )
                Spacer(Modifier.width(8.dp))
                Button(onClick = { doSearch() }) { Text("搜索") }
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tabs change only the local filter over results already fetched, and no new
                    // search is made.
                    SourceTab("全部", sourceFilter.value == 0) { sourceFilter.value = 0 }
                    SourceTab("网易云", sourceFilter.value == MetaSong.SOURCE_NETEASE) { sourceFilter.value = MetaSong.SOURCE_NETEASE }
                    SourceTab("QQ音乐", sourceFilter.value == MetaSong.SOURCE_QQ) { sourceFilter.value = MetaSong.SOURCE_QQ }
                }
                Spacer(Modifier.height(8.dp))
                // The fixed height keeps the dialog from resizing as it switches between the
                // spinner, the empty message and the list.
                Box(modifier = Modifier.height(380.dp), contentAlignment = Alignment.TopStart) {
                    when {
                        loading.value -> Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator() }
                        // Also shown when results exist but none of them match the selected
                        // source.
                        filtered.isEmpty() -> Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) { Text("未找到匹配的源信息") }
                        else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                            items(shown) { song ->
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // Only this text column picks the song. The buttons beside
                                        // it set the edit or lyric target instead.
                                        Column(
                                            modifier = Modifier
                                                .weight(1f)
                                                .clickable { onPick(song) },
                                        ) {
                                            Text(song.name, fontWeight = FontWeight.Bold)
                                            Text(
                                                song.artist,
                                                color = MaterialTheme.colors.onSurfaceVariant,
                                            )
                                            // The preview is cut to 80 characters on one line, and
                                            // a blank lyric shows no preview line.
                                            if (song.lyric.isNotBlank()) {
                                                Text(
                                                    song.lyric.take(80),
                                                    color = MaterialTheme.colors.onSurfaceVariant,
                                                    maxLines = 1,
                                                )
                                            }
                                        }
                                        // Opens EditMetaDialog with preloadLyric set, so a song
                                        // without a lyric gets one fetched on open.
                                        TextButton(onClick = { editTarget.value = song }) {
                                            Text("编辑")
                                        }
                                        Spacer(Modifier.width(4.dp))
                                        OutlinedButton(
                                            onClick = { lyricTarget.value = song },
                                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                                            modifier = Modifier.height(32.dp),
                                        ) {
                                            Text("搜索歌词", fontSize = 12.sp)
                                        }
                                    }
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            "---来源：${song.sourceLabel}",
                                            color = MaterialTheme.colors.onSurfaceVariant,
                                            fontSize = 12.sp,
                                            modifier = Modifier.weight(1f),
                                        )
                                    }
                                    Divider()
                                }
                            }
                        }
                    }
                }
                // Counts filtered rather than shown results, so the toggle stays visible after
                // expanding and the list can be collapsed again.
                if (filtered.size > 5) {
                    TextButton(onClick = { showAll.value = !showAll.value }) {
                        Text(if (showAll.value) "收起" else "显示更多…")
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The selected tab is drawn as a filled Button and the others as outlined ones. Both use the same
 * height and padding, so switching tabs does not shift the row.
 */
@Composable
private fun SourceTab(label: String, selected: Boolean, onClick: () -> Unit) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = Modifier.height(32.dp),
            contentPadding = PaddingValues(horizontal = 14.dp),
        ) { Text(label, fontSize = 13.sp) }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.height(32.dp),
            contentPadding = PaddingValues(horizontal = 14.dp),
        ) { Text(label, fontSize = 13.sp) }
    }
}

/**
 * The field states are seeded from meta once. On save, name, artist and album are trimmed, the
 * lyric is kept exactly as typed, and edited = true is set on a copy of meta passed to onSave.
 */
@Composable
private fun EditMetaDialog(
    meta: MetaSong,
    fetchLyric: suspend (MetaSong) -> String,
    preloadLyric: Boolean,
    onSave: (MetaSong) -> Unit,
    onDismiss: () -> Unit,
) {
    val name = remember { mutableStateOf(meta.name) }
    val artist = remember { mutableStateOf(meta.artist) }
    val album = remember { mutableStateOf(meta.album) }
    val lyric = remember { mutableStateOf(meta.lyric) }
    val lyricLoading = remember { mutableStateOf(false) }

    // Keyed on meta.id, so the fetch runs again only for a different song id. It fetches only when
    // preloading was requested and the starting lyric is blank.
    LaunchedEffect(meta.id) {
        if (preloadLyric && lyric.value.isBlank()) {
            lyricLoading.value = true
            // runCatching turns any failure of fetchLyric into null, so a failed fetch ends with
            // an empty lyric instead of an exception leaving the composition.
            val raw: String? = runCatching { fetchLyric(meta) }.getOrNull()
            // Null and blank results both become "", so the lyric state always holds a non-null
            // string.
            lyric.value = if (raw.isNullOrBlank()) "" else raw
            lyricLoading.value = false
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑元数据") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            ) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("歌名") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = artist.value,
                    onValueChange = { artist.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("歌手") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = album.value,
                    onValueChange = { album.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("专辑") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "来源：${meta.sourceLabel}",
                    color = MaterialTheme.colors.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                // While the fetch runs, the lyric field is replaced by a small spinner, so nothing
                // the user types can be overwritten by the fetched text.
                if (lyricLoading.value) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Spacer(Modifier.height(8.dp))
                    // This field is not single-line. Its height is kept between 120 and 220 dp,
                    // while the surrounding column scrolls vertically.
                    OutlinedTextField(
                        value = lyric.value,
                        onValueChange = { lyric.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp, max = 220.dp),
                        label = { Text("歌词") },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    meta.copy(
                        name = name.value.trim(),
                        artist = artist.value.trim(),
                        album = album.value.trim(),
                        lyric = lyric.value,
                        edited = true,
                    ),
                )
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
