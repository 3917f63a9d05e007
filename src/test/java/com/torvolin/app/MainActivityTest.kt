/*
 * Launches MainActivity under Robolectric and checks that it opens on the search page, then that
 * clicking each bottom tab label brings up a text from that tab's page.
 */
package com.torvolin.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnSearchAndEachTabShowsItsPage() {
        rule.onNodeWithText("TorvoLin").assertIsDisplayed()
        // Ending on 搜索 checks that the start page can be reached again.
        for ((tab, page) in listOf("列表" to "播放列表", "下载" to "下载管理", "设置" to "保存路径", "搜索" to "TorvoLin")) {
            rule.onNodeWithText(tab).performClick()
            rule.onNodeWithText(page).assertIsDisplayed()
        }
    }
}
