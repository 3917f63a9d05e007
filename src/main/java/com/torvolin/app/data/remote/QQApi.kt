/*
 * Wraps the QQ music web endpoints behind SongSourceApi: searching, resolving a playable URL for a
 * chosen quality, and fetching lyrics. Search posts to musicu.fcg and calls the soso endpoint only
 * when the first request parses to no songs. Both searches feed near-identical parsers that turn
 * each JSON list entry into a MetaSong, which search() then maps to Song. Every network call uses
 * the shared Network.client, runs on Dispatchers.IO, and reports errors to LogStore instead of
 * throwing, so callers get an empty list or "" on failure.
 */
package com.torvolin.app.data.remote

import android.util.Base64
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.QualityDefaults
import com.torvolin.app.data.model.Song
import com.torvolin.app.util.LogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** QQ 音乐。搜索走 u.y.qq.com/cgi-bin/musicu.fcg（和下载用同一入口），无结果时回退到 soso 接口。 */
class QQApi : SongSourceApi {

    override val source = "qq"
    override val label = "QQ音乐"
    /**
     * Shared client from Network, so connection pooling and any interceptors configured there
     * apply to every request here.
     */
    private val client: OkHttpClient = Network.client
    /**
     * If parsing this string fails the value is null, and toRequestBody then sends the body with
     * no content type.
     */
    private val jsonType: MediaType? = "application/json;charset=utf-8".toMediaTypeOrNull()

    /**
     * This never throws. Errors are logged and an empty list is returned. The page is 0-based.
     */
    suspend fun searchSong(keyword: String, page: Int = 0): List<MetaSong> = withContext(Dispatchers.IO) {
        val results = mutableListOf<MetaSong>()
        try {
            // Any exception in this first request jumps to the catch, so the soso fallback runs
            // only when musicU finishes and returns zero songs.
            val musicUResults = searchByMusicU(keyword, page); results += musicUResults
            LogStore.log("QQ", "searchSong musicU count=${musicUResults.size}")
            if (results.isEmpty()) {
                val sosoResults = searchBySoso(keyword, page); results += sosoResults
                LogStore.log("QQ", "searchSong soso count=${sosoResults.size}")
            }
        } catch (e: Exception) {
            LogStore.log("QQ", "searchSong err ${e.message}")
        }
        // Caps the result at 30, matching the page size both endpoints request.
        results.take(30)
    }

    private fun searchByMusicU(keyword: String, page: Int): List<MetaSong> {
        val payload = JSONObject().apply {
            put("comm", JSONObject().apply {
                put("uin", "0"); put("format", "json"); put("ct", 23)
                put("cv", 20000000); put("platform", "yqq.json"); put("needNewCode", 0)
            })
            put("req", JSONObject().apply {
                put("method", "DoSearchForQQMusicDesktop")
                put("module", "music.search.SearchCgiService")
                put("param", JSONObject().apply {
                    // The server page is 1-based, so page 0 here becomes page_num 1.
                    put("num_per_page", 30); put("page_num", page + 1); put("query", keyword)
                    put("search_type", 0); put("nqc_flag", 0)
                    put("aggr", 1); put("cr", 1); put("catZhida", 1)
                })
            })
        }
        // The body is read inside use so the response closes even when reading fails; a missing
        // body becomes "", which the parser treats as no results.
        val resp = client.newCall(
            Request.Builder().url("https://u.y.qq.com/cgi-bin/musicu.fcg")
                .post(payload.toString().toRequestBody(jsonType))
                .header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15")
                .header("Referer", "https://y.qq.com/")
                .build()
        ).execute().use { it.body?.string().orEmpty() }
        LogStore.log("QQ", "musicU resp len=${resp.length} head=${resp.take(120)}")
        return parseSearchResp(resp)
    }

    /**
     * Same search as searchByMusicU through a GET query string; only the keyword is URL-encoded,
     * and p=page+1 keeps the 0-based paging.
     */
    private fun searchBySoso(keyword: String, page: Int): List<MetaSong> {
        val url = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp" +
            "?ct=24&qqmusic_ver=1298&new_json=1&remoteplace=txt.yqq.song&searchid=&t=0&aggr=1&cr=1&catZhida=1" +
            "&lossless=0&flag_qc=0&p=${page + 1}&n=30&w=" + URLEncoder.encode(keyword, "utf-8") +
            "&g_tk=5381&loginUin=0&hostUin=0&format=json" +
            "&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq.json&needNewCode=0"
        val resp = client.newCall(
            Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .header("Referer", "https://y.qq.com/").build()
        ).execute().use { it.body?.string().orEmpty() }
        LogStore.log("QQ", "soso resp len=${resp.length} head=${resp.take(120)}")
        return parseSosoResp(resp)
    }

