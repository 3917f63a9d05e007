/*
 * Downloads one song at one quality in the background and publishes its progress as a shared map
 * keyed by song id and quality label. start launches doDownload, which fetches the URL from the
 * portal and streams it into a ".part" file, resuming with a Range header when possible. The
 * finished file is then renamed, its extension is corrected, a database record is written, a cover
 * is cached and tags are embedded. rewriteTags and saveCover can also be called on their own for
 * files that are already on disk.
 */
package com.torvolin.app.data.download

import android.content.Context
import android.media.MediaScannerConnection
import com.torvolin.app.data.local.DownloadDao
import com.torvolin.app.data.local.DownloadSong
import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.data.local.NamingRule
import com.torvolin.app.data.local.SettingsRepo
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.QualityJson
import com.torvolin.app.data.model.Song
import com.torvolin.app.data.remote.KuwoApi
import com.torvolin.app.data.remote.MusicPortal
import com.torvolin.app.data.remote.NeteaseApi
import com.torvolin.app.data.remote.Network
import com.torvolin.app.data.remote.QQApi
import com.torvolin.app.util.LogStore
import com.torvolin.app.util.humanSize
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * 单首下载管理器：并发下载任务 + 进度流。
 * 下载流程：取下载地址 → 流式写入 .part（支持断点续传 Range）→ 完成后重命名 →
 *           记录入库 → 把 meta 写入文件标签（歌词/封面/标题/艺人/专辑）。
 */
