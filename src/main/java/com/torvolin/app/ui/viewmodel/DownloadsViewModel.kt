/*
 * Backs the downloaded-library screen. Two collectors started in init copy the DAO's song and
 * track lists into state flows, and buildPlayQueue reads these synchronously. The delete methods
 * remove files and records. The redownload and complete-panel methods search the remote API again
 * to get a Song, then pass DownloadTicket objects to downloadManager along with the download path
 * and naming read once from settings. The complete panel is a single DownloadUiState: openComplete
 * fills it, the toggles replace it with copies, startCompleteDownload consumes it and
 * closeComplete resets it.
 */
package com.torvolin.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvolin.app.AppContainer
import com.torvolin.app.data.download.DownloadTicket
import com.torvolin.app.data.local.DownloadSong
import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.Song
import com.torvolin.app.data.player.PlayQueueItem
import com.torvolin.app.util.LogStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "已下载"视图 ViewModel：观察本地下载库，删除/重下，构造 Play Queue。 */
class DownloadsViewModel(private val container: AppContainer) : ViewModel() {
    private val dao = container.downloadDao
    private val kuwoApi = container.kuwoApi
    /**
     * Public, so callers can reach the same manager that this class enqueues tickets on.
     */
    val downloadManager = container.downloadManager

    private val _allSongs = MutableStateFlow<List<DownloadSong>>(emptyList())
    val allSongs: StateFlow<List<DownloadSong>> = _allSongs.asStateFlow()

    private val _allTracks = MutableStateFlow<List<DownloadTrack>>(emptyList())
    val allTracks: StateFlow<List<DownloadTrack>> = _allTracks.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _sort = MutableStateFlow(DownloadSort.TIME_DESC)
    val sort: StateFlow<DownloadSort> = _sort.asStateFlow()

    private val _detailSongId = MutableStateFlow<String?>(null)
    val detailSongId: StateFlow<String?> = _detailSongId.asStateFlow()

    private val _completeUi = MutableStateFlow(DownloadUiState())
    val completeUi: StateFlow<DownloadUiState> = _completeUi.asStateFlow()

    init {
        viewModelScope.launch {
            // If the DAO flow throws, the empty catch ends collection silently and allSongs keeps
            // the last list it received; the tracks collector below behaves the same way.
            dao.observeAllSongs().catch { }.collect { _allSongs.value = it }
        }
        viewModelScope.launch {
            dao.observeAllTracks().catch { }.collect { _allTracks.value = it }
        }
    }

    fun setKeyword(value: String) { _keyword.value = value }
    fun setSort(s: DownloadSort) { _sort.value = s }

    /** 从库里彻底删除（含文件 + LRC + DB 记录 + 封面）。 */
    fun deleteSong(songId: String) {
        viewModelScope.launch {
            // Tracks are read before their records are deleted, because the file paths exist only
            // in those records.
            val tracks = dao.getTracks(songId)
            tracks.forEach { deleteFile(it.filePath) }
            dao.deleteTracksOfSong(songId)
            dao.deleteSong(songId)
            downloadManager.deleteCover(songId)
        }
    }

    /** 删除某条 track 记录（含文件）。 */
    fun deleteTrack(track: DownloadTrack) {
        viewModelScope.launch {
            deleteFile(track.filePath)
            dao.deleteTrack(track.id)
        }
    }

    /** 仅删除 DB 记录，保留磁盘上的文件。 */
    fun removeTrackRecord(track: DownloadTrack) {
        viewModelScope.launch {
            dao.deleteTrack(track.id)
        }
    }

    /** 重下某条质量：用同一歌曲+品质构造票据入队。 */
    fun redownloadTrack(track: DownloadTrack) {
        viewModelScope.launch {
            // If the song record is already gone, nothing is enqueued.
            val song = dao.getSong(track.songId) ?: return@launch
            val path = container.settingsRepo.downloadPathFlow.first()
            val naming = container.settingsRepo.namingFlow.first()
            val results = kuwoApi.search("${song.name} ${song.artist}", 0)
            // The match is chosen in order: same songId, then a name that contains or is contained
            // in the stored name, then a Song built from the local record.
            val match = results.firstOrNull { it.songId == track.songId }
                ?: results.firstOrNull { it.name.contains(song.name) || song.name.contains(it.name) }
                ?: Song(song.songId, song.name, song.artist, song.album, picUrl = song.coverUrl)
            // The numeric bitrate comes from the label, so "320kbps" gives 320; a label with no
            // number, such as "lossless", falls back to 128.
            val q = Quality(
                track.qualityLabel, track.bitrate.replace("kbps", "").trim().toIntOrNull() ?: 128,
                track.format, track.ext, track.size, track.bitrate,
            )
            // The meta argument is null, so a redownload carries no selected metadata.
            downloadManager.start(DownloadTicket(match, q, null, path, naming))
        }
    }

    /** 把所有有效 track 构造成 Play Queue（按 allSongs 顺序，每首取体积最大的本地文件）。 */
    fun buildPlayQueue(): List<PlayQueueItem> {
        // Tracks whose path is blank or whose file is missing from disk are dropped before
        // grouping.
        val tracks = _allTracks.value.filter { it.filePath.isNotBlank() && File(it.filePath).exists() }
        val grouped = tracks.groupBy { it.songId }
        return _allSongs.value.mapNotNull { song ->
            val best = grouped[song.songId]?.maxByOrNull { it.sizeBytes } ?: return@mapNotNull null
            PlayQueueItem(song.songId, song.name, song.artist, song.coverUrl, best.filePath)
        }
    }

