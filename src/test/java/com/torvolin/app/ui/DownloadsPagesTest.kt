/*
 * Drives the 下载 tab, the download detail page and the 列表 tab of MainActivity under Robolectric,
 * over songs each test first downloads through DownloadManager into a music folder under the app's
 * files directory. The download helper finds a catalog song through the Kuwo API and starts one
 * DownloadTicket per quality label, waiting on the manager's progress before starting the next.
 * The tests then open a tab and act on rows through their 更多 menus, dialogs and text field. They
 * check the semantics tree together with the state behind it: DownloadDao rows, audio files and
 * .lrc sidecars on disk, tags read with jaudiotagger, toasts, started intents and the player
 * manager.
 */
package com.torvolin.app.ui

import android.content.Intent
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import com.torvolin.app.App
import com.torvolin.app.Host
import com.torvolin.app.MainActivity
import com.torvolin.app.data.download.DownloadTicket
import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.data.local.getDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** 下载 tab, download detail and 列表 tab, over songs downloaded from the stand-in by DownloadManager. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class DownloadsPagesTest {
    /**
     * Kotlin runs initializers in declaration order, so this runs before the rule property below
     * is created, once for each test instance.
     */
    init { Host.start() }

    /**
     * Launches MainActivity for each test; c and base reach the container and files directory
     * through this activity, so they can only be read while a test runs.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value: every use goes through the current activity's application.
     */
    private val c get() = (rule.activity.application as App).container
    /**
     * Both start and download pass this path, so files land under <filesDir>/music, where the
     * assertions look for them.
     */
    private val base get() = File(rule.activity.filesDir, "music").path

    /**
     * Clears first, so nothing left earlier in the process can reach this test. It then turns on
     * the .lrc sidecar that lrc() and the deletion checks expect.
     */
    @Before
    fun start() {
        reset()
        runBlocking { c.settingsRepo.setDownloadPath(base); c.settingsRepo.setLyricLrcSidecar(true) }
    }

    /** The database and the settings store live as long as the process: each test starts and ends with them empty. */
    @After
    fun reset() {
        val db = c.db
        // clearAllTables runs on Dispatchers.IO because Room rejects it on the main thread. db is
        // read on the test thread before the switch.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        runBlocking { getDataStore(rule.activity).edit { it.clear() } }
    }

    /**
     * Polls done, each round advancing the paused main looper by 10 ms so posted work and Room's
     * callbacks run, and fails after 30 s of wall-clock time. waitForIdle at the end lets Compose
     * settle before the caller asserts.
     */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        rule.waitForIdle()
    }

    private fun tracks(songId: String) = runBlocking { c.downloadDao.getTracks(songId) }
    /**
     * Swaps the audio file's extension for .lrc in the same folder: /m/a.mp3 gives /m/a.lrc.
     */
    private fun lrc(t: DownloadTrack) = File(t.filePath).let { File(it.parentFile, it.nameWithoutExtension + ".lrc") }

    /** Downloads the catalog song [name] at [labels], one after another, as the download dialog starts them. */
    private fun download(name: String, vararg labels: String): Map<String, DownloadTrack> {
        // Uses the first page of results and the exact name; a name with no match throws
        // NoSuchElementException.
        val song = runBlocking { c.kuwoApi.search(name, 0) }.first { it.name == name }
        for (l in labels) {
            // The quality is looked up by label among the song's own qualities, so a label the
            // song lacks throws here.
            c.downloadManager.start(DownloadTicket(song, song.qualities.first { it.label == l }, null, base, 0))
            // Each quality finishes before the next one starts, so downloads never overlap and the
            // songs complete in call order.
            runUntil { c.downloadManager.progressFor(song.songId, l).done }
        }
        // Keyed by quality label, so a test can read one track's file path by label.
        return tracks(song.songId).associateBy { it.qualityLabel }
    }

    private fun openTab(tab: String) { rule.onNodeWithText(tab).performClick(); rule.waitForIdle() }
    private fun menu(index: Int, item: String) {
        // The index counts every 更多 button in tree order, which is the row order on the page.
        rule.onAllNodesWithContentDescription("更多")[index].performClick()
        rule.onNodeWithText(item).performClick()
    }
    /**
     * Keeps the arguments that have a node with exactly that text, in argument order. Comparing
     * the result with a list therefore checks which names are present, not where they sit on
     * screen.
     */
    private fun shown(vararg names: String) = names.filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    /** Room hands a changed table to the pages from its own threads: wait for [text] to show. */
    private fun appears(text: String) = runUntil { shown(text).isNotEmpty() }

    @Test
    fun downloadsListShowsQualitiesSortsAndFilters() {
        // Downloaded in this order, so 晴空之下 is the newest and 夜航船 the oldest.
        download("夜航船", "高清", "流畅"); download("Morning Light", "流畅"); download("晴空之下", "流畅")
        openTab("下载")
        // A song's row joins its quality labels with " · ", so this text appears only once 夜航船's
        // two tracks have reached the page.
        appears("高清 · 流畅")
        val names = arrayOf("夜航船", "Morning Light", "晴空之下")
        // Screen order comes from each name's top edge in the root, sorted from top to bottom.
        fun order() = names.sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // The sort button shows the current sort's label: each round opens the menu through that
        // label and then picks the next sort.
        var current = "按下载时间"
        for ((sort, expected) in listOf(
            "歌名 A-Z" to listOf("Morning Light", "夜航船", "晴空之下"),
            "歌名 Z-A" to listOf("晴空之下", "夜航船", "Morning Light"),
            "按歌手" to listOf("Morning Light", "晴空之下", "夜航船"), // The Paper Boats, 林小雨, 海港乐队
            "按下载时间" to listOf("晴空之下", "Morning Light", "夜航船"), // newest first
        )) {
            rule.onNodeWithText(current).performClick()
            rule.onNodeWithText(sort).performClick()
            rule.waitForIdle()
            assertEquals(sort, expected, order())
            current = sort
        }
        // The filter matches on the artist as well as the title.
        rule.onNode(hasSetTextAction()).performTextInput("林小雨")
        assertEquals(listOf("晴空之下"), shown(*names))
        rule.onNode(hasSetTextAction()).performTextClearance()
        // The lowercase query still finds Morning Light, which the assertion below requires.
        rule.onNode(hasSetTextAction()).performTextInput("morning")
        assertEquals(listOf("Morning Light"), shown(*names))
    }

    @Test
    fun rowMenuDeletesSongAfterConfirming() {
        val t = download("晴空之下", "流畅", "高清").values
        // The cover is stored per song id, and 101 is 晴空之下's id.
        assertNotNull(c.downloadManager.coverFile("101"))
        openTab("下载")
        appears("晴空之下")
        menu(0, "删除")
        rule.onNodeWithText("确定删除「晴空之下」的全部音质文件与下载记录吗？").assertExists()
        // Before confirming, both qualities' files and sidecars still exist: the dialog alone
        // deletes nothing.
        assertTrue(t.all { File(it.filePath).exists() && lrc(it).exists() })
        rule.onNodeWithText("删除").performClick()
        // Deletion runs off the main thread: wait for the song row to leave the database.
        runUntil { runBlocking { c.downloadDao.getSong("101") } == null }
        assertTrue(tracks("101").isEmpty())
        assertFalse(t.any { File(it.filePath).exists() || lrc(it).exists() })
        assertNull(c.downloadManager.coverFile("101"))
        appears("还没有下载的歌曲")
    }

    @Test
    fun rowMenuRewritesTagsWithAToast() {
        val f = File(download("晴空之下", "流畅").getValue("流畅").filePath)
        // Strips every tag from the file, so the rewrite below has to restore title, lyric and
        // artwork.
        AudioFileIO.delete(AudioFileIO.read(f))
        openTab("下载")
        appears("晴空之下")
        menu(0, "补写歌词/封面")
        // The outcome is reported only as a toast, so the test waits on the latest toast's text.
        runUntil { ShadowToast.getTextOfLatestToast() == "已补写歌词/封面" }
        val tag = AudioFileIO.read(f).tag
        assertEquals("晴空之下", tag.getFirst(FieldKey.TITLE))
        assertTrue(tag.getFirst(FieldKey.LYRICS).contains("推开窗"))
        assertNotNull(tag.firstArtwork)
        // With no file left on disk there is nothing to rewrite.
        f.delete()
        menu(0, "补写歌词/封面")
        runUntil { ShadowToast.getTextOfLatestToast() == "补写失败，见日志" }
    }

    @Test
    fun rowMenuDownloadsAFurtherQuality() {
        download("晴空之下", "流畅")
        openTab("下载")
        appears("晴空之下")
        menu(0, "补下载")
        runUntil { rule.onAllNodesWithText("开始下载").fetchSemanticsNodes().isNotEmpty() }
        // A quality that is already downloaded shows in the dialog but cannot be picked.
        rule.onNode(hasText("流畅") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        rule.onNode(hasText("超清") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("开始下载").performClick()
        // Waits for both the track record and its file on disk.
        runUntil { tracks("101").any { it.qualityLabel == "超清" && File(it.filePath).exists() } }
        appears("流畅 · 超清")
    }

    @Test
    fun detailOpensAFileAndDeletesOneAfterConfirming() {
        val t = download("夜航船", "流畅", "高清")
        openTab("下载")
        appears("夜航船")
        rule.onNodeWithText("夜航船").performClick()
        appears("高清")
        // Rows go by quality label: 流畅, then 高清.
        rule.onAllNodesWithContentDescription("播放")[0].performClick()
        val open = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("audio/mpeg", open.type)
        // The receiving app gets a read grant on the content URI.
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Querying the URI's OpenableColumns.SIZE column gives the downloaded file's length, so
        // the URI resolves to the 流畅 file.
        rule.activity.contentResolver.query(open.data!!, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(File(t.getValue("流畅").filePath).length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }

        menu(0, "删除")
        rule.onNodeWithText("确定删除「流畅」音质吗？").assertExists()
        rule.onNodeWithText("删除").performClick()
        // 102 is 夜航船's id: one of its two track records remains.
        runUntil { tracks("102").size == 1 }
        assertFalse(File(t.getValue("流畅").filePath).exists())
        assertTrue(File(t.getValue("高清").filePath).exists())
        runUntil { shown("流畅", "高清") == listOf("高清") }
    }

    @Test
    fun detailMissingFileRedownloadsOrRemovesOnlyTheRecord() {
        val t = download("夜航船", "流畅", "高清")
        t.values.forEach { File(it.filePath).delete() }
        openTab("下载")
        appears("夜航船")
        rule.onNodeWithText("夜航船").performClick()
        appears("高清")
        // With both files gone, each of the two rows is marked 已删除.
        rule.onAllNodesWithText("已删除", substring = true).assertCountEquals(2)

        // Index 1 is the 高清 row, following the same label order as the detail page.
        menu(1, "重新下载")
        runUntil { tracks("102").any { it.qualityLabel == "高清" && File(it.filePath).exists() } }
        menu(0, "移除记录")
        runUntil { tracks("102").size == 1 }
        // Only the record goes: the song and the .lrc beside the missing file stay.
        assertTrue(lrc(t.getValue("流畅")).exists())
        assertNotNull(runBlocking { c.downloadDao.getSong("102") })
        runUntil { shown("流畅", "高清") == listOf("高清") }
        rule.onAllNodesWithText("已删除", substring = true).assertCountEquals(0)
    }

    @Test
    fun playlistListsPlayableDownloadsFiltersAndPlaysOrPauses() {
        // 星河漫步 keeps its record but loses its file, so the 列表 tab must leave it out.
        File(download("星河漫步", "流畅").getValue("流畅").filePath).delete()
        // 夜航船 has two qualities; the assertion below shows the list plays the 高清 file.
        val largest = download("夜航船", "流畅", "高清").getValue("高清")
        download("晴空之下", "流畅")
        openTab("列表")
        val names = arrayOf("星河漫步", "夜航船", "晴空之下")
        runUntil { shown(*names) == listOf("夜航船", "晴空之下") }
        rule.onNode(hasSetTextAction()).performTextInput("夜航")
        assertEquals(listOf("夜航船"), shown(*names))
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("林小雨")
        assertEquals(listOf("晴空之下"), shown(*names))
        rule.onNode(hasSetTextAction()).performTextClearance()

        val pm = c.playerManager
        rule.onNodeWithText("夜航船").performClick()
        // Playback state is polled from the player manager's flows rather than from the UI.
        runUntil { pm.isPlaying.value }
        assertEquals(largest.filePath, pm.current.value?.filePath)
        // Tapping the playing song again pauses it and keeps it loaded.
        rule.onNodeWithText("夜航船").performClick()
        runUntil { !pm.isPlaying.value }
        assertEquals("夜航船", pm.current.value?.title)
        rule.onNodeWithText("晴空之下").performClick()
        runUntil { pm.isPlaying.value && pm.current.value?.title == "晴空之下" }
    }
}
