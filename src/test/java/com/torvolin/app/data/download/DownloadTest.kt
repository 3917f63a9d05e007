/*
 * Runs real downloads through DownloadManager against the local music server and checks what lands
 * on disk and in the database. Each test picks qualities of the same searched song and starts them
 * with download(), which polls until the manager reports the job ended. It then inspects the saved
 * file, its tags, the .lrc file and the downloadDao records, with database and settings wiped
 * around every test.
 */
package com.torvolin.app.data.download

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.torvolin.app.App
import com.torvolin.app.Host
import com.torvolin.app.data.local.getDataStore
import com.torvolin.app.data.model.Song
import com.torvolin.app.data.remote.Network
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** DownloadManager's pipeline against the stand-in: file, tags, .lrc, records, resume, names. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * This runs before the property initializers below, so the server origin is already set when
     * the search in song's initializer goes out.
     */
    init { Host.start() }

    private val app = ApplicationProvider.getApplicationContext<App>()
    private val c = app.container
    private val dm = c.downloadManager
    private val base = File(app.filesDir, "music").path
    /**
     * Every test downloads this first result of a page-0 search.
     */
    private val song = runBlocking { c.kuwoApi.search("晴空之下", 0) }.first()
    private val name = "晴空之下 - 林小雨" // naming 0: 歌名 - 作者

    /** The database and the settings store live as long as the process: each test starts and ends with them empty. */
    @Before @After
    fun reset() {
        // Room does not allow clearAllTables on the main thread, which is the test thread here,
        // hence the IO dispatcher.
        runBlocking(Dispatchers.IO) { c.db.clearAllTables() }
        runBlocking { getDataStore(app).edit { it.clear() } }
    }

    private fun quality(label: String) = song.qualities.first { it.label == label }
    private fun file(path: String) = File(base, path)
    private fun tracks() = runBlocking { c.downloadDao.getTracks(song.songId) }

    /** Starts one download as MainViewModel does and waits for its job to end. */
    private fun download(label: String, overwrite: Boolean = false, s: Song = song): DownloadProgress {
        // The ticket carries no edited metadata, the base folder and naming scheme 0, which gives
        // the name above.
        dm.start(DownloadTicket(s, quality(label), null, base, 0, overwrite))
        val end = System.currentTimeMillis() + 30_000
        // Polls every 20 ms; check throws once 30 s pass without the job ending.
        while (dm.isDownloading(s.songId, label)) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
        return dm.progressFor(s.songId, label)
    }

    /** Without chosen metadata the tags come from the song, the lyric from Kuwo (the dialog's edited metadata: DownloadDialogTest). */
    @Test
    fun downloadWithoutMetaTagsFromTheSongAndRecordsEachQuality() {
        // Turns on the .lrc file written next to the audio.
        runBlocking { c.settingsRepo.setLyricLrcSidecar(true) }
        for (label in listOf("超清", "高清")) {
            val f = file("$label/$name.mp3")
            assertEquals(f.path, download(label).filePath)
            val tag = AudioFileIO.read(f).tag
            assertEquals(listOf("晴空之下", "林小雨", "四季", "来源: 酷我"),
                listOf(FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.COMMENT).map { tag.getFirst(it) })
            val read = TagReader.read(f)
            assertTrue(read.lyric!!.contains("[00:01.50]推开窗 风吹过街角"))
            assertNotNull(read.coverBytes)
            // The .lrc file holds exactly the lyric embedded in the tags.
            assertEquals(read.lyric, file("$label/$name.lrc").readText())
        }
        assertEquals("晴空之下", runBlocking { c.downloadDao.getSong(song.songId) }!!.name)
        // There is one track record per quality, each pointing at its own folder's file.
        assertEquals(mapOf("超清" to file("超清/$name.mp3").path, "高清" to file("高清/$name.mp3").path),
            tracks().associate { it.qualityLabel to it.filePath })
        assertNotNull(dm.coverFile(song.songId))
    }

    @Test
    fun leftoverPartResumesWithRange() {
        val url = runBlocking { c.portal.downloadUrl(song, quality("高清")) }
        val full = Network.client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        // The left-over head carries a mark in a frame's zero padding, which only a resumed download keeps.
        val head = full.copyOf(1000).also { it[500] = 0x55 }
        file("高清").mkdirs()
        // The partial file sits beside the target path with a .part suffix.
        File(file("高清/$name.mp3").path + ".part").writeBytes(head)
        val p = download("高清")
        val bytes = file("高清/$name.mp3").readBytes()
        val expected = head + full.copyOfRange(1000, full.size)
        // Only the tail is compared, because bytes written ahead of the audio, such as tags, may
        // differ from the served stream.
        assertArrayEquals(expected, bytes.copyOfRange(bytes.size - expected.size, bytes.size))
        assertFalse(File(p.filePath + ".part").exists())
    }

    @Test
    fun existingFileGetsNumberedNameUnlessOverwritten() {
        val old = file("高清/$name.mp3").apply { parentFile!!.mkdirs(); writeText("old") }
        // The taken name makes the download pick the first free numbered name and leave the old
        // file untouched.
        assertEquals(file("高清/$name (1).mp3").path, download("高清").filePath)
        assertEquals("old", old.readText())
        // With overwrite, the old path is reused and replaced by the full download, so no (2) name
        // appears.
        assertEquals(old.path, download("高清", overwrite = true).filePath)
        assertTrue(old.length() > 1000)
        assertFalse(file("高清/$name (2).mp3").exists())
        // One record per song and quality, for the latest file.
        assertEquals(listOf(old.path), tracks().map { it.filePath })
    }

    @Test
    fun fixExtensionRenamesByContentToAFreeName() {
        // The stand-in serves MP3 bytes under 无损's .flac.
        assertEquals(file("无损/$name.mp3").path, download("无损").filePath)
        assertFalse(file("无损/$name.flac").exists())
        assertEquals(file("无损/$name.mp3").path, tracks().single().filePath)
        // Once the renamed .mp3 exists, the next download of the same quality moves to the
        // numbered name.
        assertEquals(file("无损/$name (1).mp3").path, download("无损").filePath)
    }

    @Test
    fun songWithoutStreamFailsAndLeavesNoRecord() {
        // An id the server does not know yields no download URL.
        val p = download("高清", s = song.copy(songId = "999"))
        assertTrue(p.failed)
        assertEquals("获取下载地址失败(可能无版权)", p.error)
        // The failed job stores no song row.
        assertNull(runBlocking { c.downloadDao.getSong("999") })
    }
}
