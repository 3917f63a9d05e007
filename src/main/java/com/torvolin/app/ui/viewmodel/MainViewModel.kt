/*
 * Holds the state for search, suggestions, preview playback and the download dialog, and exposes
 * each piece as a read-only StateFlow backed by a private MutableStateFlow. Typing goes to
 * onQueryChange, which debounces suggestion requests. doSearch sends the trimmed keyword to every
 * SongSource in parallel and caches each list under its source key, and results shows the list for
 * the selected source. Settings such as path, naming, history, auto-fill and default source are
 * mirrored from settingsRepo flows collected in init. The download dialog runs openDownload, then
 * the toggles, then startDownload, which may raise replaceConfirm before doStartDownload issues
 * one ticket per chosen quality.
 */
package com.torvolin.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvolin.app.AppContainer
import com.torvolin.app.data.download.DownloadProgress
import com.torvolin.app.data.download.DownloadTicket
import com.torvolin.app.data.local.NamingRule
import com.torvolin.app.data.local.SettingsRepo
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.QualityDefaults
import com.torvolin.app.data.model.Song
import com.torvolin.app.data.model.SongSource
import com.torvolin.app.data.model.SuggestItem
import com.torvolin.app.data.player.PlayQueueItem
import com.torvolin.app.util.LogStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Every collaborator is read once from the container when the view model is constructed, and these
 * fields are used for its whole lifetime.
 */
class MainViewModel(container: AppContainer) : ViewModel() {

    private val kuwoApi = container.kuwoApi
    private val neteaseApi = container.neteaseApi
    private val qqApi = container.qqApi
    private val portal = container.portal
    private val downloadManager = container.downloadManager
    private val settingsRepo = container.settingsRepo
    private val playerManager = container.playerManager

    // 可选音源列表。
    val searchSources: List<SongSource.Info> = SongSource.all

    // 记住默认音源，刚进 App 默认酷我。
    private val _selectedSource = MutableStateFlow("kuwo")
    /**
     * The initial "kuwo" is replaced as soon as defaultSourceFlow emits in init, so it only shows
     * until the saved default has loaded.
     */
    val selectedSource: StateFlow<String> = _selectedSource.asStateFlow()

    // 搜索框文本（唯一真相来源）
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    // 候选词列表
    private val _suggestions = MutableStateFlow<List<SuggestItem>>(emptyList())
    val suggestions: StateFlow<List<SuggestItem>> = _suggestions.asStateFlow()

    // 是否正在搜索
    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching.asStateFlow()

    // 各源缓存：source -> List<Song>
    private val _resultsBySource = MutableStateFlow<Map<String, List<Song>>>(emptyMap())