    /** 确保详情 dialog 需要的封面已缓存（否则尝试补下载）。 */
    fun ensureCover(song: DownloadSong) {
        // A cached cover, or a blank URL, means there is nothing to fetch.
        if (downloadManager.coverFile(song.songId) != null) return
        val url = song.coverUrl
        if (url.isBlank()) return
        // saveCover fetches on the calling thread, so it runs on IO rather than the main thread.
        viewModelScope.launch(Dispatchers.IO) { downloadManager.saveCover(song.songId, url) }
    }

    /** 重写音频 tag（在所有存在的本地文件里选体积最大的那份）。 */
    fun rewriteTags(song: DownloadSong, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val tracks = dao.getTracks(song.songId)
            // The same rule as buildPlayQueue picks an existing file with the largest sizeBytes;
            // onDone(false) reports that no file is left.
            val pick = tracks.filter { it.filePath.isNotBlank() && File(it.filePath).exists() }
                .maxByOrNull { it.sizeBytes }
            if (pick == null) { onDone(false); return@launch }
            val ok = withContext(Dispatchers.IO) { downloadManager.rewriteTags(song, pick.filePath) }
            onDone(ok)
        }
    }

    /**
     * Returns the DAO flow directly, so the caller collects it and controls its lifetime.
     */
    fun observeTracks(songId: String) = dao.observeTracks(songId)

    fun openDetail(songId: String) { _detailSongId.value = songId }
    fun closeDetail() { _detailSongId.value = null }

    /** 打开"补下载更多音质"面板（已下载的音质预先标记）。 */
    fun openComplete(song: DownloadSong) {
        viewModelScope.launch {
            // A quality counts as downloaded only if its file still exists, so a record whose file
            // was deleted can be selected again.
            val downloaded = dao.getTracks(song.songId)
                .filter { File(it.filePath).exists() }
                .map { it.qualityLabel }
                .toSet()
            // 重新搜索同歌首个匹配，拿到可下的 Song 模型
            val probe = kuwoApi.search("${song.name} ${song.artist}", 0)
            val match = probe.firstOrNull { it.songId == song.songId }
                ?: firstMatching(probe, song.name)
                ?: Song(song.songId, song.name, song.artist, song.album, picUrl = song.coverUrl)
            // The offered qualities come from the matched remote Song, not from local tracks.
            val qualities = kuwoApi.allQualities(match)
            // Downloaded labels are preselected and also locked, so the panel shows them checked
            // but not toggleable.
            _completeUi.value = DownloadUiState(
                song = match,
                qualities = qualities,
                selected = downloaded,
                downloadedLabels = downloaded,
            )
        }
    }

    /** 名称互相包含即视为匹配。 */
    private fun firstMatching(list: List<Song>, name: String): Song? =
        list.firstOrNull { it.name.contains(name) || name.contains(it.name) }

    /**
     * Reset to the default state, which clears song, so startCompleteDownload does nothing until
     * openComplete runs again.
     */
    fun closeComplete() { _completeUi.value = DownloadUiState() }

    /** 切换某个 quality 勾选：已存在的不能取消。 */
    fun toggleCompleteQuality(q: Quality) {
        val s = _completeUi.value
        // Locked labels ignore toggles.
        if (q.label in s.downloadedLabels) return
        // add returns false when the label is already present, and then it is removed; this turns
        // one call into a toggle.
        val next = s.selected.toMutableSet().apply { if (!add(q.label)) remove(q.label) }
        _completeUi.value = s.copy(selected = next)
    }

    fun toggleCompleteShowAll() { val s = _completeUi.value; _completeUi.value = s.copy(showAll = !s.showAll) }
    fun toggleCompleteAddMeta() { val s = _completeUi.value; _completeUi.value = s.copy(addMeta = !s.addMeta) }
    fun setCompleteSelectedMeta(meta: MetaSong?) {
        _completeUi.value = _completeUi.value.copy(selectedMeta = meta)
    }

    /** 提交：把勾选且未下载过的音质逐个放入后台下载队列。 */
    fun startCompleteDownload() {
        // The state is snapshotted here, so changes made while settings are being read do not
        // alter what gets enqueued.
        val s = _completeUi.value
        val song = s.song ?: return
        // Downloaded labels are excluded again, so a preselected existing quality is never
        // enqueued twice.
        val queue = s.qualities.filter { it.label in s.selected && it.label !in s.downloadedLabels }
        // With nothing new selected, submitting simply closes the panel.
        if (queue.isEmpty()) { closeComplete(); return }
        viewModelScope.launch {
            val path = container.settingsRepo.downloadPathFlow.first()
            val naming = container.settingsRepo.namingFlow.first()
            // The same selected metadata goes on every ticket in the batch.
            val meta = s.selectedMeta
            queue.forEach { q ->
                downloadManager.start(DownloadTicket(song, q, meta, path, naming))
            }
            closeComplete()
        }
    }

    /** 由外部写入元数据搜索结果。 */
    fun setCompleteMeta(result: List<MetaSong>) {
        _completeUi.value = _completeUi.value.copy(metaResults = result)
    }
    fun setCompleteMetaLoading(loading: Boolean) {
        _completeUi.value = _completeUi.value.copy(metaLoading = loading)
    }

    private fun deleteFile(path: String) {
        // Each deletion is wrapped separately, so a failure on the audio file still lets the lyric
        // file be deleted, and both failures are only logged.
        runCatching { File(path).delete() }.onFailure { LogStore.log("Dl", "delete file err ${it.message}") }
        // 同名 lrc
        runCatching {
            val f = File(path)
            // The lyric file sits in the same folder under the same base name; "/music/a.flac"
            // gives "/music/a.lrc".
            val lrc = File(f.parentFile, f.nameWithoutExtension + ".lrc")
            lrc.delete()
        }.onFailure { LogStore.log("Dl", "delete lrc err ${it.message}") }
    }
}
