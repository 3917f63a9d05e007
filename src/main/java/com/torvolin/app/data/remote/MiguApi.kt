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
 * 咪咕。搜索走 m.music.migu.cn，播放地址走 app.c.nf.migu.cn（toneFlag：PQ 128k、HQ 320k、SQ 无损），
 * 歌词走 music.migu.cn。songId 是 copyrightId，contentId 存在 Song.sourceData 里。
 */
class MiguApi : SongSourceApi {

    override val source = "migu"
    override val label = "咪咕"
    private val client: OkHttpClient = Network.client

    private fun get(url: String): String = client.newCall(
        Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15")
            .header("Referer", "https://m.music.migu.cn/")
            .build()
    ).execute().use { it.body?.string().orEmpty() }

    private fun enc(s: String) = URLEncoder.encode(s, "utf-8")

    /** Each tone flag and the default quality it stands for. */
    private val tones = listOf(
        "SQ" to QualityDefaults.defaultFour[0],
        "HQ" to QualityDefaults.defaultFour[1],
        "PQ" to QualityDefaults.defaultFour[2],
    )

    /**
     * This never throws. Errors are logged and the songs parsed so far are returned. The page is
     * 0-based here and 1-based on the server.
     */
    override suspend fun search(keyword: String, page: Int): List<Song> = withContext(Dispatchers.IO) {
        val out = mutableListOf<Song>()
        try {
            // The page number is 0-based here and is sent 1-based, with 30 rows per page.
            val resp = get(
                "https://m.music.migu.cn/migu/remoting/scr_search_tag?type=2&rows=30&pgc=${page + 1}&keyword=" +
                    enc(keyword)
            )
            LogStore.log("Migu", "search resp len=${resp.length} head=${resp.take(120)}")
            // A missing musics array gives null and zero loop iterations.
            val list = JSONObject(resp).optJSONArray("musics")
            for (i in 0 until (list?.length() ?: 0)) {
                val s = list!!.getJSONObject(i)
                // rateFormats names the tone flags this song offers.
                val flags = buildSet {
                    val arr = s.optJSONArray("rateFormats")
                    for (j in 0 until (arr?.length() ?: 0)) add(arr!!.getJSONObject(j).optString("formatType"))
                }
                // When no known flag is offered, qualities is empty and allQualities falls back to
                // the default four.
                out += Song(
                    songId = s.optString("copyrightId"),
                    name = s.optString("songName"),
                    artist = s.optString("singerName"),
                    album = s.optString("albumName"),
                    duration = s.optString("duration"),
                    picUrl = s.optString("cover"),
                    qualities = tones.filter { it.first in flags }.map { it.second },
                    source = source,
                    sourceData = s.optString("contentId"),
                )
            }
        } catch (e: Exception) {
            LogStore.log("Migu", "search err ${e.message}")
        }
        LogStore.log("Migu", "search count=${out.size}")
        out
    }

    override fun allQualities(song: Song): List<Quality> = song.qualities.ifEmpty { QualityDefaults.defaultFour }

    /**
     * flac asks for SQ, 320k and up for HQ, anything lower for PQ. This never throws; failures
     * yield "".
     */
    override suspend fun downloadUrl(song: Song, quality: Quality): String = withContext(Dispatchers.IO) {
        try {
            val copyrightId = song.songId.ifBlank { return@withContext "" }
            // flac is checked first, so a flac quality always asks for SQ, whatever its bitrate.
            val tone = when {
                quality.format == "flac" -> "SQ"
                quality.br >= QualityDefaults.SUPER_MP3 -> "HQ"
                else -> "PQ"
            }
            // A Song with an empty sourceData sends an empty contentId.
            val resp = get(
                "https://app.c.nf.migu.cn/MIGUM2.0/strategy/listen-url/v2.4?netType=01&resourceType=2" +
                    "&copyrightId=" + enc(copyrightId) + "&contentId=" + enc(song.sourceData) + "&toneFlag=$tone"
            )
            LogStore.log("Migu", "url resp len=${resp.length} head=${resp.take(150)}")
            // The url sits under data; a missing data or url gives "".
            JSONObject(resp).optJSONObject("data")?.optString("url").orEmpty()
        } catch (e: Exception) {
            LogStore.log("Migu", "downloadUrl err ${e.message}"); ""
        }
    }

    /** 歌词（[mm:ss.xx] 行）。This never throws; errors give "". */
    override suspend fun lyric(songId: String): String = withContext(Dispatchers.IO) {
        try {
            val resp = get("https://music.migu.cn/v3/api/music/audioPlayer/getLyric?copyrightId=" + enc(songId))
            LogStore.log("Migu", "lyric resp len=${resp.length} head=${resp.take(100)}")
            // The lyric text is returned as the server gives it; a missing field gives "".
            JSONObject(resp).optString("lyric")
        } catch (e: Exception) {
            LogStore.log("Migu", "lyric err ${e.message}"); ""
        }
    }
}