    // 当前源的结果（依据 selectedSource）
    val results: StateFlow<List<Song>> =
        combine(_resultsBySource, _selectedSource) { map, src ->
            map[src] ?: emptyList()
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 防抖候选词用的 Job */
    private var suggestJob: Job? = null
    /** 上次搜索提交的关键词，refreshSuggestions 用它避免重复候选 */
    private var lastSubmittedQuery: String? = null

    // 搜索历史：列表（从设置读）。
    private val _searchHistory = MutableStateFlow<List<String>>(emptyList())
    val searchHistory: StateFlow<List<String>> = _searchHistory.asStateFlow()

    // 输入框变化：存 StateFlow + 打候选词（不搜）。
    fun onQueryChange(value: String) {
        // The query is stored before the old job is cancelled, so a debounced job that wakes up
        // later reads this newest value.
        _query.value = value
        // Cancelling on every keystroke means only the last edit within 350 ms reaches suggest.
        // Typing "a" then "ab" quickly sends a single request, for "ab".
        suggestJob?.cancel()
        if (value.isBlank()) {
            _suggestions.value = emptyList()
            return
        }
        suggestJob = viewModelScope.launch {
            delay(350)
            val keyword = _query.value.trim()
            // The query is re-read after the delay rather than taken from value. A keyword equal
            // to the last submitted search is skipped, so suggestions do not reappear under
            // results already shown.
            if (keyword.isBlank() || keyword == lastSubmittedQuery) return@launch
            _suggestions.value = kuwoApi.suggest(keyword)
        }
    }

    /** 重新拉取候选词：取消防抖任务，关键词为空则清空候选，
     *  否则稍后按当前关键词重新请求。
     */
    fun refreshSuggestions() {
        val kw = _query.value.trim()
        suggestJob?.cancel()
        if (kw.isBlank()) {
            _suggestions.value = emptyList()
            return
        }
        // 已搜过（已有结果）的词不再出候选
        if (kw == lastSubmittedQuery) return
        suggestJob = viewModelScope.launch {
            // This wait is shorter than the 350 ms typing debounce. The blank and already-searched
            // checks are repeated after it because the query may have changed during the delay.
            delay(150)
            val current = _query.value.trim()
            if (current.isBlank() || current == lastSubmittedQuery) return@launch
            _suggestions.value = kuwoApi.suggest(current)
        }
    }

    // 触发搜索：所有已登记的音源同时请求，结果缓存到各自 source key。
    // 这样切默认源时秒出对应结果。
    fun doSearch() {
        val kw = _query.value.trim()
        if (kw.isBlank()) return
        // This is recorded before the search starts, so any suggestion job that is still pending
        // sees it and drops its request.
        lastSubmittedQuery = kw
        suggestJob?.cancel()
        _suggestions.value = emptyList()
        _searching.value = true
        viewModelScope.launch {
            // 先更新历史
            settingsRepo.addSearchHistory(kw)
            // 清空旧结果
            _resultsBySource.value = emptyMap()
            // 并行：所有 source 同时搜。单源报错不影响其他源。
            SongSource.all.map { info ->
                launch {
                    // runSearch catches its own failures, so one failing source does not cancel
                    // its sibling coroutines or the parent.
                    runSearch(info.key, kw)
                }
            }.joinAll()
            // This runs only after every source's coroutine has joined, so the flag covers the
            // whole parallel search.
            _searching.value = false
        }
    }

    // 切换默认音源：本地缓存里有就直出，没有再触发 API。
    fun selectSearchSource(source: String) {
        // Changing the source immediately recomputes results from the cache, which shows either
        // the stored list or an empty one.
        _selectedSource.value = source
        // 切完当默认源，落盘（下次进 App 默认这个源）
        viewModelScope.launch { settingsRepo.setDefaultSource(source) }
        val kw = _query.value.trim()
        if (kw.isBlank()) return
        // Any cached entry counts as present, including the empty list written after a failed
        // search, so switching back to that source does not retry it.
        if (_resultsBySource.value[source] != null) return
        viewModelScope.launch {
            // This flag is shared with doSearch, so a single-source search also shows the
            // searching state.
            _searching.value = true
            runSearch(source, kw)
            _searching.value = false
        }
    }

    // 跑真实的 portal.search，结果写入该源的缓存。
    private suspend fun runSearch(source: String, kw: String) {
        // On failure, getOrNull yields null and the source is cached as an empty list. A failing
        // source therefore shows no songs rather than an older result.
        runCatching { portal.search(source, kw, 0) }
            .onFailure { LogStore.log("Search", "$source 搜索失败 ${it.message}") }
            .getOrNull()
            .let { songs ->
                val current = _resultsBySource.value
                // Adding to the map produces a new map, so the StateFlow emits and results
                // recomputes. Any entry for the same source is replaced.
                _resultsBySource.value = current + (source to (songs ?: emptyList()))
            }
    }

    // 清空搜索历史。
    fun clearSearchHistory() {
        viewModelScope.launch { settingsRepo.clearSearchHistory() }
    }

    // 试听某首：直接拼一个 PlayQueueItem 塞进队列开播。
    // 品质默认 48k AAC；指定品质拿不到地址时退回默认品质。试听失败只记日志。
    fun playSearchResult(song: Song, quality: Quality? = null) {
        // Without a requested quality, the 48kbps AAC default is used for the first attempt.
        val q = quality ?: Quality("流畅", QualityDefaults.FLOW_AAC, "aac", "m4a", "", "48kbps")
        viewModelScope.launch {
            var url = portal.downloadUrl(song, q)
            // The default quality is retried only when the caller asked for a specific one. When
            // the default itself was used, one blank URL ends the preview.
            if (url.isBlank() && quality != null) {
                url = portal.downloadUrl(song, Quality("流畅", QualityDefaults.FLOW_AAC, "aac", "m4a", "", "48kbps"))
            }
            if (url.isBlank()) {
                LogStore.log("Dl", "试听失败：拿不到播放地址 ${song.name}")
                return@launch
            }
            // 封面：搜索结果已带 picUrl 就直接用；酷我结果没带时向 kuwoApi 取。
            var cover = song.picUrl
            // A cover is fetched separately only for "kuwo" songs that have an id and no picUrl.
            // Other sources keep a blank cover.
            if (cover.isBlank() && song.source == "kuwo" && song.songId.isNotBlank()) {
                cover = kuwoApi.coverUrl(song.songId)
            }
            LogStore.log("Dl", "试听[${song.source}] song=${song.songId} 封面=${cover.take(120)}")

            // 一首歌塞进队列立刻播。
            val item = PlayQueueItem(
                songId = "${song.source}::${song.songId}",
                title = song.name,
                artist = song.artist,
                coverUrl = cover,
                filePath = url,
            )
            // The queue holds exactly this one item, starting at index 0. The label of the quality
            // that was requested is passed, even if the fallback URL was used.
            playerManager.playQueue(listOf(item), 0, q.label)
            LogStore.log("Dl", "试听 ${song.name} [${q.label}] url=${url.take(80)}")
        }
    }

    // ============================================================
    // 品质选择 + 标签对话框
    // ============================================================
    private val _basePath = MutableStateFlow(SettingsRepo.DEFAULT_BASE_PATH)
    /**
     * These defaults apply only until the settings collectors in init deliver their stored values.
     */
    private val _naming = MutableStateFlow(NamingRule.NAME_ARTIST)
    private val _autoFillMeta = MutableStateFlow(false)  // 默认不自动填充

    val _downloadUi = MutableStateFlow(DownloadUiState())
    val downloadUi: StateFlow<DownloadUiState> = _downloadUi.asStateFlow()

    /** 全部下载进度。 */
    val progressMap: StateFlow<Map<String, DownloadProgress>> = downloadManager.progresses

    /**
     * Each collector runs for the lifetime of viewModelScope and keeps its local copy in sync with
     * settingsRepo.
     */
    init {
        viewModelScope.launch { settingsRepo.downloadPathFlow.collect { _basePath.value = it } }
        viewModelScope.launch { settingsRepo.namingFlow.collect { _naming.value = it } }
        viewModelScope.launch { settingsRepo.searchHistoryFlow.collect { _searchHistory.value = it } }
        viewModelScope.launch { settingsRepo.autoFillMetaFlow.collect { _autoFillMeta.value = it } }
        // The source saved by selectSearchSource comes back through this flow and sets the same
        // value again.
        viewModelScope.launch { settingsRepo.defaultSourceFlow.collect { _selectedSource.value = it } }
    }

    /** 打开下载对话框：拉全量品质。 */
    fun openDownload(song: Song) {
        // This call is made synchronously, so the dialog state already holds the full quality list
        // when it is published.
        val qs = portal.allQualities(song.source, song)
        // The whole dialog state is replaced. Selections from any earlier dialog are cleared, and
        // addMeta starts from the auto-fill setting.
        _downloadUi.value = DownloadUiState(song = song, qualities = qs, selected = emptySet(), addMeta = _autoFillMeta.value)
        // 如果开启了自动填充，后台拉取元信息
        if (_autoFillMeta.value) {
            autoFillMeta(song)
        }
    }

    /** 自动填充标签：用歌曲名+歌手名+专辑名搜索候选标签。 */
    private fun autoFillMeta(song: Song) {
        // Blank parts are dropped, so a name "A", artist "B" and blank album give the keyword "A
        // B".
        val keyword = listOf(song.name, song.artist, song.album)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        viewModelScope.launch {
            _downloadUi.value = _downloadUi.value.copy(metaLoading = true)
            val results = runCatching {
                // Both searches run one after the other inside a single runCatching. If either one
                // throws, the combined result is an empty list.
                neteaseApi.searchSong(keyword) + qqApi.searchSong(keyword)
            }.getOrElse { emptyList() }
            // A dialog since closed or opened for another song drops these results.
            if (_downloadUi.value.song != song) return@launch
            _downloadUi.value = _downloadUi.value.copy(
                metaLoading = false,
                metaResults = results,
                selectedMeta = results.firstOrNull(),
            )
            LogStore.log("Tag", "自动填充元信息: kw=$keyword, results=${results.size}, picked=${results.firstOrNull()?.name ?: "无"}")
        }
    }

    /** 关对话框并重置状态。 */
    fun closeDownload() { _downloadUi.value = DownloadUiState() }

    /** 切换“查看全部”。 */
    fun toggleShowAll() {
        val s = _downloadUi.value; _downloadUi.value = s.copy(showAll = !s.showAll)
    }

    /** 切换“是否写入标签”开关。 */
    fun toggleAddMeta() {
        // Turning the switch either way also clears metaFailed.
        val s = _downloadUi.value; _downloadUi.value = s.copy(addMeta = !s.addMeta, metaFailed = false)
    }

    /** 切换某个品质的已选状态。 */
    fun toggleQuality(q: Quality) {
        val s = _downloadUi.value
        val next = s.selected.toMutableSet()
        // add returns false when the label is already present, in which case it is removed.
        // Selection is kept by label, so qualities that share a label are toggled together.
        if (!next.add(q.label)) next.remove(q.label)
        _downloadUi.value = s.copy(selected = next)
    }

    /** 设置标签候选结果。 */
    fun setAddMetaResult(result: List<MetaSong>) {
        _downloadUi.value = _downloadUi.value.copy(metaResults = result)
    }

    /** 设置标签加载状态。 */
    fun setMetaLoading(loading: Boolean) {
        _downloadUi.value = _downloadUi.value.copy(metaLoading = loading)
    }

    /** 选标签候选。 */
    fun setSelectedMeta(meta: MetaSong?) {
        _downloadUi.value = _downloadUi.value.copy(selectedMeta = meta)
    }

    private val _replaceConfirm = MutableStateFlow(false)
    val replaceConfirm: StateFlow<Boolean> = _replaceConfirm.asStateFlow()

    /** 某个 (songId, quality) 是否正在下载。 */
    fun isDownloading(songId: String, label: String): Boolean = downloadManager.isDownloading(songId, label)

    /** 点击“主要按钮”：有重复文件则弹确认，没有就直接开始。 */
    fun startDownload() {
        val s = _downloadUi.value
        val song = s.song ?: return
        // Only the qualities whose labels are selected count. With none selected, nothing happens.
        val chosenQ = s.qualities.filter { it.label in s.selected }
        if (chosenQ.isEmpty()) return
        // 检查目标文件是否已存在
        val dup = chosenQ.filter {
            // Existence is checked with the current base path and naming rule, the same values
            // that doStartDownload later puts into the tickets.
            val f = downloadManager.targetFile(song, it, _basePath.value, _naming.value)
            f.exists()
        }
        if (dup.isNotEmpty()) {
            // Nothing is started here. The dialog state stays as it is until
            // confirmReplaceAndDownload or cancelReplace is called.
            _replaceConfirm.value = true  // 弹确认框
            return
        }
        doStartDownload(overwrite = false)
    }

    fun confirmReplaceAndDownload() {
        _replaceConfirm.value = false
        // Overwrite applies to every chosen quality, not only to those whose files already
        // existed.
        doStartDownload(overwrite = true)
    }

    fun cancelReplace() {
        _replaceConfirm.value = false
    }

    private fun doStartDownload(overwrite: Boolean) {
        // The dialog state is read again at this point, so any changes made while the confirmation
        // was showing are used.
        val s = _downloadUi.value
        val song = s.song ?: return
        val chosenQualities = s.qualities.filter { it.label in s.selected }
        // The selected tag is attached only when addMeta is on. Otherwise each ticket carries
        // null.
        val chosenMeta = if (s.addMeta) s.selectedMeta else null
        // 记录下载参数
        LogStore.log("Dl", "start download: song=${song.name}, addMeta=${s.addMeta}, meta=${chosenMeta?.name ?: "null"} (${chosenMeta?.source ?: "-"}:${chosenMeta?.id ?: "-"})")
        viewModelScope.launch {
            // 每个品质单独一个 ticket
            for (q in chosenQualities) {
                // Each ticket copies the current base path and naming rule when it is built.
                val ticket = DownloadTicket(
                    song = song,
                    quality = q,
                    meta = chosenMeta,
                    basePath = _basePath.value,
                    naming = _naming.value,
                    overwrite = overwrite,
                )
                // Tickets are started one at a time, in the order of the quality list.
                downloadManager.start(ticket)
            }
        }
    }
}
