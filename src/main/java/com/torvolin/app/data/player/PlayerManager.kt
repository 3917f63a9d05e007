/*
 * Wraps one ExoPlayer and mirrors its state into StateFlows for the UI: the queue and current
 * index, play/pause, position, duration, repeat, shuffle, quality label, cover and lyric.
 * playQueue and playFileForCurrent load media into the player and then call loadTrackMeta. The
 * player listener keeps the current index in step on item transitions and reloads metadata.
 * loadTrackMeta reads tags on the IO dispatcher, falls back to network lyric lookups, and uses a
 * generation counter to drop stale results. A 500 ms poll updates the position, and release
 * cancels the scope and frees the player.
 */
package com.torvolin.app.data.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.torvolin.app.PlaybackService
import com.torvolin.app.data.download.TagInfo
import com.torvolin.app.data.download.TagReader
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.remote.KuwoApi
import com.torvolin.app.data.remote.NeteaseApi
import com.torvolin.app.data.remote.QQApi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class PlayerManager(
    private val context: Context,
    private val kuwoApi: KuwoApi,
    private val neteaseApi: NeteaseApi,
    private val qqApi: QQApi
) {
    /**
     * SupervisorJob keeps one failing child, such as a metadata load, from cancelling the others,
     * including the position poll.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val player: ExoPlayer = ExoPlayer.Builder(context).build()

    private val _queue = MutableStateFlow<List<PlayQueueItem>>(emptyList())
    val queue: StateFlow<List<PlayQueueItem>> = _queue.asStateFlow()

    private val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    /**
     * getOrNull turns an index of -1 or one past the end into null. Eagerly keeps .value current
     * for isCurrentSong even when nothing collects the flow.
     */
    val current: StateFlow<PlayQueueItem?> = combine(_queue, _currentIndex) { list, idx ->
        list.getOrNull(idx)
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** 播放状态 —— 供 UI 读取 */
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    /** 当前曲目歌词（从标签读取或网络拉取） */
    private val _lyric = MutableStateFlow<String?>(null)
    val lyric: StateFlow<String?> = _lyric.asStateFlow()
    private val _lyricLoading = MutableStateFlow(false)
    val lyricLoading: StateFlow<Boolean> = _lyricLoading.asStateFlow()

    /** 当前曲目封面（从标签读取） */
    private val _coverBytes = MutableStateFlow<ByteArray?>(null)
    val coverBytes: StateFlow<ByteArray?> = _coverBytes.asStateFlow()

    private val _repeat = MutableStateFlow(RepeatMode.OFF)
    val repeat: StateFlow<RepeatMode> = _repeat.asStateFlow()

    private val _shuffle = MutableStateFlow(false)
    val shuffle: StateFlow<Boolean> = _shuffle.asStateFlow()

    /**
     * 当前播放的品质档位说明。
     * - 由 playQueue / playFileForCurrent 传入，关联到「此次播放」而非歌曲。
     * - 未指定时为 null。
     */
    private val _currentQualityLabel = MutableStateFlow<String?>(null)
    val currentQualityLabel: StateFlow<String?> = _currentQualityLabel.asStateFlow()

    /** 每次加载曲目元数据时递增，用于丢弃过期的加载结果 */
    private var metaGen = 0L

    init {
        player.repeatMode = RepeatMode.OFF.value
        player.shuffleModeEnabled = false
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                _isPlaying.value = playing
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // After playFileForCurrent the player holds one item, which stands for the current entry.
                val idx = if (player.mediaItemCount == _queue.value.size) player.currentMediaItemIndex else _currentIndex.value
                _currentIndex.value = idx
                // playQueue and playFileForCurrent also call loadTrackMeta, so a track may be
                // loaded twice; metaGen discards the earlier run.
                loadTrackMeta(_queue.value.getOrNull(idx))
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // The duration is TIME_UNSET until it is known, so it is stored as 0
                        // rather than the sentinel.
                        _durationMs.value = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
                    }
                    // At the end, playback moves on if there is a next item. Otherwise only the
                    // stored position is reset to 0, not the player's.
                    Player.STATE_ENDED -> {
                        if (player.hasNextMediaItem()) {
                            player.seekToNextMediaItem()
                            player.play()
                        } else {
                            _positionMs.value = 0L
                        }
                    }
                    else -> {}
                }
            }
        })

        // Polls only while playing, so a paused position keeps its last polled or sought value.
        // delay is cancellable, so the loop stops when release cancels the scope.
        scope.launch {
            while (true) {
                delay(500)
                if (player.isPlaying) {
                    _positionMs.value = player.currentPosition
                }
            }
        }
    }

    /** 当前是否有曲目 */
    val hasCurrent: StateFlow<Boolean> = current.map { it != null }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Returns false when no entry is current.
     */
    fun isCurrentSong(songId: String): Boolean = current.value?.songId == songId

    /** 启动播放前台服务（失败时忽略） */
    private fun ensurePlaybackService() {
        // Any exception from starting the service is swallowed, and playback goes on without it.
        runCatching { PlaybackService.start(context) }
    }

    /**
     * An empty list leaves the queue and the player unchanged. The label is set before the
     * same-queue check, so both paths update it.
     */
    fun playQueue(items: List<PlayQueueItem>, startIndex: Int, qualityLabel: String? = null) {
        if (items.isEmpty()) return
        ensurePlaybackService()
        _currentQualityLabel.value = qualityLabel
        // 同队列切歌：仅 seekTo + play，不重置队列
        if (_queue.value == items) {
            if (player.currentMediaItemIndex != startIndex) {
                player.seekTo(startIndex, 0)
            }
            player.play()
            return
        }
        _queue.value = items
        val mediaItems = items.map { item ->
            val file = File(item.filePath)
            // An existing local file plays through a file Uri. Any other path, such as an http
            // URL, is parsed as a Uri.
            if (file.exists()) MediaItem.fromUri(Uri.fromFile(file))
            else MediaItem.fromUri(Uri.parse(item.filePath))
        }
        player.setMediaItems(mediaItems, startIndex, 0)
        player.prepare()
        player.play()
        loadTrackMeta(items.getOrNull(startIndex))
    }

    fun togglePlayPause() {
        val cur = current.value ?: return
        val f = File(cur.filePath)
        // Toggles only when the current path is an existing file or starts with "http"; otherwise
        // the call is ignored.
        if (!f.exists() && !cur.filePath.startsWith("http")) return
        if (player.isPlaying) player.pause() else player.play()
    }

    fun playOrPauseFromList(items: List<PlayQueueItem>, index: Int) {
        val filePath = items.getOrNull(index)?.filePath ?: return
        val f = File(filePath)
        // Only entries with an existing local file can be started from a list.
        if (!f.exists()) return
        // Toggles only for the same queue, the same index and a non-idle player. Anything else
        // restarts through playQueue without a label, which clears the current label.
        if (_queue.value == items && player.currentMediaItemIndex == index && player.playbackState != Player.STATE_IDLE) {
            togglePlayPause()
        } else {
            playQueue(items, index)
        }
    }

    fun next() {
        if (player.hasNextMediaItem()) {
            player.seekToNextMediaItem()
            player.play()
        }
    }

    /**
     * With no previous item, the track restarts only past 3 s. At 2 s into the first item, nothing
     * happens.
     */
    fun previous() {
        if (player.hasPreviousMediaItem()) {
            player.seekToPreviousMediaItem()
            player.play()
        } else if (player.currentPosition > 3000) {
            player.seekTo(0)
        }
    }

    /**
     * Negative values are clamped to 0. The flow is set at once because the poll skips updates
     * while paused.
     */
    fun seekTo(ms: Long) {
        player.seekTo(ms.coerceAtLeast(0))
        _positionMs.value = ms.coerceAtLeast(0)
    }

    /**
     * 替换当前曲目的文件路径，并以该文件从头开始播放：
     * - 队列中仅当前索引的条目被更新
     * - 播放器改为只播放该文件，播放位置归零
     */
    fun playFileForCurrent(songId: String, filePath: String, qualityLabel: String? = null) {
        ensurePlaybackService()
        val idx = _currentIndex.value
        val q = _queue.value
        // Without a valid current index nothing changes, though the service has already been
        // started.
        if (idx < 0 || idx >= q.size) return
        _currentQualityLabel.value = qualityLabel
        // Only the current entry's filePath changes. A new list is built so the StateFlow emits.
        val newQueue = q.toMutableList().apply { this[idx] = this[idx].copy(filePath = filePath) }
        _queue.value = newQueue
        val media = if (File(filePath).exists()) {
            MediaItem.fromUri(Uri.fromFile(File(filePath)))
        } else {
            MediaItem.fromUri(Uri.parse(filePath))
        }
        // The playlist now holds one item, so next and previous have nothing to move to, and the
        // item count no longer matches the queue.
        player.setMediaItem(media, 0)
        player.prepare()
        player.play()
        loadTrackMeta(newQueue.getOrNull(idx))
    }

    fun cycleRepeat() {
        // Cycles OFF → ALL → ONE → OFF, keeping the flow and the player's mode in step.
        val next = when (_repeat.value) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        }
        _repeat.value = next
        player.repeatMode = next.value
    }

    fun toggleShuffle() {
        val next = !_shuffle.value
        _shuffle.value = next
        player.shuffleModeEnabled = next
    }

    /**
     * 重置封面与歌词状态，并在 IO 线程加载标签中的封面与歌词；
     * 标签无歌词时从网络拉取。
     */
    private fun loadTrackMeta(item: PlayQueueItem?) {
        // Incrementing first makes any earlier load see a mismatch. Cover and lyric are cleared at
        // once, even for a null item.
        val gen = ++metaGen
        _coverBytes.value = null
        _lyric.value = null
        _lyricLoading.value = false
        if (item == null) return
        scope.launch(Dispatchers.IO) {
            // A failed tag read gives an empty TagInfo, so the lyric falls through to the network.
            val tag = runCatching { TagReader.read(File(item.filePath)) }.getOrDefault(TagInfo())
            // 后发先至检查：若用户已切歌（gen 变化），丢弃本次结果防旧歌占位新歌
            if (gen != metaGen) return@launch
            _coverBytes.value = tag.coverBytes
            val tagLyric = tag.lyric
            if (tagLyric.isNullOrBlank()) {
                _lyricLoading.value = true
                val fetched = fetchLyricFromNetwork(item)
                if (gen != metaGen) return@launch
                _lyric.value = fetched
                _lyricLoading.value = false
            } else {
                if (gen != metaGen) return@launch
                _lyric.value = tagLyric
            }
        }
    }

    /**
     * 拉取歌词（优先酷我，失败则跨源搜索网易/QQ）。
     * 网络失败/无歌词返回 null。
     */
    private suspend fun fetchLyricFromNetwork(item: PlayQueueItem): String? {
        // 1) 酷我按 songId 直接取歌词
        runCatching { kuwoApi.lyric(item.songId) }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        // 2) 跨源搜索：网易/QQ
        val kw = listOf(item.title, item.artist).filter { it.isNotBlank() }.joinToString(" ")
        // Both searches sit in one runCatching, so if either throws, both results are dropped.
        // Netease results come first, so a Netease hit wins over QQ. For "Song" by "Artist" the
        // keyword is "Song Artist".
        val metas = runCatching { neteaseApi.searchSong(kw) + qqApi.searchSong(kw) }.getOrDefault(emptyList())
        val m = metas.firstOrNull() ?: return null
        return runCatching {
            // Any source other than Netease is sent to the QQ lyric API.
            if (m.source == MetaSong.SOURCE_NETEASE) neteaseApi.lyric(m.id) else qqApi.lyric(m.id)
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    fun release() {
        // Cancelling the scope first stops the poll and any metadata loads before the player is
        // freed.
        scope.cancel()
        player.release()
    }
}
