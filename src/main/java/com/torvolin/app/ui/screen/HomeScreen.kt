/*
 * Builds the app's main screen: a tab container that fades between a search page, a filterable
 * play list of downloaded songs, the downloads screen and settings, with a download dialog layered
 * above every tab. Search state comes from MainViewModel flows collected as Compose state, and
 * user input goes back through view-model calls such as onQueryChange, doSearch and
 * selectSearchSource. The play list tab builds its queue from DownloadsViewModel flows and hands
 * taps to PlayerManager together with the whole queue and an index. Focus and the soft keyboard
 * are cleared whenever the tab changes or a search starts.
 */
package com.torvolin.app.ui.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvolin.app.App
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.player.PlayQueueItem
import com.torvolin.app.data.player.PlayerManager
import com.torvolin.app.ui.component.DownloadDialog
import com.torvolin.app.ui.component.LegacyTopBar
import com.torvolin.app.ui.component.MainTab
import com.torvolin.app.ui.component.PlayerCover
import com.torvolin.app.ui.component.SearchSourceBar
import com.torvolin.app.ui.component.SearchTopBar
import com.torvolin.app.ui.theme.onSurfaceVariant
import com.torvolin.app.ui.viewmodel.DownloadsViewModel
import com.torvolin.app.ui.viewmodel.MainViewModel
import com.torvolin.app.util.rememberImeVisible

/**
 * The caller owns the active tab; this composable only renders the tab it is given and forwards
 * navigation through the callbacks.
 */
