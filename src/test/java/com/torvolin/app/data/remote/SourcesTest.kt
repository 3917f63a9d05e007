/*
 * Exercises each music source client against the local server that Host.start points the app at.
 * It checks search results and their fields, a distinct working stream for every quality, cover
 * URL and lyric. The last test swaps in a server answering 500, checks that every client returns
 * empty results and logs an error, then restores the origin.
 */
package com.torvolin.app.data.remote

import com.sun.net.httpserver.HttpServer
import com.torvolin.app.Host
import com.torvolin.app.data.model.Song
import com.torvolin.app.util.LogStore
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** Each source client against the music stand-in: search, every quality's stream, lyric. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    /**
     * Re-sets the origin property before every test, including after the 500 server was used.
     */
    @Before fun host() = Host.start()

    /** Every quality the source offers resolves to its own URL, which serves MP3 frames. */
    private fun assertStreams(api: SongSourceApi, song: Song) = runBlocking {
        // A missing URL becomes "", which Request.Builder.url rejects, so the test fails there.
        val urls = api.allQualities(song).map { api.downloadUrl(song, it).orEmpty() }
        // A distinct count equal to the quality count means no two qualities share a URL.
        assertEquals(api.allQualities(song).size, urls.toSet().size)
        for (url in urls) Network.client.newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(url, 200, it.code)
            // readShort is signed, so 0xFFFB arrives as -5, and masking with 0xFFFF gives 65531
            // again. These two bytes open an MPEG-1 Layer III frame without CRC.
            assertEquals(0xFFFB, it.body!!.source().readShort().toInt() and 0xFFFF)
        }
    }

    /**
     * The lyric is the assertion message, so a failure shows what came back.
     */
    private fun assertLyric(lyric: String?) = assertTrue(lyric, lyric!!.contains("[00:01.50]推开窗 风吹过街角"))

    @Test fun kuwo() = runBlocking {
        val api = KuwoApi()
        assertEquals(listOf("晴空之下", "四季", "林小雨"), api.suggest("晴空").map { it.keyword })
        val song = api.search("晴空").single()
        assertEquals(listOf("101", "晴空之下", "林小雨", "四季"), listOf(song.songId, song.name, song.artist, song.album))
        // Bitrates and labels run pairwise from highest to lowest.
        assertEquals(listOf(4000, 2000, 320, 128, 48), song.qualities.map { it.br })
        assertEquals(listOf("FLAC 4000k", "无损", "超清", "高清", "流畅"), song.qualities.map { it.label })
        assertStreams(api, song)
        assertTrue(api.coverUrl("101").endsWith(".jpg"))
        assertLyric(api.lyric("101"))
    }

    @Test fun netease() = runBlocking {
        val api = NeteaseApi()
        // The stand-in can't open weapi bodies and answers them empty; the lyric is a plain GET.
        assertEquals(emptyList<Any>(), api.searchSong("晴空"))
        assertLyric(api.lyric("101"))
    }

    @Test fun qq() = runBlocking {
        val api = QQApi()
        val song = api.search("晴空").single()
        assertEquals(listOf("qq101", "晴空之下", "林小雨", "qq"), listOf(song.songId, song.name, song.artist, song.source))
        assertEquals("https://y.qq.com/music/photo_new/T002R300x300M000qqalb101.jpg", song.picUrl)
        assertStreams(api, song)
        assertLyric(api.lyric(song.songId))
    }

    @Test fun kugou() = runBlocking {
        val api = KugouApi()
        val song = api.search("晴空").single()
        // The Kugou song offers only three qualities, unlike Kuwo's five.
        assertEquals(listOf("无损", "超清", "高清"), song.qualities.map { it.label })
        assertStreams(api, song)
        assertLyric(api.lyric(song.songId))
    }

    @Test fun migu() = runBlocking {
        val api = MiguApi()
        val song = api.search("晴空").single()
        assertEquals(listOf("无损", "超清", "高清"), song.qualities.map { it.label })
        assertStreams(api, song)
        assertLyric(api.lyric(song.songId))
    }

    @Test fun serverErrorGivesEmptyResultsAndIsLogged() = runBlocking {
        // Port 0 lets the system pick a free port, and every path answers 500 with a three-byte
        // body.
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(500, 3); it.responseBody.use { b -> b.write("bad".toByteArray()) } }
            start()
        }
        // Points the clients at the failing server through the same property Host.start sets.
        System.setProperty("torvolin.music.origin", "http://127.0.0.1:${broken.address.port}")
        LogStore.clear()
        try {
            val apis = listOf(KuwoApi(), NeteaseApi(), QQApi(), KugouApi(), MiguApi())
            for (api in apis) assertEquals(api.source, emptyList<Song>(), api.search("晴空"))
            for (tag in listOf("Kuwo", "Netease", "QQ", "Kugou", "Migu"))
                // Each client must log a line carrying its bracketed tag and err.
                assertTrue(tag, LogStore.all().any { "[$tag]" in it && "err" in it })
            // Suggestions fail to an empty list too.
            assertEquals(emptyList<Any>(), KuwoApi().suggest("晴空"))
        } finally {
            broken.stop(0)
            // Puts the origin back on the music server for the tests that follow.
            Host.start()
        }
    }
}
