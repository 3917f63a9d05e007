package com.torvolin.app.data.remote

import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.QualityDefaults
import com.torvolin.app.data.model.Song
import com.torvolin.app.util.LogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 酷狗。搜索走 mobilecdn.kugou.com，播放地址与歌词走 m.kugou.com。每档音质有自己的 hash：
 * hash（128k）、320hash、sqhash（无损），存在 Song.sourceData 里。
 */
class KugouApi : SongSourceApi {

    override val source = "kugou"
    override val label = "酷狗"
    private val client: OkHttpClient = Network.client

    private fun get(url: String): String = client.newCall(
        Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15")
            .header("Referer", "https://m.kugou.com/")
            .build()
    ).execute().use { it.body?.string().orEmpty() }

    private fun enc(s: String) = URLEncoder.encode(s, "utf-8")

    private val playInfo = "https://m.kugou.com/app/i/getSongInfo.php?cmd=playInfo&hash="

    /**
     * This never throws. Errors are logged and the songs parsed so far are returned. The page is
     * 0-based here and 1-based on the server.
     */
    override suspend fun search(keyword: String, page: Int): List<Song> = withContext(Dispatchers.IO) {
        val out = mutableListOf<Song>()
        try {
            val resp = get(
                "https://mobilecdn.kugou.com/api/v3/search/song?format=json&showtype=1&pagesize=30" +
                    "&page=${page + 1}&keyword=" + enc(keyword)
            )
            LogStore.log("Kugou", "search resp len=${resp.length} head=${resp.take(120)}")
            val list = JSONObject(resp).optJSONObject("data")?.optJSONArray("info")
            for (i in 0 until (list?.length() ?: 0)) {
                val s = list!!.getJSONObject(i)
                val hashes = JSONObject()
                    .put("hash", s.optString("hash"))
                    .put("320hash", s.optString("320hash"))
                    .put("sqhash", s.optString("sqhash"))
                // union_cover carries a {size} placeholder for the edge length in pixels.
                val cover = s.optJSONObject("trans_param")?.optString("union_cover").orEmpty()
                    .replace("{size}", "400")
                out += Song(
                    songId = s.optString("hash"),
                    name = s.optString("songname"),
                    artist = s.optString("singername"),
                    album = s.optString("album_name"),
                    duration = s.optString("duration"),
                    picUrl = cover,
                    qualities = qualitiesOf(hashes),
                    source = source,
                    sourceData = hashes.toString(),
                )
            }
        } catch (e: Exception) {
            LogStore.log("Kugou", "search err ${e.message}")
        }
        LogStore.log("Kugou", "search count=${out.size}")
        out
    }

    /** One quality per non-blank hash, highest first. */
    private fun qualitiesOf(hashes: JSONObject): List<Quality> = buildList {
        if (hashes.optString("sqhash").isNotBlank()) add(QualityDefaults.defaultFour[0])
        if (hashes.optString("320hash").isNotBlank()) add(QualityDefaults.defaultFour[1])
        if (hashes.optString("hash").isNotBlank()) add(QualityDefaults.defaultFour[2])
    }

    override fun allQualities(song: Song): List<Quality> = song.qualities.ifEmpty { QualityDefaults.defaultFour }

    /**
     * The hash of the asked quality (sqhash for flac, 320hash for 320k and up), else the song's
     * own hash. A Song rebuilt from its id alone carries no hashes: the song's own info names them
     * under "extra". This never throws; failures yield "".
     */
    override suspend fun downloadUrl(song: Song, quality: Quality): String = withContext(Dispatchers.IO) {
        try {
            // Read only for the qualities that have a hash of their own.
            val hashes by lazy {
                runCatching { JSONObject(song.sourceData) }.getOrNull()
                    ?: JSONObject(get(playInfo + enc(song.songId))).optJSONObject("extra")
            }
            val hash = when {
                quality.format == "flac" -> hashes?.optString("sqhash")
                quality.br >= QualityDefaults.SUPER_MP3 -> hashes?.optString("320hash")
                else -> null
            }?.takeIf { it.isNotBlank() } ?: song.songId.ifBlank { return@withContext "" }
            val resp = get(playInfo + enc(hash))
            LogStore.log("Kugou", "url resp len=${resp.length} head=${resp.take(150)}")
            JSONObject(resp).optString("url")
        } catch (e: Exception) {
            LogStore.log("Kugou", "downloadUrl err ${e.message}"); ""
        }
    }

    /** 歌词：接口直接答 [mm:ss.xx] 文本。This never throws; errors give "". */
    override suspend fun lyric(songId: String): String = withContext(Dispatchers.IO) {
        try {
            val resp = get("https://m.kugou.com/app/i/krc.php?cmd=100&timelength=0&hash=" + enc(songId))
            LogStore.log("Kugou", "lyric resp len=${resp.length} head=${resp.take(100)}")
            // Anything without a time stamp (an error page, say) is no lyric.
            if (resp.contains('[')) resp else ""
        } catch (e: Exception) {
            LogStore.log("Kugou", "lyric err ${e.message}"); ""
        }
    }
}
