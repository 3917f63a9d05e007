package com.torvolin.app.data.remote

import com.torvolin.app.crypto.NeteaseWeapi
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.QualityDefaults
import com.torvolin.app.data.model.Song
import com.torvolin.app.util.LogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 网易云。搜索与播放地址走 music.163.com/weapi（请求体由 [NeteaseWeapi] 加密），歌词走明文的
 * music.163.com/api/song/lyric。元信息搜索（searchSong）的结果 source 为 1。
 */
class NeteaseApi : SongSourceApi {

    override val source = "netease"
    override val label = "网易云"
    private val client: OkHttpClient = Network.client
    private val ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"

    /** POSTs the sealed payload as the form fields params and encSecKey. */
    private fun weapi(path: String, payload: Map<String, Any>): String {
        val form = FormBody.Builder().apply {
            NeteaseWeapi.weapiBody(payload).forEach { (k, v) -> add(k, v) }
        }.build()
        return client.newCall(
            Request.Builder().url("https://music.163.com/weapi/$path?csrf_token=").post(form)
                .header("User-Agent", ua)
                .header("Referer", "https://music.163.com/")
                .build()
        ).execute().use { it.body?.string().orEmpty() }
    }

    /**
     * 元信息搜索。This never throws. Errors are logged and the entries parsed so far are returned.
     */
    suspend fun searchSong(keyword: String): List<MetaSong> = searchPage(keyword, 0)

    private suspend fun searchPage(keyword: String, page: Int): List<MetaSong> = withContext(Dispatchers.IO) {
        val out = mutableListOf<MetaSong>()
        try {
            val resp = weapi(
                "cloudsearch/get/web",
                mapOf("s" to keyword, "type" to 1, "limit" to 30, "offset" to page * 30, "total" to true, "csrf_token" to "")
            )
            LogStore.log("Netease", "search resp len=${resp.length} head=${resp.take(120)}")
            val songs = JSONObject(resp).optJSONObject("result")?.optJSONArray("songs")
            for (i in 0 until (songs?.length() ?: 0)) {
                val s = songs!!.getJSONObject(i)
                val artists = buildString {
                    s.optJSONArray("ar")?.let { arr ->
                        for (j in 0 until arr.length()) {
                            if (j > 0) append(" / ")
                            append(arr.getJSONObject(j).optString("name"))
                        }
                    }
                }
                val al = s.optJSONObject("al")
                out += MetaSong(
                    source = MetaSong.SOURCE_NETEASE,
                    id = s.optLong("id").toString(),
                    name = s.optString("name"),
                    artist = artists,
                    album = al?.optString("name").orEmpty(),
                    cover = al?.optString("picUrl").orEmpty(),
                    // dt is in milliseconds; MetaSong's duration is in seconds.
                    duration = (s.optLong("dt") / 1000).toString(),
                )
            }
        } catch (e: Exception) {
            LogStore.log("Netease", "search err ${e.message}")
        }
        LogStore.log("Netease", "search count=${out.size}")
        out
    }

    override suspend fun search(keyword: String, page: Int): List<Song> =
        searchPage(keyword, page).map {
            Song(it.id, it.name, it.artist, it.album, it.duration, picUrl = it.cover, source = source)
        }

    override fun allQualities(song: Song): List<Quality> = QualityDefaults.defaultFour

    /**
     * This never throws. The level follows the bitrate: 2000 lossless, 320 exhigh, lower standard.
     * A missing or null url yields "".
     */
    override suspend fun downloadUrl(song: Song, quality: Quality): String = withContext(Dispatchers.IO) {
        try {
            val id = song.songId.ifBlank { return@withContext "" }
            val level = when {
                quality.br >= QualityDefaults.LOSSLESS_FLAC -> "lossless"
                quality.br >= QualityDefaults.SUPER_MP3 -> "exhigh"
                else -> "standard"
            }
            val resp = weapi(
                "song/enhance/player/url/v1",
                mapOf("ids" to "[$id]", "level" to level, "encodeType" to quality.format, "csrf_token" to "")
            )
            LogStore.log("Netease", "url resp len=${resp.length} head=${resp.take(150)}")
            val url = JSONObject(resp).optJSONArray("data")?.optJSONObject(0)?.optString("url").orEmpty()
            if (url == "null") "" else url
        } catch (e: Exception) {
            LogStore.log("Netease", "downloadUrl err ${e.message}"); ""
        }
    }

    /** 歌词（[mm:ss.xx] 行）。This never throws; errors or no lyric give "". */
    override suspend fun lyric(songId: String): String = withContext(Dispatchers.IO) {
        try {
            val url = "https://music.163.com/api/song/lyric?lv=1&tv=-1&id=" + URLEncoder.encode(songId, "utf-8")
            val resp = client.newCall(
                Request.Builder().url(url).header("User-Agent", ua)
                    .header("Referer", "https://music.163.com/").build()
            ).execute().use { it.body?.string().orEmpty() }
            LogStore.log("Netease", "lyric resp len=${resp.length} head=${resp.take(100)}")
            JSONObject(resp).optJSONObject("lrc")?.optString("lyric").orEmpty()
        } catch (e: Exception) {
            LogStore.log("Netease", "lyric err ${e.message}"); ""
        }
    }
}
