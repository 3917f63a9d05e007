/*
 * Builds the list of quality tiers a song can be played in and resolves a stream URL for a chosen
 * tier. Song ids may carry a source prefix, which parseSource splits off. Tracks already
 * downloaded (from the DAO) replace matching tiers, and the tiers come from the source's API, from
 * cached kuwo data, or from a default set of four. unionWithDefaults keeps the tier list unique by
 * label. allOptions stays cheap, while expandOptions also asks the API for a URL for each tier
 * that is not downloaded.
 */
package com.torvolin.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.torvolin.app.AppContainer
import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.QualityDefaults
import com.torvolin.app.data.model.QualityJson
import com.torvolin.app.data.model.Song
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlayerViewModel(private val container: AppContainer) : ViewModel() {
    private val dao = container.downloadDao
    private val kuwoApi = container.kuwoApi
    private val portal = container.portal

    /**
     * Splits at the first "::" only, so "netease::123" gives ("netease", "123") and "a::b::c"
     * gives ("a", "b::c"). An id without "::" is treated as kuwo.
     */
    private fun parseSource(id: String): Pair<String, String> =
        if (id.contains("::")) {
            val idx = id.indexOf("::"); id.substring(0, idx) to id.substring(idx + 2)
        } else "kuwo" to id

    /**
     * Bitrate text such as "320kbps" becomes 320, and "320.5 kbps" is cut down to 320. Text that
     * cannot be parsed falls back to 128.
     */
    private fun DownloadTrack.toQuality(): Quality = Quality(
        qualityLabel,
        bitrate.replace("kbps", "").trim().toFloatOrNull()?.toInt() ?: 128,
        format, ext, size, bitrate
    )

    /**
     * Drops tracks whose path is blank or whose file no longer exists, and puts the largest files
     * first. Each result is marked as downloaded and carries its path.
     */
    suspend fun downloadedOptions(songId: String): List<QualityOption> = withContext(Dispatchers.IO) {
        dao.getTracks(songId).filter { it.filePath.isNotBlank() && File(it.filePath).exists() }
            .sortedByDescending { it.sizeBytes }
            .map { QualityOption(it.toQuality(), true, it.filePath) }
    }

    /** 轻量：已下载真实 + 该歌已知的命名档 */
    suspend fun allOptions(songId: String): List<QualityOption> = withContext(Dispatchers.IO) {
        // If two downloaded tracks share a label, associateBy keeps the last one, which is the
        // smaller file because of the descending size sort.
        val downloaded = downloadedOptions(songId).associateBy { it.quality.label }
        resolveAllQualities(songId).map { q -> downloaded[q.label] ?: QualityOption(q, false) }
    }

    /** 重量：逐档预算可取 URL，过滤掉当前源真正不可取的档位（可能多次 IO） */
    suspend fun expandOptions(songId: String): List<QualityOption> = withContext(Dispatchers.IO) {
        val downloaded = downloadedOptions(songId).associateBy { it.quality.label }
        val (src, rawId) = parseSource(songId)
        val api = portal.apiBySource(src)
        val candidates = resolveAllQualities(songId)
        // With no API for this source nothing is probed, so the result is the same as allOptions.
        if (api == null) return@withContext candidates.map { q -> downloaded[q.label] ?: QualityOption(q, false) }
        val probeSong = Song(songId = rawId, name = "", artist = "", source = src)
        val out = mutableListOf<QualityOption>()
        for (q in candidates) {
            val dl = downloaded[q.label]
            if (dl != null) { out.add(dl); continue }
            // A lookup that throws or returns a blank URL drops the tier. Downloaded tiers were
            // already kept above without probing.
            val url = runCatching { api.downloadUrl(probeSong, q) }.getOrNull()
            if (!url.isNullOrBlank()) {
                out.add(QualityOption(q, false))
            }
        }
        // If every probe failed, the unprobed list is returned instead of an empty one.
        out.ifEmpty { candidates.map { q -> downloaded[q.label] ?: QualityOption(q, false) } }
    }

    private suspend fun resolveAllQualities(songId: String): List<Quality> {
        val (src, rawId) = parseSource(songId)
        // A non-kuwo source with no registered API gets the four defaults.
        if (src != "kuwo") {
            val api = portal.apiBySource(src) ?: return QualityDefaults.defaultFour
            val song = Song(songId = rawId, name = "", artist = "", source = src)
            return unionWithDefaults(api.allQualities(song))
        }
        // kuwo：优先库中真实档位
        val cached = dao.getSong(rawId)
        val cachedQualities = cached?.qualitiesJson
        if (!cachedQualities.isNullOrBlank()) {
            val list = QualityJson.fromJson(cachedQualities)
            if (list.isNotEmpty()) return unionWithDefaults(list)
        }
        if (cached != null) {
            val searchResult = runCatching { kuwoApi.search("${cached.name} ${cached.artist}", 0) }.getOrDefault(emptyList())
            val song = searchResult.firstOrNull { it.songId == rawId }
                ?: searchResult.firstOrNull { it.name.contains(cached.name) || cached.name.contains(it.name) }
                ?: Song(songId = rawId, name = cached.name, artist = cached.artist, album = cached.album, picUrl = cached.coverUrl)
            val qua = runCatching { kuwoApi.allQualities(song) }.getOrDefault(emptyList())
            if (qua.isNotEmpty()) return unionWithDefaults(qua)
        }
        return QualityDefaults.defaultFour
    }

    /**
     * Input tiers keep their order and the first per label wins. Default labels not already
     * present are appended after them.
     */
    private fun unionWithDefaults(list: List<Quality>): List<Quality> {
        val map = linkedMapOf<String, Quality>()
        for (q in list) if (!map.containsKey(q.label)) map[q.label] = q
        for (d in QualityDefaults.defaultFour) if (!map.containsKey(d.label)) map[d.label] = d
        return map.values.toList()
    }

    suspend fun resolveStreamUrl(songId: String, q: Quality): String = withContext(Dispatchers.IO) {
        val (src, rawId) = parseSource(songId)
        val api = portal.apiBySource(src) ?: return@withContext ""
        val song = Song(songId = rawId, name = "", artist = "", source = src)
        // An unknown source, a null URL or any thrown error all give an empty string.
        runCatching { api.downloadUrl(song, q) ?: "" }.getOrDefault("")
    }
}
