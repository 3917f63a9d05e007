/*
 * A stand-in for the five music servers (kuwo, netease, qq, kugou, migu), which can't be reached
 * here. The app talks to it when the system property torvolin.music.origin names its origin
 * (http://127.0.0.1:PORT): Network.client then sends every request here and keeps the real host
 * in the Host header, and this server answers by Host + path from the songs in catalog.json.
 * Search and suggestions filter the catalog by the keyword; the stream and cover URLs it hands out
 * point back at itself. Streams are a few seconds of silent MPEG-1 Layer III made here, served
 * under whatever extension the quality names (the app's fixExtension renames such a download),
 * with Range / 206 so that downloads resume. Covers are small JPEGs made here.
 *
 * Netease's weapi bodies (search, stream URLs) are sealed with the real server's RSA key, so this
 * stand-in can't read them: it answers every /weapi/ request with empty results. Netease's lyric
 * call is a plain GET and is answered.
 */
package com.torvolin.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object MusicStub {

    private class Track(
        val id: Int, val name: String, val artist: String, val album: String,
        val duration: Int, val lyric: String,
    )

    private val catalog: List<Track> by lazy {
        val songs = JSONObject(MusicStub::class.java.getResource("/catalog.json")!!.readText()).getJSONArray("songs")
        List(songs.length()) { i ->
            songs.getJSONObject(i).run {
                Track(getInt("id"), getString("name"), getString("artist"), getString("album"), getInt("duration"), getString("lyric"))
            }
        }
    }

    /** Starts on 127.0.0.1 at [port] (0 picks a free one); the origin is http://127.0.0.1:<address.port>. */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val origin = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { ex ->
            try {
                handle(ex, origin)
            } catch (e: Exception) {
                runCatching { send(ex, 500, "text/plain; charset=utf-8", "stub error: $e".toByteArray()) }
            } finally {
                ex.close()
            }
        }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "music-stub").apply { isDaemon = true } }
        server.start()
        return server
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.getOrNull(0)?.toInt() ?: 0)
        println("http://127.0.0.1:${server.address.port}")
        Thread.currentThread().join()
    }

    private fun handle(ex: HttpExchange, origin: String) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path.startsWith("/stream/")) return stream(ex, path)
        if (path.endsWith(".jpg")) return send(ex, 200, "image/jpeg", cover(path))
        val reply: Any? = when {
            host == "music.163.com" && path.startsWith("/weapi/") ->
                JSONObject("""{"code":200,"result":{"songs":[],"songCount":0},"data":[]}""")
            else -> when ("$host$path") {
                // ── 酷我 ──
                "search.kuwo.cn/r.s" -> JSONObject().put("abslist", JSONArray(find(q["all"]).map { kuwoSong(it, origin) }))
                "www.kuwo.cn/openapi/v1/www/search/searchKey" -> JSONObject().put("code", 200).put("data", suggestions(q["key"]))
                "antiserver.kuwo.cn/anti.s" -> byId(q["rid"]).let { t ->
                    val br = Regex("\\d+").find(q["br"].orEmpty())?.value ?: "128"
                    JSONObject().put("code", if (t == null) 404 else 200)
                        .put("url", if (t == null) "" else streamUrl(origin, t, br, q["format"].orEmpty()))
                }
                "artistpicserver.kuwo.cn/pic.web" -> byId(q["rid"])?.let { "$origin/cover/kuwo/${it.id}.jpg" } ?: "NO_PIC"
                "m.kuwo.cn/newh5/singles/songinfoandlrc" -> JSONObject().put("status", 200).put(
                    "data", JSONObject().put("lrclist", JSONArray(lrcLines(byId(q["musicId"])?.lyric.orEmpty()).map { (t, text) ->
                        JSONObject().put("time", "%.2f".format(Locale.US, t)).put("lineLyric", text)
                    }))
                )
                // ── 网易云（明文歌词；weapi 见上）──
                "music.163.com/api/song/lyric" ->
                    JSONObject().put("code", 200).put("lrc", JSONObject().put("lyric", byId(q["id"])?.lyric.orEmpty()))
                // ── QQ 音乐 ──
                "u.y.qq.com/cgi-bin/musicu.fcg" -> JSONObject(body).let { req ->
                    if (req.has("req_0")) qqVkey(req.getJSONObject("req_0").getJSONObject("param"), origin)
                    else JSONObject().put("code", 0).put("req", JSONObject().put("code", 0).put("data", JSONObject().put(
                        "body", JSONObject().put("song", JSONObject().put("list", qqList(req.optJSONObject("req")
                            ?.optJSONObject("param")?.optString("query")))))))
                }
                "c.y.qq.com/soso/fcgi-bin/client_search_cp" ->
                    JSONObject().put("code", 0).put("data", JSONObject().put("song", JSONObject().put("list", qqList(q["w"]))))
                "c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> byId(q["songmid"]).let { t ->
                    val code = if (t == null) -1901 else 0
                    JSONObject().put("code", code).put("retcode", code)
                        .put("lyric", t?.let { Base64.getEncoder().encodeToString(it.lyric.toByteArray()) }.orEmpty())
                }
                // ── 酷狗 ──
                "mobilecdn.kugou.com/api/v3/search/song" -> JSONObject().put("status", 1).put("data", JSONObject().put(
                    "info", JSONArray(find(q["keyword"]).map { t ->
                        JSONObject().put("hash", "kg${t.id}").put("320hash", "kg${t.id}h").put("sqhash", "kg${t.id}s")
                            .put("songname", t.name).put("singername", t.artist).put("album_name", t.album)
                            .put("duration", t.duration)
                            .put("trans_param", JSONObject().put("union_cover", "$origin/cover/kugou/${t.id}/{size}.jpg"))
                    })))
                "m.kugou.com/app/i/getSongInfo.php" -> byId(q["hash"]).let { t ->
                    val hash = q["hash"].orEmpty()
                    val (br, ext) = when { hash.endsWith("s") -> "2000" to "flac"; hash.endsWith("h") -> "320" to "mp3"; else -> "128" to "mp3" }
                    JSONObject().put("status", if (t == null) 0 else 1).put("url", if (t == null) "" else streamUrl(origin, t, br, ext))
                        .put("extra", t?.let { JSONObject().put("128hash", "kg${it.id}").put("320hash", "kg${it.id}h").put("sqhash", "kg${it.id}s") })
                }
                "m.kugou.com/app/i/krc.php" -> byId(q["hash"])?.lyric.orEmpty()
                // ── 咪咕 ──
                "m.music.migu.cn/migu/remoting/scr_search_tag" -> JSONObject().put("success", true).put(
                    "musics", JSONArray(find(q["keyword"]).map { t ->
                        JSONObject().put("copyrightId", "mg${t.id}").put("contentId", "600${t.id}")
                            .put("songName", t.name).put("singerName", t.artist).put("albumName", t.album)
                            .put("duration", t.duration.toString()).put("cover", "$origin/cover/migu/${t.id}.jpg")
                            .put("rateFormats", JSONArray(listOf("PQ", "HQ", "SQ").map { JSONObject().put("formatType", it) }))
                    }))
                "app.c.nf.migu.cn/MIGUM2.0/strategy/listen-url/v2.4" -> byId(q["copyrightId"]).let { t ->
                    val (br, ext) = when (q["toneFlag"]) { "SQ" -> "2000" to "flac"; "HQ" -> "320" to "mp3"; else -> "128" to "mp3" }
                    JSONObject().put("code", if (t == null) "404000" else "000000")
                        .put("data", JSONObject().put("url", if (t == null) "" else streamUrl(origin, t, br, ext)))
                }
                "music.migu.cn/v3/api/music/audioPlayer/getLyric" ->
                    JSONObject().put("returnCode", "000000").put("lyric", byId(q["copyrightId"])?.lyric.orEmpty())
                else -> null
            }
        }
        when (reply) {
            null -> send(ex, 404, "text/plain; charset=utf-8", "no stand-in for $host$path".toByteArray())
            is String -> send(ex, 200, "text/plain; charset=utf-8", reply.toByteArray())
            else -> send(ex, 200, "application/json; charset=utf-8", reply.toString().toByteArray())
        }
    }

    // ── catalog ──

    /** Songs whose name, artist and album hold every word of the keyword; a blank keyword finds none. */
    private fun find(keyword: String?): List<Track> {
        val words = keyword.orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        return catalog.filter { t -> "${t.name} ${t.artist} ${t.album}".lowercase().let { s -> words.all { it in s } } }
    }

    /** Every source's id holds the catalog id as its first digits (MUSIC_101, qq101, kg101h, mg101, kuwo::101). */
    private fun byId(raw: String?): Track? =
        Regex("\\d+").find(raw.orEmpty())?.value?.toIntOrNull()?.let { id -> catalog.find { it.id == id } }

    private fun lrcLines(lyric: String): List<Pair<Double, String>> = lyric.lines().mapNotNull { line ->
        Regex("\\[(\\d+):(\\d+(?:\\.\\d+)?)](.*)").matchEntire(line.trim())
            ?.destructured?.let { (m, s, text) -> m.toInt() * 60 + s.toDouble() to text }
    }

    private fun streamUrl(origin: String, t: Track, br: String, format: String) =
        "$origin/stream/${t.id}/$br.${if (format == "aac") "m4a" else format}"

    private fun kuwoSong(t: Track, origin: String): JSONObject {
        // One N_MINFO entry per quality, sized as duration × bitrate.
        val minfo = listOf("hr" to "4000,format:flac", "ff" to "2000,format:flac", "p" to "320,format:mp3",
            "h" to "128,format:mp3", "s" to "48,format:aac").joinToString(";") { (level, rest) ->
            val mb = t.duration * rest.substringBefore(',').toInt() * 1000 / 8 / 1048576.0
            "level:$level,bitrate:$rest,size:${"%.2f".format(Locale.US, mb)}Mb"
        }
        return JSONObject().put("MUSICRID", "MUSIC_${t.id}").put("SONGNAME", t.name).put("ARTIST", t.artist)
            .put("ALBUM", t.album).put("DURATION", t.duration.toString()).put("N_MINFO", minfo)
            .put("albumpic", "$origin/cover/kuwo/${t.id}.jpg")
    }

    /** Songs (type 1), their albums (2) and artists (3), each once. */
    private fun suggestions(keyword: String?) = JSONArray(find(keyword).flatMap { t ->
        listOf(Triple(t.name, 1, t.artist), Triple(t.album, 2, t.artist), Triple(t.artist, 3, ""))
    }.distinctBy { it.first to it.second }.map { (word, type, extra) ->
        JSONObject().put("word", word).put("type", type).put("extra", extra)
    })

    private fun qqList(keyword: String?) = JSONArray(find(keyword).map { t ->
        JSONObject().put("songmid", "qq${t.id}").put("songname", t.name)
            .put("singer", JSONArray().put(JSONObject().put("name", t.artist)))
            .put("albumname", t.album).put("albummid", "qqalb${t.id}").put("interval", t.duration)
    })

    /** The file name's prefix names the quality: F000 flac, M800 320k, M500 128k, C400 m4a. */
    private fun qqVkey(param: JSONObject, origin: String): JSONObject {
        val t = byId(param.optJSONArray("songmid")?.optString(0))
        val filename = param.optJSONArray("filename")?.optString(0).orEmpty()
        val (br, ext) = when (filename.take(4)) {
            "F000" -> "2000" to "flac"; "M800" -> "320" to "mp3"; "M500" -> "128" to "mp3"; else -> "48" to "m4a"
        }
        val purl = if (t == null) "" else streamUrl(origin, t, br, ext).removePrefix("$origin/") + "?vkey=stand-in"
        return JSONObject().put("code", 0).put("req_0", JSONObject().put("code", 0).put("data", JSONObject()
            .put("sip", JSONArray().put("$origin/"))
            .put("midurlinfo", JSONArray().put(JSONObject().put("filename", filename).put("purl", purl)))))
    }

    // ── media ──

    private val mp3s = ConcurrentHashMap<Int, ByteArray>()
    private val covers = ConcurrentHashMap<String, ByteArray>()

    /**
     * About 8 s of silent MPEG-1 Layer III, 44.1 kHz mono, at the highest standard bitrate not
     * above [kbps] (32..320). Each frame is a 4-byte header followed by zeros: empty side info and
     * no main data, which decodes to silence.
     */
    private fun mp3(kbps: Int): ByteArray {
        val rates = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        val index = rates.indexOfLast { it in 1..kbps }.coerceAtLeast(1)
        return mp3s.getOrPut(index) {
            val frameLen = 144 * rates[index] * 1000 / 44100
            val frames = 8 * 44100 / 1152
            ByteArray(frameLen * frames).also { out ->
                for (f in 0 until frames) {
                    val o = f * frameLen
                    out[o] = 0xFF.toByte()              // sync
                    out[o + 1] = 0xFB.toByte()          // sync, MPEG-1, Layer III, no CRC
                    out[o + 2] = (index shl 4).toByte() // bitrate index, 44.1 kHz, no padding
                    out[o + 3] = 0xC4.toByte()          // mono, original
                }
            }
        }
    }

    private fun stream(ex: HttpExchange, path: String) {
        val kbps = Regex("^/stream/[^/]+/(\\d+)").find(path)?.groupValues?.get(1)?.toIntOrNull() ?: 128
        val audio = mp3(kbps)
        val size = audio.size
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range").orEmpty())
            ?: return send(ex, 200, "audio/mpeg", audio)
        val start = range.groupValues[1].toLong()
        val end = (range.groupValues[2].toLongOrNull() ?: (size - 1L)).coerceAtMost(size - 1L)
        if (start > end) {
            ex.responseHeaders.set("Content-Range", "bytes */$size")
            return send(ex, 416, "text/plain", ByteArray(0))
        }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        send(ex, 206, "audio/mpeg", audio.copyOfRange(start.toInt(), end.toInt() + 1))
    }

    /** A 96×96 JPEG in two tones of a colour picked from the path, so each cover differs. */
    private fun cover(path: String): ByteArray = covers.getOrPut(path) {
        val rgb = path.hashCode() and 0xFFFFFF or 0x404040
        val light = (rgb shr 1 and 0x7F7F7F) + 0x808080
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 96) for (x in 0 until 96) img.setRGB(x, y, if (x + y < 96) rgb else light)
        ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    // ── http ──

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}