    /**
     * Tolerates two response shapes: the request node may be "req" or "req_1", and the song node
     * may sit under data.body or directly under data. Any missing level returns the songs
     * collected so far, which is empty at that point.
     */
    private fun parseSearchResp(resp: String): List<MetaSong> {
        val out = mutableListOf<MetaSong>()
        if (resp.isBlank()) return out
        try {
            val root = JSONObject(resp)
            val reqNode = root.optJSONObject("req") ?: root.optJSONObject("req_1") ?: return out
            val data = reqNode.optJSONObject("data")
            val song = data?.optJSONObject("body")?.optJSONObject("song") ?: data?.optJSONObject("song") ?: return out
            val list = song.optJSONArray("list") ?: return out

            for (i in 0 until list.length()) {
                val s = list.getJSONObject(i)
                // Joins every singer name with " / "; singers A and B give "A / B", and a missing
                // array gives "".
                val singers = buildString {
                    s.optJSONArray("singer")?.let { arr ->
                        for (j in 0 until arr.length()) {
                            if (j > 0) append(" / ")
                            append(arr.getJSONObject(j).optString("name"))
                        }
                    }
                }
                // Album mid comes from "albummid" or, failing that, album.mid; it is used only to
                // build the cover URL.
                val mid = s.optString("albummid").ifBlank { s.optJSONObject("album")
                    ?.optString("mid") ?: "" }
                // Each field prefers the flat key and falls back to the nested or alternative key,
                // so entries from either response shape fill the same MetaSong fields.
                out += MetaSong(
                    source = MetaSong.SOURCE_QQ,
                    id = s.optString("songmid").ifBlank { s.optString("mid") },
                    name = s.optString("songname").ifBlank { s.optString("name") },
                    artist = singers,
                    album = s.optString("albumname").ifBlank { s.optJSONObject("album")?.optString("name") ?: "" },
                    cover = if (mid.isNotBlank())
                        "https://y.qq.com/music/photo_new/T002R300x300M000$mid.jpg" else "",
                    duration = s.optString("interval"),
                )
            }
        } catch (e: Exception) {
            LogStore.log("QQ", "parseSearchResp err ${e.message}")
        }
        return out
    }

    /**
     * Same per-entry mapping as parseSearchResp, but only the data.song.list path is accepted.
     */
    private fun parseSosoResp(resp: String): List<MetaSong> {
        val out = mutableListOf<MetaSong>()
        if (resp.isBlank()) return out
        try {
            val root = JSONObject(resp)
            val data = root.optJSONObject("data") ?: return out
            val song = data.optJSONObject("song") ?: return out
            val list = song.optJSONArray("list") ?: return out

            for (i in 0 until list.length()) {
                val s = list.getJSONObject(i)
                val singers = buildString {
                    s.optJSONArray("singer")?.let { arr ->
                        for (j in 0 until arr.length()) {
                            if (j > 0) append(" / ")
                            append(arr.getJSONObject(j).optString("name"))
                        }
                    }
                }
                val mid = s.optString("albummid").ifBlank { s.optJSONObject("album")
                    ?.optString("mid") ?: "" }
                out += MetaSong(
                    source = MetaSong.SOURCE_QQ,
                    id = s.optString("songmid").ifBlank { s.optString("mid") },
                    name = s.optString("songname").ifBlank { s.optString("name") },
                    artist = singers,
                    album = s.optString("albumname").ifBlank { s.optJSONObject("album")?.optString("name") ?: "" },
                    cover = if (mid.isNotBlank())
                        "https://y.qq.com/music/photo_new/T002R300x300M000$mid.jpg" else "",
                    duration = s.optString("interval"),
                )
            }
        } catch (e: Exception) {
            LogStore.log("QQ", "parseSosoResp err ${e.message}")
        }
        return out
    }

    /**
     * Converts each MetaSong into a Song tagged "qq", carrying the cover URL as picUrl.
     */
    override suspend fun search(keyword: String, page: Int): List<Song> =
        searchSong(keyword, page).map {
            Song(it.id, it.name, it.artist, it.album, it.duration,
                source = "qq", picUrl = it.cover)
        }

    /**
     * Every song gets the same four default qualities; nothing is checked against the track.
     */
    override fun allQualities(song: Song): List<Quality> = QualityDefaults.defaultFour

