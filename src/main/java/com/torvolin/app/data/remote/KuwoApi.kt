/*
 * Fetches songs from one music source: keyword search, search suggestions, cover URLs, lyrics and
 * playable URLs, each through one blocking GET run inside withContext(Dispatchers.IO). Search
 * turns each hit's N_MINFO string into qualities with parseMinfo and also keeps the raw string on
 * the Song, so allQualities can parse it again for a Song whose quality list is empty. Every
 * network method catches exceptions, logs them to LogStore and returns an empty string or list
 * instead of throwing. Each response is logged by its length and its first characters only.
 */
package com.torvolin.app.data.remote

import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.QualityDefaults
import com.torvolin.app.data.model.Song
import com.torvolin.app.data.model.SuggestItem
import com.torvolin.app.util.LogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import kotlin.math.roundToLong

/**
 * 酷我（默认音源）。搜索走 search.kuwo.cn，结果带各档音质（N_MINFO）；候选词走 www.kuwo.cn，
 * 播放地址走 antiserver.kuwo.cn，封面走 artistpicserver.kuwo.cn，歌词走 m.kuwo.cn。
 */
class KuwoApi : SongSourceApi {

    /**
     * Written into every Song built by search.
     */
    override val source = "kuwo"
    override val label = "酷我"
    private val client: OkHttpClient = Network.client

    /**
     * execute blocks the calling thread and throws on network failure, so every caller runs it on
     * the IO dispatcher inside a try. use closes the response, and a missing body gives "".
     */
    private fun get(url: String): String = client.newCall(
        Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            .header("Referer", "https://www.kuwo.cn/")
            .build()
    ).execute().use { it.body?.string().orEmpty() }

    /**
     * Form-encodes query values: a space becomes '+', and non-ASCII keywords become UTF-8 percent
     * escapes.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "utf-8")

    /**
     * This never throws. Errors are logged and the songs parsed so far (usually none) are
     * returned.
     */
    override suspend fun search(keyword: String, page: Int): List<Song> = withContext(Dispatchers.IO) {
        // Songs are appended as they are parsed, so an exception partway through still returns the
        // songs before it.
        val out = mutableListOf<Song>()
        try {
            // page goes to pn unchanged, and each page asks for 30 results.
            val resp = get(
                "https://search.kuwo.cn/r.s?client=kt&ft=music&rformat=json&encoding=utf8&vipver=1" +
                    "&pn=$page&rn=30&all=" + enc(keyword)
            )
            LogStore.log("Kuwo", "search resp len=${resp.length} head=${resp.take(120)}")
            // A missing abslist gives null, so the loop runs zero times and list!! is reached only
            // when the list exists.
            val list = JSONObject(resp).optJSONArray("abslist")
            for (i in 0 until (list?.length() ?: 0)) {
                val s = list!!.getJSONObject(i)
                // Kept raw in nMinfo so allQualities can rebuild the qualities later.
                val minfo = s.optString("N_MINFO")
                // A MUSICRID such as "MUSIC_123" becomes songId "123"; downloadUrl puts the prefix
                // back.
                out += Song(
                    songId = s.optString("MUSICRID").removePrefix("MUSIC_"),
                    name = s.optString("SONGNAME"),
                    artist = s.optString("ARTIST"),
                    album = s.optString("ALBUM"),
                    duration = s.optString("DURATION"),
                    picUrl = s.optString("albumpic"),
                    qualities = parseMinfo(minfo),
                    nMinfo = minfo,
                    source = source,
                )
            }
        } catch (e: Exception) {
            LogStore.log("Kuwo", "search err ${e.message}")
        }
        LogStore.log("Kuwo", "search count=${out.size}")
        out
    }

    /**
     * N_MINFO lists one quality per ";"-separated entry, e.g.
     * "level:ff,bitrate:2000,format:flac,size:25.10Mb;level:p,bitrate:320,format:mp3,size:9.35Mb".
     * A bitrate and format that match a default quality take its label and extension; others are
     * labelled like "FLAC 4000k". Highest bitrate first.
     */
    private fun parseMinfo(minfo: String): List<Quality> = minfo.split(';').mapNotNull { entry ->
        val kv = entry.split(',').map { it.split(':', limit = 2) }
            .filter { it.size == 2 }.associate { it[0].trim() to it[1].trim() }
        // An entry without a numeric bitrate, such as the empty piece after a trailing ';', is
        // dropped.
        val br = kv["bitrate"]?.toIntOrNull() ?: return@mapNotNull null
        val format = kv["format"].orEmpty()
        // A default matches only when both bitrate and format are equal.
        val known = QualityDefaults.defaultFour.firstOrNull { it.br == br && it.format == format }
        // Tracing "level:ff,bitrate:2000,format:flac,size:25.10Mb" when no default has 2000 and
        // flac gives label "FLAC 2000k", extension "flac", size "25.10MB" and "2000kbps".
        Quality(
            known?.label ?: "${format.uppercase()} ${br}k", br, format, known?.ext ?: format,
            kv["size"].orEmpty().uppercase(), "${br}kbps"
        )
    }.sortedByDescending { it.br }

