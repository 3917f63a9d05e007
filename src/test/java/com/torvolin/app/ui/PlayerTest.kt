/*
 * Exercises playback under Robolectric: search results and ready-made queues are played through
 * the app's player manager, and the tests check the full player, mini player, lyric highlighting,
 * pausing, seeking, repeat modes, quality switching, the PlaybackService notification and
 * PlayerViewModel's quality options. UI steps use Compose semantics, including content
 * descriptions and the SetProgress and GetTextLayoutResult actions. Outcomes are read from the
 * player manager's flows such as isPlaying, positionMs, currentIndex and current. Playback runs on
 * the player's own threads while the main looper is paused, so runUntil and runFor advance it in
 * 10 ms steps until a condition holds.
 */
package com.torvolin.app.ui

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.TextLayoutResult
import com.torvolin.app.App
import com.torvolin.app.Host
import com.torvolin.app.MainActivity
import com.torvolin.app.PlaybackService
import com.torvolin.app.data.local.DownloadSong
import com.torvolin.app.data.local.DownloadTrack
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.QualityJson
import com.torvolin.app.data.player.PlayQueueItem
import com.torvolin.app.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class PlayerTest {
    /**
     * Kotlin runs initializers in declaration order, so this runs before the rule property below
     * is created, once for each test instance.
     */
    init { Host.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter that goes through the current activity's application on every use.
     */
    private val container get() = (rule.activity.application as App).container
    private val player get() = container.playerManager
    /**
     * Two Kuwo entries whose paths end in /128.mp3; after a switch to 超清, the tests expect the
     * second entry's path to end in /stream/102/320.mp3.
     */
    private val queue get() = listOf(
        PlayQueueItem("kuwo::101", "晴空之下", "林小雨", "", "${Host.origin}/stream/101/128.mp3"),
        PlayQueueItem("kuwo::102", "夜航船", "海港乐队", "", "${Host.origin}/stream/102/128.mp3"),
    )

    /** The chosen source chip is remembered process-wide: each test ends on the default one. */
    @After
    fun defaultSource() {
        // Runs after every test, so a chip picked in one test, such as 酷狗, does not become the
        // next test's default.
        runBlocking { container.settingsRepo.setDefaultSource("kuwo") }
    }

    /** Lets the clock run in small steps, so the player's own threads keep pace, until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // A 20 s wall-clock limit; each round advances the main looper by 10 ms and then sleeps 2
        // ms so the player's threads can keep pace.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        rule.waitForIdle()
    }

    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Waits through runUntil rather than a plain sleep, so main-looper work keeps running;
        // pause and repeat-off checks use it to show that nothing changes.
        runUntil { System.currentTimeMillis() >= end }
    }

    private fun highlighted(line: String): Boolean {
        val layout = mutableListOf<TextLayoutResult>()
        // Asks the lyric line for its TextLayoutResult, which carries the text style the line was
        // drawn with.
        rule.onNodeWithText(line).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // Only a line drawn at full color alpha counts as the current one; any lower alpha means
        // another line.
        return layout[0].layoutInput.style.color.alpha == 1f
    }

    /** Plays [label] from the quality dialog, whose rows each hold a label, "<label> <bitrate> · <size>" and 播放. */
    private fun playQuality(label: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        // Finds the row whose bitrate text starts with the label and a space. With rows 流畅, 高清 and
        // 超清, the label 超清 matches index 2, so the third 播放 is pressed. This assumes one 播放 per
        // row, in row order.
        val row = rule.onAllNodesWithText("kbps", substring = true).fetchSemanticsNodes()
            .indexOfFirst { it.config[SemanticsProperties.Text][0].text.startsWith("$label ") }
        rule.onAllNodesWithText("播放")[row].performClick()
    }

    private fun press(description: String) = rule.onNodeWithContentDescription(description).performClick()

    private fun swipeUpOnTheBar() =
        rule.onNodeWithText("搜索").performTouchInput { swipe(center, Offset(center.x, -300f), 300) }

    @Test
    fun aSearchResultPlaysWithItsLyricInStepAndPausesSeeksAndSwitchesQuality() {
        rule.onNode(hasSetTextAction()).performTextInput("晴空")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("⋯").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("晴空之下").performClick()
        // Waits until 1.6 s of playback, by which point the first lyric line below is the
        // highlighted one and the title line is not.
        runUntil { player.positionMs.value >= 1600 }
        // The result row and the player's title and artist; the default quality is named.
        rule.onAllNodesWithText("晴空之下").assertCountEquals(2)
        rule.onAllNodesWithText("林小雨").assertCountEquals(2)
        rule.onNodeWithText("流畅").assertExists()
        assertTrue(highlighted("推开窗 风吹过街角"))
        assertFalse(highlighted("晴空之下 - 林小雨"))

        // More than one 暂停 button can be in the tree; the last one is pressed.
        rule.onAllNodesWithContentDescription("暂停").onLast().performClick()
        runUntil { !player.isPlaying.value }
        val paused = player.positionMs.value
        runFor(500)
        // While paused, the position stays where it stopped over 500 ms of running looper.
        assertEquals(paused, player.positionMs.value)

        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.7f) }
        assertTrue(highlighted("我们走在晴空之下"))

        rule.onNodeWithText("流畅").performClick()
        playQuality("超清")
        runUntil { player.isPlaying.value }
        rule.onNodeWithText("超清").assertExists()
        // After the switch, the path ends in /320.mp3, the file the 超清 choice leads to.
        assertTrue(player.current.value!!.filePath.endsWith("/320.mp3"))
    }

    @Test
    fun aKugouResultPlaysTheQualityChosenInThePlayer() {
        rule.onNode(hasSetTextAction()).performTextInput("夜航")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("⋯").fetchSemanticsNodes().isNotEmpty() }
        // Switches the results to the Kugou source before the song is tapped.
        rule.onNodeWithText("酷狗").performClick()
        rule.onNodeWithText("夜航船").performClick()
        runUntil { player.isPlaying.value }
        // Queue ids take the form "<source>::<id>".
        assertEquals("kugou::kg102", player.current.value!!.songId)
        // The player rebuilds the song from its id alone, without the hashes its search result had.
        rule.onNodeWithText("流畅").performClick()
        playQuality("超清")
        // The new path still leads to 夜航船's 320 stream, although the player had only the song id
        // to work from.
        runUntil { player.current.value!!.filePath.endsWith("/stream/102/320.mp3") }
        rule.onNodeWithText("超清").assertExists()
    }

    @Test
    fun theMiniPlayerPausesAndOpensThePlayerAndBackOrADragDownClosesIt() {
        // playQueue is called on the UI thread, starting at index 0.
        rule.runOnUiThread { player.playQueue(queue, 0) }
        runUntil { player.isPlaying.value }
        press("暂停")
        runUntil { !player.isPlaying.value }
        press("播放")
        runUntil { player.isPlaying.value }

        swipeUpOnTheBar()
        rule.onNodeWithContentDescription("关闭").assertExists()
        // Back closes the full player, so its 关闭 button leaves the tree.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("关闭").assertDoesNotExist()
        swipeUpOnTheBar()
        // A 600 px drag down from the title closes the player, just as back does.
        rule.onNodeWithText("晴空之下").performTouchInput { swipe(center, center + Offset(0f, 600f), 300) }
        rule.onNodeWithContentDescription("关闭").assertDoesNotExist()
    }

    @Test
    fun previousAndNextMoveInTheQueueAndRepeatDecidesWhatNextDoesAtItsEnd() {
        rule.runOnUiThread { player.playQueue(queue, 0) }
        swipeUpOnTheBar()
        press("下一首")
        runUntil { player.currentIndex.value == 1 }
        rule.onNodeWithText("夜航船").assertExists()
        press("上一首")
        runUntil { player.currentIndex.value == 0 }
        press("下一首")
        runUntil { player.currentIndex.value == 1 }

        // Off: the last track stays; all: it wraps to the first. The cycle is off, all, one, off.
        press("下一首")
        // With repeat off, 下一首 on the last entry leaves the index at 1 over 300 ms.
        runFor(300)
        assertEquals(1, player.currentIndex.value)
        // The repeat button's content description names the current mode, and each press moves it
        // to the next mode.
        press("顺序播放")
        press("下一首")
        runUntil { player.currentIndex.value == 0 }
        press("列表循环")
        press("单曲循环")
        // Three presses bring the cycle back to 顺序播放.
        rule.onNodeWithContentDescription("顺序播放").assertExists()

        // A quality switch on the second entry keeps that entry.
        press("下一首")
        runUntil { player.currentIndex.value == 1 }
        rule.onNodeWithText("音质").performClick()
        playQuality("超清")
        runUntil { player.current.value!!.filePath.endsWith("/stream/102/320.mp3") }
        assertEquals(1, player.currentIndex.value)
        rule.onNodeWithText("夜航船").assertExists()
    }

    @Test
    fun theNotificationShowsTheTrackAndItsThreeActionsActOnThePlayer() {
        rule.runOnUiThread { player.playQueue(queue, 0) }
        runUntil { player.isPlaying.value }
        // The service intent that playback started is taken from the application and used to build
        // the service by hand, so its onStartCommand can be called directly below.
        val started = shadowOf(rule.activity.application).nextStartedService
        val service = Robolectric.buildService(PlaybackService::class.java, started).create().get()
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        fun shown() = notifications.allNotifications.single()
        runUntil { notifications.allNotifications.isNotEmpty() }
        assertEquals("晴空之下", shown().extras.getCharSequence("android.title").toString())
        // Taps an action by sending its PendingIntent's saved intent straight to onStartCommand,
        // with flags 0 and start id 2.
        fun tap(action: String) = service.onStartCommand(
            shadowOf(shown().actions.single { it.title == action }.actionIntent).savedIntent, 0, 2,
        )

        // The middle action's title follows the play state: 暂停 while playing, 播放 while paused.
        assertEquals(listOf("上一首", "暂停", "下一首"), shown().actions.map { it.title })
        tap("下一首")
        runUntil { player.currentIndex.value == 1 && shown().extras.getCharSequence("android.title").toString() == "夜航船" }
        tap("上一首")
        runUntil { player.currentIndex.value == 0 }
        // Going back resumes playback, and the middle action returns to 暂停.
        runUntil { player.isPlaying.value && shown().actions[1].title == "暂停" }
        tap("暂停")
        runUntil { !player.isPlaying.value && shown().actions[1].title == "播放" }
    }

    @Test
    fun withNothingLoadedTheServiceTakesItsNotificationDownAndStops() {
        // Built and created with no intent while nothing is playing.
        val service = shadowOf(Robolectric.buildService(PlaybackService::class.java).create().get())
        rule.waitForIdle()
        assertTrue(service.isForegroundStopped && service.notificationShouldRemoved && service.isStoppedBySelf)
    }

    @Test
    fun qualityChoicesAreTheSongsOwnThenTheMissingDefaultsAndDownloadsPlayTheirFile() = runBlocking {
        // The 超清 record points at this 16-byte file, so it counts as a local copy.
        val file = File(rule.activity.filesDir, "超清.mp3").apply { writeBytes(ByteArray(16)) }
        // The song's own list repeats 超清, at 320 and at 192.
        val own = listOf(
            Quality("超清", 320, "mp3", "mp3", "7.6Mb", "320kbps"),
            Quality("母带", 4000, "flac", "flac", "", "4000kbps"),
            Quality("超清", 192, "mp3", "mp3", "", "192kbps"),
            Quality("高清", 128, "mp3", "mp3", "3.1Mb", "128kbps"),
        )
        container.downloadDao.insertSong(DownloadSong("101", "晴空之下", "林小雨", qualitiesJson = QualityJson.toJson(own)))
        container.downloadDao.insertTrack(DownloadTrack(songId = "101", qualityLabel = "超清", bitrate = "320kbps", filePath = file.path))
        // A record whose file is gone plays from the stream again.
        container.downloadDao.insertTrack(DownloadTrack(songId = "101", qualityLabel = "高清", filePath = "/gone/高清.mp3"))

        val options = PlayerViewModel(container).allOptions("101")
        // The song's own labels come first in their order, with the repeated 超清 kept once. The
        // defaults it lacks, 无损 and 流畅, follow at the end.
        assertEquals(listOf("超清", "母带", "高清", "无损", "流畅"), options.map { it.quality.label })
        // Only the 超清 option, whose record points at an existing file, has a local path.
        assertEquals(listOf(file.path, null, null, null, null), options.map { it.localPath })
        // 高清 keeps the size from the song's own list.
        assertEquals("3.1Mb", options[2].quality.size)
    }
}