    override suspend fun downloadUrl(song: Song, quality: Quality): String = withContext(Dispatchers.IO) {
        try {
            // A blank song id returns "" at once without any request.
            val songmid = song.songId.ifBlank { return@withContext "" }
            // Chooses the file prefix and extension from the quality: flac gives F000/flac, mp3
            // gives M800 when br is at least SUPER_MP3 and M500 below it, and any other format
            // falls to C400/m4a.
            val (prefix, ext) = when {
                quality.format == "flac" -> "F000" to "flac"
                quality.format == "mp3" -> (if (quality.br >= QualityDefaults.SUPER_MP3) "M800" else "M500") to "mp3"
                else -> "C400" to "m4a"
            }
            // For songmid "abc" at a high mp3 bitrate this yields "M800abc.mp3"; the same name
            // goes into the vkey request's filename array.
            val filename = "$prefix$songmid.$ext"
            val guid = "358840384"

            val payload = JSONObject().apply {
                put("comm", JSONObject().apply {
                    put("uin", "0"); put("format", "json"); put("ct", 19)
                    put("cv", 0); put("platform", "h5"); put("needNewCode", 1)
                })
                put("req_0", JSONObject().apply {
                    put("module", "vkey.GetVkeyServer")
                    put("method", "CgiGetVkey")
                    put("param", JSONObject().apply {
                        put("guid", guid); put("filename", JSONArray().put(filename))
                        put("songmid", JSONArray().put(songmid)); put("songtype", JSONArray().put(0))
                        put("uin", "0"); put("loginflag", 1); put("platform", "20")
                        put("h5to", "")
                    })
                })
            }

            // Posts the vkey request to the same musicu.fcg entry the search uses.
            val resp = client.newCall(
                Request.Builder().url("https://u.y.qq.com/cgi-bin/musicu.fcg")
                    .post(payload.toString().toRequestBody(jsonType))
                    .header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15")
                    .header("Referer", "https://y.qq.com/")
                    .build()
            ).execute().use { it.body?.string().orEmpty() }
            LogStore.log("QQ", "vkey resp len=${resp.length} head=${resp.take(150)}")

            val root = JSONObject(resp)
            // Reads data from "req_0", the key sent in the payload, and falls back to "req"; if
            // neither holds data, the result is "".
            val data = root.optJSONObject("req_0")?.optJSONObject("data")
                ?: root.optJSONObject("req")?.optJSONObject("data")
                ?: return@withContext ""

            val midurlinfo = data.optJSONArray("midurlinfo") ?: return@withContext ""
            // optString(0) gives "" when the array has no first element, so a missing sip leaves
            // purl unchanged.
            val sip = data.optJSONArray("sip")?.optString(0) ?: ""
            val purl = midurlinfo.optJSONObject(0)?.optString("purl") ?: ""
            LogStore.log("QQ", "vkey purl=${purl.take(120)}")
            // An empty purl means the server returned no playable link for this file, so "" is
            // returned.
            if (purl.isBlank()) return@withContext ""
            if (purl.startsWith("http")) purl else "$sip$purl"

        } catch (e: Exception) {
            // Network, JSON and other exceptions all end here and yield "".
            LogStore.log("QQ", "downloadUrl err ${e.message}"); ""
        }
    }

    /**
     * Returns the decoded lyric text, or "" when the response has no lyric or any step throws.
     */
    override suspend fun lyric(songmid: String): String = withContext(Dispatchers.IO) {
        try {
            val url = "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg" +
                "?format=json&nobase64=0&songmid=$songmid"
            val resp = client.newCall(
                Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .header("Referer", "https://y.qq.com/").build()
            ).execute().use { it.body?.string().orEmpty() }
            LogStore.log("QQ", "lyric resp len=${resp.length} head=${resp.take(100)}")

            // 去掉 JSONP 回调包裹
            val clean = resp.trim().let {
                // Only a response starting with MusicJsonCallback is unwrapped; anything else is
                // parsed as plain JSON.
                when {
                    it.startsWith("MusicJsonCallback") -> {
                        val start = it.indexOf('(')
                        val end = it.lastIndexOf(')')
                        // Keeps what lies between the first "(" and the last ")", so
                        // "MusicJsonCallback({...})" becomes "{...}"; if the brackets are missing
                        // or out of order the text is left whole and JSONObject will likely throw.
                        if (start >= 0 && end > start) it.substring(start + 1, end) else it
                    }
                    else -> it
                }
            }
            val root = JSONObject(clean)
            // With nobase64=0 the lyric field arrives Base64-encoded.
            val lyricB64 = root.optString("lyric")
            if (lyricB64.isBlank()) {
                LogStore.log("QQ", "lyric empty, code=${root.optString("code")} ret=${root.optString("retcode")}")
                return@withContext ""
            }
            // Decodes the Base64 text to bytes and reads them as UTF-8; malformed Base64 throws
            // IllegalArgumentException and returns "" through the catch.
            String(Base64.decode(lyricB64, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            LogStore.log("QQ", "lyric err ${e.message}"); ""
        }
    }
}