@Composable
fun HomeScreen(
    vm: MainViewModel,
    dlVm: DownloadsViewModel,
    player: PlayerManager,
    tab: MainTab,
    onTabChange: (MainTab) -> Unit,
    onOpenDetail: (String) -> Unit,
    onOpenLog: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenPlayer: () -> Unit,
) {
    val query by vm.query.collectAsState()
    val suggestions by vm.suggestions.collectAsState()
    val history by vm.searchHistory.collectAsState()
    val results by vm.results.collectAsState()
    val searching by vm.searching.collectAsState()
    val downloadUi by vm.downloadUi.collectAsState()
    val selectedSource by vm.selectedSource.collectAsState()
    val searchSources = vm.searchSources
    val songs by dlVm.allSongs.collectAsState()
    val tracks by dlVm.allTracks.collectAsState()
    // The queue is rebuilt only when songs or tracks change, because they are the remember keys;
    // buildPlayQueue itself takes no arguments.
    val playQueue = remember(songs, tracks) { dlVm.buildPlayQueue() }
    // Held in local remember state, so the play list filter survives recomposition but resets when
    // HomeScreen leaves composition.
    var playlistQuery by remember { mutableStateOf("") }
    val playerCurrent by player.current.collectAsState()
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application object is an App; its container
    // supplies the APIs and download manager used by the dialog below.
    val app = context.applicationContext as App
    val container = app.container

    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // 切页/点底部导航 → 强制收起键盘
    LaunchedEffect(tab) { focus.clearFocus() }

    // hasFocus and fieldWidth are written only by the SearchTopBar callbacks; fieldWidth stays 0
    // until the field reports its width.
    var hasFocus by remember { mutableStateOf(false) }
    var fieldWidth by remember { mutableStateOf(0) }
    val imeVisible = rememberImeVisible()
    // Depends only on the query, so a blank query shows history even while a search is still
    // running or old results exist.
    val showHistory = query.isBlank()
    // All four conditions must hold; once goResultWith hides the keyboard, imeVisible turns false
    // and the dropdown closes even though suggestions remain.
    val showSuggestDrop = hasFocus && imeVisible && suggestions.isNotEmpty() && query.isNotBlank()

    // onQueryChange runs before doSearch, so the view model already holds kw when the search is
    // started.
    fun goResultWith(kw: String) {
        vm.onQueryChange(kw)
        vm.doSearch()
        // 立即收键盘
        keyboard?.hide()
        focus.clearFocus()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // 页面内容：随底部标签切换
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The content lambda branches on t, not tab, because during the fade the outgoing tab
            // is still composed with its own state value.
            AnimatedContent(
                targetState = tab,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "tabContent",
            ) { t ->
                when (t) {
                    MainTab.SEARCH -> {
                        Column(modifier = Modifier.fillMaxSize()) {
                            LegacyTopBar(title = "TorvoLin")
                            SearchTopBar(
                                query = query,
                                onQueryChange = vm::onQueryChange,
                                onSearch = {
                                    vm.doSearch()
                                    keyboard?.hide()
                                    focus.clearFocus()
                                },
                                onFocusChange = { hasFocus = it },
                                fieldWidth = { fieldWidth = it },
                            )
                            Box(modifier = Modifier.fillMaxSize()) {
                                // The first matching branch wins: empty-history hint, history
                                // list, spinner, results, then the no-results state.
                                when {
                                    showHistory && history.isEmpty() ->
                                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                            Text("输入歌名，边打边联想", color = MaterialTheme.colors.onSurfaceVariant)
                                        }
                                    showHistory ->
                                        Column(Modifier.fillMaxSize()) {
                                            Row(
                                                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                                                horizontalArrangement = Arrangement.SpaceBetween,
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                Text("历史搜索", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                                // Clearing empties the history flow, which sends the
                                                // screen to the first branch on the next
                                                // recomposition.
                                                TextButton(onClick = { vm.clearSearchHistory() }) {
                                                    Text("清空")
                                                }
                                            }
                                            LazyColumn(Modifier.fillMaxSize()) {
                                                items(history) { kw ->
                                                    HistoryRow(keyword = kw, onClick = { goResultWith(kw) })
                                                }
                                            }
                                        }
                                    searching ->
                                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                                CircularProgressIndicator()
                                                Spacer(Modifier.height(12.dp))
                                                Text("搜索中…", color = MaterialTheme.colors.onSurfaceVariant)
                                            }
                                        }
                                    results.isNotEmpty() ->
                                        Column(Modifier.fillMaxSize()) {
                                            SearchSourceBar(
                                                sources = searchSources,
                                                selected = selectedSource,
                                                onSelect = { vm.selectSearchSource(it) },
                                            )
                                            // songListContent gets a State from a new
                                            // collectAsState call on vm.results rather than the
                                            // results value already read above.
                                            LazyColumn(Modifier.fillMaxSize(), content = songListContent(vm.results.collectAsState(), vm, onOpenPlayer))
                                        }
                                    else ->
                                        Column(Modifier.fillMaxSize()) {
                                            // A source without results keeps the chips, so another source can be picked.
                                            SearchSourceBar(sources = searchSources, selected = selectedSource, onSelect = { vm.selectSearchSource(it) })
                                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                                Text("点击搜索框开始搜索", color = MaterialTheme.colors.onSurfaceVariant)
                                            }
                                        }
                                }

                                // Requiring a measured width keeps a zero-width surface from being
                                // composed before SearchTopBar reports its size.
                                if (showSuggestDrop && fieldWidth > 0) {
                                    // Aligned to the top-start of the content box, so the dropdown
                                    // overlays whichever branch is showing; the pixel width
                                    // becomes dp through density, for example 900 px at density 3
                                    // gives 300.dp.
                                    Surface(
                                        modifier = Modifier.align(Alignment.TopStart).width(with(LocalDensity.current) { fieldWidth.toDp() }),
                                        color = MaterialTheme.colors.surface,
                                        elevation = 8.dp,
                                    ) {
                                        // SuggestionsColumn returns a composable lambda that is
                                        // invoked at once; choosing a suggestion runs
                                        // goResultWith, which searches and closes the keyboard.
                                        SuggestionsColumn(vm.suggestions.collectAsState(), ::goResultWith)()
                                    }
                                }
                            }
                        }
                    }
                    MainTab.LIST -> {
                        // The filter is trimmed and case-sensitive, matching title or artist; a
                        // blank filter keeps the whole queue.
                        val kw = playlistQuery.trim()
                        val filteredPlayQueue = if (kw.isEmpty()) playQueue else {
                            playQueue.filter {
                                it.title.contains(kw) || it.artist.contains(kw)
                            }
                        }
                        Column(modifier = Modifier.fillMaxSize()) {
                            LegacyTopBar(title = "播放列表")
                            OutlinedTextField(
                                value = playlistQuery,
                                onValueChange = { playlistQuery = it },
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                                placeholder = { Text("搜索歌名或歌手") },
                                singleLine = true,
                            )
                            if (filteredPlayQueue.isEmpty()) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    // Separates having no downloads at all from a filter that
                                    // matches nothing.
                                    Text(if (playQueue.isEmpty()) "下载歌曲后即可在这里播放" else "没有匹配的歌曲", color = MaterialTheme.colors.onSurfaceVariant)
                                }
                            } else {
                                LazyColumn(Modifier.fillMaxSize()) {
                                    // Taps pass the full playQueue and the item's index in it, not
                                    // the filtered list, so playback covers the whole queue;
                                    // indexOf returns the first equal entry.
                                    items(filteredPlayQueue) { item ->
                                        PlaylistRow(
                                            item = item,
                                            active = item.songId == playerCurrent?.songId,
                                            onClick = { player.playOrPauseFromList(playQueue, playQueue.indexOf(item)) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Downloads and settings render their own screens; only the search and list
                    // tabs use this composable's local state.
                    MainTab.DOWNLOADS -> { DownloadsScreen(vm = dlVm, onOpenDetail = onOpenDetail) }
                    // Settings is a tab here, so its back action is a no-op.
                    MainTab.SETTINGS   -> { SettingsScreen(onBack = {}, onOpenLog = onOpenLog, onOpenAbout = onOpenAbout) }
                }
            }
        }

        // Drawn outside AnimatedContent, so the dialog stays above whichever tab is active while
        // downloadUi.song is non-null.
        if (downloadUi.song != null) {
            // metaSearch lists NetEase results before QQ results; metaLyric sends every source
            // other than NetEase to the QQ API. onStart reads replaceConfirm right after
            // startDownload and closes the dialog only when no replacement confirmation is
            // pending; the confirm path downloads and then closes.
            DownloadDialog(
                ui = downloadUi,
                metaSearch = { kw ->
                    container.neteaseApi.searchSong(kw) + container.qqApi.searchSong(kw)
                },
                metaLyric = { m ->
                    if (m.source == MetaSong.SOURCE_NETEASE) container.neteaseApi.lyric(m.id) else container.qqApi.lyric(m.id)
                },
                downloading = { song, q ->
                    container.downloadManager.isDownloading(song.songId, q.label)
                },
                onClose = { vm.closeDownload() },
                onToggleQuality = vm::toggleQuality,
                onToggleShowAll = vm::toggleShowAll,
                onToggleAddMeta = vm::toggleAddMeta,
                onSelectMeta = vm::setSelectedMeta,
                onStart = {
                    vm.startDownload()
                    val needConfirm = vm.replaceConfirm.value
                    if (!needConfirm) vm.closeDownload()
                },
                replaceConfirm = vm.replaceConfirm.collectAsState().value,
                onConfirmReplace = { vm.confirmReplaceAndDownload(); vm.closeDownload() },
                onCancelReplace = vm::cancelReplace,
            )
        }
    }
}

/**
 * Shows one play list entry with its cover, title and artist, and a play icon when it is the
 * current song.
 */
@Composable
internal fun PlaylistRow(
    item: PlayQueueItem,
    active: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area also accepts taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlayerCover(
            songId = item.songId,
            coverUrl = item.coverUrl,
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(6.dp)),
        )
        Spacer(Modifier.width(12.dp))
        // The weighted column takes the width left after the cover, keeping the play icon pinned
        // to the row's end.
        Column(Modifier.weight(1f)) {
            Text(item.title, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // A blank artist is replaced by fallback text, so the second line never renders empty.
            Text(
                item.artist.ifBlank { "未知歌手" },
                fontSize = 12.sp,
                color = MaterialTheme.colors.onSurfaceVariant,
                maxLines = 1,
            )
        }
        if (active) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "播放中",
                tint = MaterialTheme.colors.primary,
            )
        }
    }
}

/**
 * Shows one history keyword as a full-width tappable row; HomeScreen's callback runs the search
 * for that keyword.
 */
@Composable
internal fun HistoryRow(keyword: String, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, so it carries no content description.
        Icon(Icons.Filled.History, contentDescription = null, modifier = Modifier.padding(end = 10.dp), tint = MaterialTheme.colors.onSurfaceVariant)
        Text(keyword, fontSize = 16.sp, modifier = Modifier.weight(1f), maxLines = 1)
    }
}
