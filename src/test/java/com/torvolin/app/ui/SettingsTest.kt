/*
 * Drives the main activity under Robolectric through the settings screen and the download flow,
 * and checks that each choice survives activity recreation and changes what the app does. A
 * settings store that lives as long as the process and a temp folder for each instance are wiped
 * before and after every test, so the tests share no state. Helpers poll the Compose tree for text
 * and switch a setting by clicking its current label, then the new one. Another helper reads a
 * pixel of the rendered window to tell the light theme from the dark one.
 */
package com.torvolin.app.ui

import android.app.Activity
import android.app.AppOpsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.torvolin.app.App
import com.torvolin.app.Host
import com.torvolin.app.MainActivity
import com.torvolin.app.data.local.NamingRule
import com.torvolin.app.data.local.getDataStore
import com.torvolin.app.util.LogStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    init { Host.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The nanoTime suffix gives each test instance its own folder, so files left by another run
     * are not counted.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "settings-" + System.nanoTime())

    // The settings store lives as long as the process, so each test starts and ends with it empty.
    @Before @After
    fun reset() {
        // runBlocking returns only once the clear has been written, so the test body never sees
        // the previous test's values.
        runBlocking { getDataStore(ApplicationProvider.getApplicationContext()).edit { it.clear() } }
        dir.deleteRecursively()
    }

    /**
     * Polls for up to 20 000 ms until any node holds the text as a substring, because stored
     * values and downloads show up later than the click that caused them.
     */
    private fun waitText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun pick(current: String, choice: String) {
        // Waiting on the current label proves the stored value has loaded; the last wait proves
        // the new value is shown.
        waitText(current)
        rule.onNodeWithText(current).performScrollTo().performClick()
        rule.onNodeWithText(choice).performClick()
        waitText(choice)
    }

    /** Blue of the top bar: LegacyBlue in the light theme, grey in the dark one. */
    private fun topBarBlue(): Int {
        // waitForIdle lets the last recomposition reach the window before the decor view is drawn
        // into the bitmap. The blue channel is then read at the horizontal centre, 4 px from the
        // top: a 1080-px-wide window is sampled at (540, 4).
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return Color.blue(bitmap.getPixel(view.width / 2, 4))
    }

    @Test
    fun changesHoldAfterRestartAndTakeEffect() {
        rule.onNodeWithText("设置").performClick()
        // In the light theme the blue channel is above 200. After dark mode is picked it must fall
        // below 100.
        assertTrue(topBarBlue() > 200)
        pick("跟随系统", "深色模式")
        assertTrue(topBarBlue() < 100)
        pick("作者 - 歌名", "仅歌名")
        pick("覆盖滑动", "淡入淡出")
        rule.onNodeWithText("/sdcard/fan-music").performScrollTo().performTextReplacement(dir.path)
        rule.onNodeWithText("保存路径").performClick()
        // The second toggleable node on the page; it is checked again after recreation.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.onNodeWithText("授权").performScrollTo().performClick()
        // The host's part: the system page grants all-files access over the phone's storage and returns.
        ShadowEnvironment.addExternalDir("sdcard")
        // Grants the all-files app op for this app's uid, then returns RESULT_OK for the intent
        // the activity last started for a result. The label must then read as granted.
        val app = rule.activity.application as App
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }
        waitText("存储权限：已授权")

        // Recreation discards the activity's UI state, so every value checked afterwards has to
        // come back from what was stored.
        rule.activityRule.scenario.recreate()
        for (text in listOf("深色模式", "仅歌名", dir.path, "淡入淡出", "存储权限：已授权")) waitText(text)
        rule.onAllNodes(isToggleable())[1].assertIsOn()
        assertTrue(topBarBlue() < 100)

        // The next navigation fades: the about page stands in place while it comes in.
        rule.onNodeWithText("关于").performScrollTo()
        // With the clock frozen, advancing 140 ms stops inside the transition. The version text's
        // bounds at that moment must equal its bounds once the transition has settled, so the page
        // did not move in.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("关于").performClick()
        rule.mainClock.advanceTimeBy(140)
        val during = rule.onNodeWithText("版本 1.0").fetchSemanticsNode().boundsInRoot
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("TorvoLin").assertIsDisplayed()
        assertEquals(rule.onNodeWithText("版本 1.0").fetchSemanticsNode().boundsInRoot, during)
    }

    @Test
    fun nextDownloadFollowsTheSettingsAndTheLogShowsIt() {
        // Settings are written through the repository rather than the UI, so only the download's
        // use of them is under test.
        val repo = (rule.activity.application as App).container.settingsRepo
        runBlocking { repo.setNaming(NamingRule.NAME_ONLY); repo.setDownloadPath(dir.path); repo.setLyricLrcSidecar(true) }
        rule.onNode(hasSetTextAction()).performTextInput("晴空")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitText("⋯")
        rule.onAllNodesWithText("⋯")[0].performClick()
        // Auto-fill is on unless switched off: the dialog brings the first metadata match.
        waitText("林小雨 · 四季")
        rule.onNodeWithText("流畅").performClick()
        rule.onNodeWithText("开始下载").performClick()
        // The file sits under the folder 流畅, matching the quality picked above. With name-only
        // naming, its name is just the song title.
        val song = File(dir, "流畅/晴空之下.mp3")
        // The log entry ending in 完成 and the path marks the finished download; the .lrc sidecar is
        // checked next to it.
        rule.waitUntil(20_000) { LogStore.all().any { it.endsWith("完成 ${song.path}") } }
        assertTrue(File(dir, "流畅/晴空之下.lrc").exists())

        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("日志").performScrollTo().performClick()
        // The log is a lazy list, so the entry has to be scrolled into composition before it can
        // be asserted.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("完成 ${song.path}", substring = true))
        rule.onNodeWithText("完成 ${song.path}", substring = true).assertIsDisplayed()
    }
}