class DownloadManager(
    private val context: Context,
    private val portal: MusicPortal,
    private val kuwoApi: KuwoApi,
    private val neteaseApi: NeteaseApi,
    private val qqApi: QQApi,
    private val dao: DownloadDao,
    private val settingsRepo: SettingsRepo
) {

    // ── 公开：仅补写标签（已下载的文件重新拉取歌词封面重写，不重下载音频）──
    /**
     * 重新拉取歌词/封面并补写【已下载文件】的标签 —— 不重下载，只刷新标签。
     */
    suspend fun rewriteTags(song: DownloadSong, filePath: String): Boolean {
        // Returns false without any network call when the file is missing or zero-length, so a
        // caller can tell "nothing to tag" from a failed write.
        val file = File(filePath)
        if (!file.exists() || file.length() == 0L) {
            LogStore.log("Tag", "rewrite skip: 文件不存在 ${file.name}")
            return false
        }
        // Lyrics are looked up only when the song has a name: first Kuwo by songId, then a keyword
        // search across NetEase and QQ. A lookup error counts the same as an empty result.
        var lyric: String? = null
        if (song.name.isNotBlank()) {
            lyric = runCatching { kuwoApi.lyric(song.songId) }.getOrNull()?.takeIf { it.isNotBlank() }
            if (lyric.isNullOrBlank()) {
                val kw = listOf(song.name, song.artist).filter { it.isNotBlank() }.joinToString(" ")
                lyric = runCatching {
                    // NetEase results come before QQ results, so a NetEase hit wins whenever one
                    // exists; an empty combined list leaves lyric null.
                    val all = neteaseApi.searchSong(kw) + qqApi.searchSong(kw)
                    val m = all.firstOrNull()
                    if (m != null) {
                        if (m.source == MetaSong.SOURCE_NETEASE) neteaseApi.lyric(m.id) else qqApi.lyric(m.id)
                    } else null
                }.getOrNull()?.takeIf { it.isNotBlank() }
            }
        }
        // A failed request, a non-2xx status or an empty body all leave coverBytes null, so the
        // tag writer gets no cover instead of an empty image.
        var coverBytes = if (song.coverUrl.isNotBlank()) {
            runCatching {
                Network.client.newCall(Request.Builder().url(song.coverUrl).build()).execute().use {
                    if (it.isSuccessful) it.body?.bytes() else null
                }
            }.getOrNull()?.takeIf { it.isNotEmpty() }
        } else null
        // durationMs is null here because rewriting never touches the audio, and only meta from a
        // fresh download carries a duration.
        val meta = FullMeta(
            title = song.name.ifBlank { "" },
            artist = song.artist.ifBlank { "" },
            album = song.album.ifBlank { "" },
            cover = coverBytes,
            lyric = lyric,
            durationMs = null,
            source = song.source
        )
        LogStore.log("Tag", "rewriteTags ${file.name}: lyricLen=${lyric?.length ?: 0}, coverLen=${coverBytes?.size ?: 0}")
        // The sidecar setting is read once per call, so a change to it affects the next write, not
        // one already running.
        val wrote = TagWriter.write(
            file, meta, settingsRepo.lyricLrcSidecarFlow.first()
        )
        LogStore.log("Tag", "补写 ${if (wrote) "成功" else "失败（见上方 write err 日志）"}")
        return wrote
    }

    /**
     * SupervisorJob keeps one failed download from cancelling the others in the same scope; every
     * job runs on the IO dispatcher because the work is blocking network and file I/O.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds one entry per active download key, and start uses it to reject duplicates.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Entries are only ever added or replaced, never removed, so the map grows by one entry per
     * distinct song and quality.
     */
    private val _progresses = MutableStateFlow<Map<String, DownloadProgress>>(emptyMap())
    val progresses: StateFlow<Map<String, DownloadProgress>> = _progresses.asStateFlow()

    /**
     * For example songId "123" with label "SQ" gives "123::SQ"; the same key indexes both jobs and
     * _progresses.
     */
    fun keyOf(songId: String, label: String) = "$songId::$label"

    /**
     * Falls back to an empty progress for songs never started, so the UI always gets a non-null
     * value.
     */
    fun progressFor(songId: String, label: String) =
        _progresses.value[keyOf(songId, label)] ?: DownloadProgress(songId = songId, qualityLabel = label)

    fun isDownloading(songId: String, label: String) = jobs.containsKey(keyOf(songId, label))

    /** 目标目录下该文件的预期路径。 */
    fun targetFile(song: Song, quality: Quality, basePath: String, naming: Int): File {
        // Builds the same path as resolveTargetPath without the " (n)" collision suffix and
        // without creating directories. For example, "/music" + "SQ" + "Song" + "flac" gives
        // "/music/SQ/Song.flac".
        val dir = File(basePath, quality.label)
        val base = buildFileName(song, naming)
        return File(dir, "$base.${quality.ext}")
    }

    // ── 封面缓存目录 ──
    private val coverDir: File by lazy { File(context.filesDir, "covers").apply { mkdirs() } }
    /** 本地封面文件路径；不存在返回 null。 */
    fun coverFile(songId: String): File? = File(coverDir, "$songId.jpg").takeIf { it.exists() }
    /** 下载歌曲封面图并缓存到本地；失败只记日志。 */
    suspend fun saveCover(songId: String, coverUrl: String) {
        // Writes to covers/<songId>.jpg and replaces any earlier cover. A non-2xx response or an
        // empty body is skipped without a log entry; only thrown errors are logged.
        if (coverUrl.isBlank()) return
        runCatching {
            val req = Request.Builder().url(coverUrl).build()
            Network.client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val bytes = resp.body?.bytes()
                    if (bytes != null && bytes.isNotEmpty()) {
                        coverDir.mkdirs()
                        File(coverDir, "$songId.jpg").writeBytes(bytes)
                        LogStore.log("Cov", "cover saved $songId ${bytes.size}b")
                    }
                }
            }
        }.onFailure { LogStore.log("Cov", "cover fail ${it.message}") }
    }
    /** 删除该歌曲的本地封面。 */
    fun deleteCover(songId: String) { runCatching { File(coverDir, "$songId.jpg").delete() } }

    /**
     * 检测并修正文件扩展名（如 .m4a 实为 MP3 → .mp3），标签与播放器按真实格式工作。
     */
    private fun fixExtension(file: File): File {
        // When the sniffer cannot tell the format, the file is kept unchanged. For example,
        // "x.m4a" sniffed as "mp3" becomes "x.mp3", or "x (1).mp3" if that name is taken. A failed
        // rename returns the original file, so later steps still point at a real file.
        val real = TagWriter.sniffExt(file) ?: return file
        val cur = file.extension.lowercase()
        if (real == cur) return file
        var newFile = File(file.parentFile, "${file.nameWithoutExtension}.$real")
        var n = 1
        while (newFile.exists()) { newFile = File(file.parentFile, "${file.nameWithoutExtension} ($n).$real"); n++ }
        val ok = file.renameTo(newFile)
        LogStore.log("Tag", "fixExt: ${file.name} -> ${newFile.name} (${if (ok) "ok" else "rename failed"})")
        return if (ok) newFile else file
    }

    fun start(ticket: DownloadTicket) {
        val key = keyOf(ticket.song.songId, ticket.quality.label)
        // A second start for a key that is still running is ignored.
        if (jobs.containsKey(key)) return
        val job = scope.launch {
            // doDownload has already published FAILED and rethrows, so the error is only logged
            // here and never reaches the scope.
            runCatching { doDownload(ticket, key) }
                .onFailure { LogStore.log("Dl", "download failed ${it.message}") }
        }
        // The job is stored before the completion handler is attached, because invokeOnCompletion
        // runs at once on an already-finished job. This order means the key is still removed even
        // if the download ended instantly.
        jobs[key] = job
        job.invokeOnCompletion { jobs.remove(key) }
    }

    @Suppress("CyclomaticComplexMethod")
    private suspend fun doDownload(ticket: DownloadTicket, key: String) {
        val song = ticket.song
        val q = ticket.quality
        // Publishes DOWNLOADING at 0% before the URL lookup, so the UI shows activity while the
        // portal call is pending.
        update(DownloadProgress(key, song.songId, song.name, q.label, DownloadStatus.DOWNLOADING, 0))
        try {
            val url = portal.downloadUrl(song, q)
            if (url.isBlank()) throw IllegalStateException("获取下载地址失败(可能无版权)")
            LogStore.log("Dl", "url=$url")
            val (file, part) = resolveTargetPath(ticket, q)
            // The length of a leftover .part decides whether the request asks to resume.
            val existing = if (part.exists()) part.length() else 0L

            val req = Request.Builder().url(url).apply {
                // For example, a 1048576-byte .part sends "Range: bytes=1048576-".
                if (existing > 0) header("Range", "bytes=$existing-")
            }.build()
            Network.client.newCall(req).execute().use { resp ->
                val code = resp.code
                val total = when (code) {
                    200 -> resp.body?.contentLength() ?: 0L
                    // Takes the full size after "/" in Content-Range, for example "bytes
                    // 1000-4999/5000" gives 5000. Without that header it falls back to the body
                    // length plus the bytes already on disk.
                    206 -> resp.header("Content-Range")?.substringAfter("/")?.toLongOrNull()
                        ?: ((resp.body?.contentLength() ?: 0L) + existing)
                    else -> throw IllegalStateException("HTTP $code")
                }
                // When resuming, the byte count starts at the existing .part length, so the
                // percentage reflects the whole file and not just this request.
                val writtenStart = existingLenForAppend(code, existing)
                val bytesToWrite = if (code == 206 && existing > 0) {
                    val remaining = total - existing
                    // A 206 response with nothing left means the .part already holds the full
                    // size, and this is raised as an error.
                    if (remaining <= 0) throw IllegalStateException("文件已完整")
                    remaining
                } else {
                    // A 200 reply to a Range request restarts from zero, which is why the stream
                    // below opens in append mode only for a 206 resume.
                    if (code == 200 && existing > 0 && part.exists()) part.delete()  // 服务器不支持续传，重下
                    total
                }
                val body = resp.body ?: throw IllegalStateException("空响应体")
                part.parentFile?.mkdirs()
                FileOutputStream(part, code == 206 && existing > 0).apply {
                    use { out ->
                        body.byteStream().use { src ->
                            var written = writtenStart
                            // Reads in 64 KiB chunks and publishes progress after each chunk.
                            val buf = ByteArray(64 * 1024)
                            var n: Int
                            while (src.read(buf).also { n = it } != -1) {
                                out.write(buf, 0, n)
                                written += n
                                // Whenever bytesToWrite is positive, total is also positive, so
                                // the division is never by zero. For example, 2000000 of 8000000
                                // bytes gives 25.
                                val pct = if (bytesToWrite > 0) ((written * 100) / total).toInt() else 0
                                update(
                                    DownloadProgress(
                                        key, song.songId, song.name, q.label,
                                        DownloadStatus.DOWNLOADING, pct, written, total
                                    )
                                )
                            }
                        }
                    }
                }
                // Rejects an unsuccessful status, a missing .part or an empty .part.
                if (!resp.isSuccessful || !part.exists() || part.length() <= 0) {
                    throw IllegalStateException("下载失败 code=$code")
                }
                // Tolerates a shortfall of up to 4096 bytes and skips the check when the size is
                // unknown (0). With a total of 5000000, a 4997000-byte file passes but a
                // 4990000-byte file fails.
                if (part.length() < total - 4096 && total != 0L && part.length() != total) {
                    throw IllegalStateException("下载不完整")
                }
            }

            // The steps run in this order because the record must hold the final path after the
            // rename and the extension fix. Tags are then written to the file that the record
            // points at.
            finalizeFile(part, file)
            // 按真实编码修正扩展名
            val finalFile = fixExtension(file)
            // 先写入下载记录
            persistRecord(ticket, q, finalFile)
            // 下载歌曲封面图存本地
            val coverUrl = ticket.meta?.cover?.takeIf { it.isNotBlank() } ?: song.picUrl
            saveCover(song.songId, coverUrl)
            // 标签嵌入失败只记日志，仍视为下载完成
            runCatching { embedMetadata(ticket, q, finalFile) }
                .onFailure { LogStore.log("Tag", "标签写入失败已忽略: ${it.message}") }
            // 通知 MediaStore 收录
            runCatching {
                // Errors from the scan request are swallowed, so a scan problem never turns a
                // finished download into a failure.
                MediaScannerConnection.scanFile(context, arrayOf(finalFile.absolutePath), null, null)
            }
            // Reports the final file's length as both written and total, together with its
            // absolute path, for the UI.
            update(
                DownloadProgress(
                    key, song.songId, song.name, q.label, DownloadStatus.DONE, 100,
                    finalFile.length(), finalFile.length(), finalFile.absolutePath
                )
            )
            LogStore.log("Dl", "完成 ${finalFile.absolutePath}")
        } catch (e: Exception) {
            // Every error after the first DOWNLOADING update ends here as FAILED with its message,
            // then is rethrown to start's handler.
            update(
                DownloadProgress(key, song.songId, song.name, q.label, DownloadStatus.FAILED, error = e.message ?: "未知错误")
            )
            throw e
        }
    }

    /**
     * Returns the resume offset only for a 206 with a non-empty .part; any other case starts
     * counting from 0.
     */
    private fun existingLenForAppend(code: Int, existing: Long) = when {
        code == 206 && existing > 0 -> existing
        else -> 0L
    }

    private fun update(p: DownloadProgress) {
        // Replaces the whole map atomically and never removes entries, so DONE and FAILED states
        // stay visible to collectors.
        _progresses.update { it + (p.key to p) }
    }

    /**
     * In overwrite mode, the old file and its stale .part are deleted so the download starts fresh
     * under the original name. Otherwise the first free name is chosen: "Song.flac", then "Song
     * (1).flac", "Song (2).flac" and so on. The .part is always the chosen name plus ".part", so a
     * resume only happens when a .part for that exact name exists.
     */
    private fun resolveTargetPath(ticket: DownloadTicket, q: Quality): Pair<File, File> {
        val dir = File(ticket.basePath, q.label)   // 按音质归类子目录
        val base = buildFileName(ticket.song, ticket.naming)
        dir.mkdirs()
        var file = File(dir, "$base.${q.ext}")
        if (ticket.overwrite) {
            // 覆盖：直接（挤掉旧文件后）下到原名
            if (file.exists()) runCatching { file.delete() }
            val oldPart = File(file.absolutePath + ".part")
            if (oldPart.exists()) runCatching { oldPart.delete() }
        } else {
            var n = 1
            while (file.exists()) { file = File(dir, "$base ($n).${q.ext}"); n++ }
        }
        return file to File(file.absolutePath + ".part")
    }

    /**
     * For example, name "A/B" and artist "C" with NAME_ARTIST give "A_B - C". A name that becomes
     * blank after trimming falls back to the songId.
     */
    private fun buildFileName(song: Song, naming: Int): String {
        val raw = when (naming) {
            NamingRule.NAME_ARTIST -> "${song.name} - ${song.artist}"
            NamingRule.ARTIST_NAME -> "${song.artist} - ${song.name}"
            else -> song.name
        }
        // 替换 Windows 非法字符
        return raw.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank { song.songId }
    }

    /**
     * When a rename fails, the data is copied over the target and the .part is then deleted.
     */
    private fun finalizeFile(part: File, target: File) {
        if (!part.renameTo(target)) {
            part.copyTo(target, overwrite = true)
            part.delete()
        }
    }

    private suspend fun embedMetadata(ticket: DownloadTicket, q: Quality, file: File) {
        val song = ticket.song
        val meta = ticket.meta
        // ── 追踪：搜索到下载写标签全链路 ──
        LogStore.log("Tag", "embedMetadata enter: file=${file.name}, meta=${meta?.name ?: "null"} (${meta?.source ?: "-"}:${meta?.id ?: "-"})")

        // Each field prefers the meta value and falls back to the song's own value when the meta
        // is missing or blank.
        val title = meta?.name?.takeIf { it.isNotBlank() } ?: song.name
        val artist = meta?.artist?.takeIf { it.isNotBlank() } ?: song.artist
        val album = meta?.album?.takeIf { it.isNotBlank() } ?: song.album
        val coverUrl = meta?.cover?.takeIf { it.isNotBlank() } ?: song.picUrl
        LogStore.log("Tag", "meta: title=$title, artist=$artist, album=$album, coverUrl=${coverUrl.take(90)}")

        // 歌词逐级降级：
        // ① meta 自带歌词 ② 按 meta 的 source 用 id 补取
        // ③ 酷我 KuwoApi.lyric(song.songId)
        var lyric = meta?.lyric?.takeIf { it.isNotBlank() }
        // Step two runs only when meta exists; any source other than NetEase is treated as QQ.
        if (lyric.isNullOrBlank() && meta != null) {
            lyric = runCatching {
                if (meta.source == MetaSong.SOURCE_NETEASE) neteaseApi.lyric(meta.id) else qqApi.lyric(meta.id)
            }.getOrNull()?.takeIf { it.isNotBlank() }
        }
        if (lyric.isNullOrBlank()) {
            lyric = runCatching { kuwoApi.lyric(song.songId) }.getOrNull()?.takeIf { it.isNotBlank() }
        }
        // ④ 仍无歌词则按歌名+歌手检索网易云/QQ，取第一条结果的歌词
        if (lyric.isNullOrBlank()) {
            // The search keyword joins only the non-blank parts of title and artist, for example
            // "Song Artist", or just "Song" when the artist is blank.
            val kw = listOf(title, artist).filter { it.isNotBlank() }.joinToString(" ")
            lyric = runCatching {
                val all = neteaseApi.searchSong(kw) + qqApi.searchSong(kw)
                all.firstOrNull()?.let { if (it.source == MetaSong.SOURCE_NETEASE) neteaseApi.lyric(it.id) else qqApi.lyric(it.id) }
            }.getOrNull()?.takeIf { it.isNotBlank() }
        }
        LogStore.log("Tag", "lyric fetched: len=${lyric?.length ?: 0}, blank=${lyric.isNullOrBlank()}")

        var coverBytes = if (coverUrl.isNotBlank()) {
            runCatching {
                Network.client.newCall(Request.Builder().url(coverUrl).build()).execute().use {
                    if (it.isSuccessful) it.body?.bytes() else null
                }
            }.getOrNull()?.takeIf { it.isNotEmpty() }
        } else null
        LogStore.log("Tag", "cover fetched: ${coverBytes?.size ?: 0} bytes")

        // Reads the duration as whole seconds and converts it to milliseconds, so "215" becomes
        // 215000; a non-numeric value or missing meta gives null.
        val durationMs = meta?.duration?.toLongOrNull()?.let { it * 1000 }
        LogStore.log("Tag", "durationMs=$durationMs")

        // Without meta, the source label falls back to the fixed Kuwo label.
        val fullMeta = FullMeta(
            title = title,
            artist = artist,
            album = album,
            cover = coverBytes,
            lyric = lyric,
            durationMs = durationMs,
            source = meta?.sourceLabel ?: "酷我"
        )
        LogStore.log("Tag", "writing tags: ext=${q.ext}, title=$title, lyricLen=${lyric?.length ?: 0}, coverLen=${coverBytes?.size ?: 0}")
        val wrote = TagWriter.write(file, fullMeta, settingsRepo.lyricLrcSidecarFlow.first())
        LogStore.log("Tag", "标签写入 ${if (wrote) "成功" else "失败（见上方 write err 日志）"}")
    }

    /**
     * Inserts a song row when none exists. Otherwise it updates the row, keeping the stored value
     * wherever the new value is blank.
     */
    private suspend fun persistRecord(ticket: DownloadTicket, q: Quality, file: File) {
        val song = ticket.song
        val qualitiesJson = QualityJson.toJson(song.qualities)
        val existed = dao.getSong(song.songId)
        if (existed == null) {
            dao.insertSong(
                DownloadSong(
                    songId = song.songId, name = song.name, artist = song.artist,
                    album = song.album, coverUrl = song.picUrl, source = song.source,
                    qualitiesJson = qualitiesJson
                )
            )
        } else {
            dao.updateSong(
                existed.copy(
                    name = song.name.ifBlank { existed.name },
                    artist = song.artist.ifBlank { existed.artist },
                    album = song.album.ifBlank { existed.album },
                    coverUrl = song.picUrl.ifBlank { existed.coverUrl },
                    qualitiesJson = qualitiesJson.ifBlank { existed.qualitiesJson }
                )
            )
        }
        // Deleting before inserting keeps one track row per song and quality label, so a
        // re-download replaces its entry.
        dao.deleteTrackBySongAndLabel(song.songId, q.label)
        // Stores the size both as readable text and as raw bytes, measured on the final file after
        // the rename.
        dao.insertTrack(
            DownloadTrack(
                songId = song.songId, qualityLabel = q.label, bitrate = q.bitrate,
                format = q.format, ext = q.ext, size = humanSize(file.length()),
                sizeBytes = file.length(), filePath = file.absolutePath,
                addedTime = System.currentTimeMillis()
            )
        )
    }
}