    /** The song's own qualities, else those in its nMinfo, else the default four. */
    override fun allQualities(song: Song): List<Quality> =
        song.qualities.ifEmpty { parseMinfo(song.nMinfo) }.ifEmpty { QualityDefaults.defaultFour }

    /**
     * This never throws. A blank songId, a failed request or a missing url all yield "".
     */
    override suspend fun downloadUrl(song: Song, quality: Quality): String = withContext(Dispatchers.IO) {
        try {
            // A blank id returns "" before any request is made.
            val rid = song.songId.ifBlank { return@withContext "" }
            // br joins the bitrate and the format, e.g. 320kmp3, 2000kflac or 48kaac.
            val resp = get(
                "https://antiserver.kuwo.cn/anti.s?type=convert_url3&rid=MUSIC_" + enc(rid) +
                    "&format=${quality.format}&br=${quality.br}k${quality.format}"
            )
            LogStore.log("Kuwo", "url resp len=${resp.length} head=${resp.take(150)}")
            // optString gives "" when the response has no url field.
            JSONObject(resp).optString("url")
        } catch (e: Exception) {
            LogStore.log("Kuwo", "downloadUrl err ${e.message}"); ""
        }
    }

    /** 候选词。This never throws; errors give an empty list. */
    suspend fun suggest(keyword: String): List<SuggestItem> = withContext(Dispatchers.IO) {
        // Filled as it is parsed, so an error partway through keeps the earlier items.
        val out = mutableListOf<SuggestItem>()
        try {
            val resp = get("https://www.kuwo.cn/openapi/v1/www/search/searchKey?vipver=1&key=" + enc(keyword))
            LogStore.log("Kuwo", "suggest resp len=${resp.length} head=${resp.take(120)}")
            val data = JSONObject(resp).optJSONArray("data")
            for (i in 0 until (data?.length() ?: 0)) {
                val o = data!!.getJSONObject(i)
                // A missing type reads as 0 and a missing word or extra reads as "".
                out += SuggestItem(o.optString("word"), o.optInt("type"), o.optString("extra"))
            }
        } catch (e: Exception) {
            LogStore.log("Kuwo", "suggest err ${e.message}")
        }
        out
    }

    /** 按歌曲 ID 取封面地址；接口答纯文本 URL，没有封面时答 NO_PIC，得 ""。 */
    suspend fun coverUrl(songId: String): String = withContext(Dispatchers.IO) {
        try {
            // trim removes surrounding whitespace, such as a trailing newline, before the http
            // check.
            val resp = get(
                "https://artistpicserver.kuwo.cn/pic.web?type=rid_pic&pictype=url&content=list&size=500&rid=" +
                    enc(songId)
            ).trim()
            LogStore.log("Kuwo", "cover resp ${resp.take(120)}")
            // Only a reply that starts with "http" counts as a cover; NO_PIC or any error text
            // gives "".
            if (resp.startsWith("http")) resp else ""
        } catch (e: Exception) {
            LogStore.log("Kuwo", "coverUrl err ${e.message}"); ""
        }
    }

    /**
     * The lyric arrives as lines with a time in seconds; they are joined into "[mm:ss.xx]text"
     * lines. This never throws; errors give "".
     */
    override suspend fun lyric(songId: String): String = withContext(Dispatchers.IO) {
        try {
            val resp = get("https://m.kuwo.cn/newh5/singles/songinfoandlrc?httpsStatus=1&musicId=" + enc(songId))
            LogStore.log("Kuwo", "lyric resp len=${resp.length} head=${resp.take(100)}")
            val lines = JSONObject(resp).optJSONObject("data")?.optJSONArray("lrclist")
            // With no lrclist the loop never runs, so the result is "".
            buildString {
                for (i in 0 until (lines?.length() ?: 0)) {
                    val o = lines!!.getJSONObject(i)
                    // A time of "83.456" becomes 8345.6, which rounds to 8346 centiseconds; a line
                    // whose time is not a number is skipped.
                    val cs = ((o.optString("time").toDoubleOrNull() ?: continue) * 100).roundToLong()
                    // 8346 gives 8346/6000 = 1 minute, 8346/100%60 = 23 seconds and 8346%100 = 46,
                    // so the line is "[01:23.46]". Minutes above 99 get a third digit.
                    append("[%02d:%02d.%02d]".format(cs / 6000, cs / 100 % 60, cs % 100))
                    append(o.optString("lineLyric")).append('\n')
                }
            }
        } catch (e: Exception) {
            LogStore.log("Kuwo", "lyric err ${e.message}"); ""
        }
    }
}
