package com.torvolin.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import com.torvolin.app.App
import com.torvolin.app.Host
import com.torvolin.app.MainActivity
import com.torvolin.app.data.local.getDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The download dialog from a search result's ⋯, through MainViewModel and DownloadManager.
 * Robolectric never idles a text field inside a dialog on a window wider than 320dp
 * (robolectric#8460), and the metadata dialogs hold text fields, hence the narrower window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp")
class DownloadDialogTest {
    init { Host.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val c get() = (rule.activity.application as App).container
    private val base get() = File(rule.activity.filesDir, "music").path

    /** The database and the settings store live as long as the process: the test starts and ends with them empty. */
    @Before @After
    fun reset() {
        val db = c.db
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        runBlocking { getDataStore(rule.activity).edit { it.clear() } }
    }

    /**
     * Steps frames before looking: a dialog that shows a spinner while it fetches is otherwise not
     * recomposed after the fetch under Robolectric's paused test clock.
     */
    private fun waitFor(text: String) {
        val end = System.currentTimeMillis() + 30_000
        do {
            check(System.currentTimeMillis() < end) { "$text not shown" }
            repeat(5) { Thread.sleep(20); rule.mainClock.advanceTimeByFrame() }
        } while (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty())
    }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun downloadsEnd() = rule.waitUntil(30_000) { !c.downloadManager.isDownloading("101", "超清") && !c.downloadManager.isDownloading("101", "高清") }

    @Test
    fun qualitiesAndEditedMetadataDownloadAndReplace() {
        runBlocking {
            c.settingsRepo.setDownloadPath(base); c.settingsRepo.setNaming(0)
            c.settingsRepo.setLyricLrcSidecar(true); c.settingsRepo.setAutoFillMeta(true)
        }
        rule.onNode(hasSetTextAction()).performTextInput("晴空之下")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitFor("⋯")
        click("⋯")
        // Auto-fill picks the first match (the stand-in's Netease search is empty, so QQ's).
        waitFor("切换")
        click("林小雨 · 四季") // its details, the duration given in seconds
        rule.onNodeWithText("03:35").assertExists()
        click("关闭")
        click("开始下载")
        rule.onNodeWithText("请选择至少一个音质").assertExists()
        click("移除")
        click("开始下载")
        rule.onNodeWithText("请先搜索/选择源信息").assertExists()

        click("搜索源信息")
        waitFor("编辑")
        // A lyric taller than the lyric dialog's 420dp scrolls to its end.
        click("搜索歌词")
        waitFor("推开窗")
        assertTrue(rule.onNodeWithText("推开窗", substring = true).fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].maxValue() > 0)
        click("关闭")
        click("编辑")
        waitFor("推开窗")
        rule.onNode(hasSetTextAction() and hasText("晴空之下") and hasAnyAncestor(isDialog())).performTextReplacement("晴空之下（改）")
        click("保存")
        click("超清"); click("高清"); click("开始下载")
        downloadsEnd()
        for (label in listOf("超清", "高清")) {
            val f = File(base, "$label/晴空之下 - 林小雨.mp3")
            val tag = AudioFileIO.read(f).tag
            assertEquals(listOf("晴空之下（改）", "林小雨", "四季"), listOf(FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM).map { tag.getFirst(it) })
            assertTrue(tag.getFirst(FieldKey.LYRICS).contains("推开窗"))
            assertTrue(File(f.parentFile, "晴空之下 - 林小雨.lrc").exists())
        }
        assertEquals(setOf("超清", "高清"), runBlocking { c.downloadDao.getTracks("101") }.map { it.qualityLabel }.toSet())

        // Downloading again asks first, and 重新下载 overwrites the file in place.
        val old = File(base, "高清/晴空之下 - 林小雨.mp3").apply { writeText("old") }
        click("⋯")
        waitFor("切换")
        click("高清"); click("开始下载")
        click("重新下载")
        downloadsEnd()
        assertTrue(old.length() > 1000)
        assertFalse(File(base, "高清/晴空之下 - 林小雨 (1).mp3").exists())
    }
}
