package com.torvolin.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.torvolin.app.App
import com.torvolin.app.AppContainer
import com.torvolin.app.Host
import com.torvolin.app.MainActivity
import com.torvolin.app.ui.viewmodel.MainViewModel
import com.torvolin.app.util.LogStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The 搜索 tab's jobs against the music stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    init { Host.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val container get() = (rule.activity.application as App).container

    /** Lets the main looper's clock and the IO threads run until [done] holds. */
    private fun until(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        assertTrue("timed out", done())
    }

    /** The settings store is one per process and outlives a test: each starts and ends on the defaults. */
    @Before @After
    fun defaults() {
        runBlocking { container.settingsRepo.clearSearchHistory(); container.settingsRepo.setDefaultSource("kuwo") }
    }

    private fun freshVm() =
        MainViewModel(container).also { vm -> until { vm.searchHistory.value.isEmpty() && vm.selectedSource.value == "kuwo" } }

    private fun searchWith(vm: MainViewModel, kw: String) {
        vm.onQueryChange(kw); vm.doSearch(); until { !vm.searching.value }
    }

    @Test
    fun suggestSearchAndPreviewASong() {
        val vm = freshVm()
        vm.onQueryChange("林小")
        until { vm.suggestions.value.isNotEmpty() }
        assertEquals(listOf("晴空之下", "四季", "林小雨", "星河漫步"), vm.suggestions.value.map { it.keyword })
        searchWith(vm, "林小雨")
        assertEquals(emptyList<Any>(), vm.suggestions.value)
        assertEquals(listOf("kuwo:101:晴空之下", "kuwo:103:星河漫步"), vm.results.value.map { "${it.source}:${it.songId}:${it.name}" })
        // A result plays at once at 48k.
        vm.playSearchResult(vm.results.value[0])
        until { container.playerManager.current.value != null }
        val item = container.playerManager.current.value!!
        assertEquals("kuwo::101", item.songId)
        assertTrue(item.filePath, item.filePath.contains("/stream/101/48."))
        assertEquals(vm.results.value[0].picUrl, item.coverUrl)
    }

    @Test
    fun historyKeepsTwentyNewestFirstWithoutDuplicates() {
        val vm = freshVm()
        for (i in 1..22) searchWith(vm, "k$i")
        searchWith(vm, " k5 ")
        val lastLog = LogStore.all().last()
        searchWith(vm, "   ")
        assertEquals("a blank query searches nothing", lastLog, LogStore.all().last())
        until { vm.searchHistory.value.firstOrNull() == "k5" }
        assertEquals(listOf("k5") + (22 downTo 3).map { "k$it" }.minus("k5"), vm.searchHistory.value)
        vm.clearSearchHistory()
        until { vm.searchHistory.value.isEmpty() }
    }

    @Test
    fun sourceChipsShowCachedResultsAndTheChoiceOutlivesARestart() {
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        val field = rule.onNode(hasSetTextAction())
        // The log keeps its newest 500 lines: start it empty so that no count drops by eviction.
        LogStore.clear()
        fun searches(tag: String) = LogStore.all().count { it.contains("[$tag] search count=") }
        // Typed but not submitted: a chip searches its own source alone.
        field.performTextInput("夜航船")
        val kuwo = searches("Kuwo")
        rule.onNodeWithText("咪咕").performClick()
        until { vm.results.value.isNotEmpty() }
        assertEquals(listOf("migu:mg102"), vm.results.value.map { "${it.source}:${it.songId}" })
        assertEquals(kuwo, searches("Kuwo"))
        field.performImeAction()
        until { !vm.searching.value && vm.results.value.isNotEmpty() }
        // Netease's stand-in answers nothing; its chip keeps the others within reach, and the
        // others come from the search just made.
        val kugou = searches("Kugou")
        rule.onNodeWithText("网易云").performClick()
        rule.onNodeWithText("点击搜索框开始搜索").assertExists()
        rule.onNodeWithText("酷狗").performClick()
        // Each chip's choice is saved and read back: wait until the last one is what the store holds.
        until { vm.results.value.firstOrNull()?.source == "kugou" && runBlocking { container.settingsRepo.defaultSourceFlow.first() } == "kugou" }
        rule.waitForIdle()
        rule.onNodeWithText("海港乐队").assertExists()
        assertEquals(listOf("kugou:kg102"), vm.results.value.map { "${it.source}:${it.songId}" })
        assertEquals(kugou, searches("Kugou"))
        val restarted = AppContainer(rule.activity.application).createMainViewModel()
        until { restarted.selectedSource.value == "kugou" }
    }
}
