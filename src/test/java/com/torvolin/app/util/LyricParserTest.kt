/*
 * Pins down LyricParser: parse turns LRC text into lines timed in milliseconds, and activeIndex
 * maps a playback position to one of those lines.
 */
package com.torvolin.app.util

import com.torvolin.app.util.LyricParser.Line
import org.junit.Assert.assertEquals
import org.junit.Test

class LyricParserTest {
    @Test
    fun eachStampOfALineGivesItsTextAndTimedLinesAreOrdered() {
        // [00:01.5] gives 1500 ms and [01:02.345] gives 62345 ms. A line with two stamps appears
        // once for each stamp.
        val lrc = "[ti:晴空之下]\n[00:30.00][00:01.5]副歌\n[00:01.50]第一句\n[01:02.345]尾声\n作词 林小雨"
        // Tags and unstamped lines are left out; equal times keep their order in the text.
        assertEquals(
            listOf(Line(1500, "副歌"), Line(1500, "第一句"), Line(30000, "副歌"), Line(62345, "尾声")),
            LyricParser.parse(lrc),
        )
    }

    @Test
    fun aLyricWithoutStampsKeepsItsLinesUntimedInOrder() {
        // The blank line and the tag are dropped, and untimed lines carry -1 as their time.
        assertEquals(listOf(Line(-1, "第一行"), Line(-1, "第二行")), LyricParser.parse("[ar:林小雨]\n第一行\n\n第二行"))
    }

    @Test
    fun theActiveLineIsTheLastOneReached() {
        val lines = LyricParser.parse("[00:01.00]a\n[00:03.00]b")
        // Before the first stamp the result is -1. A line counts as reached at its exact time, so
        // 1000 gives 0 and 2999 still gives 0.
        assertEquals(listOf(-1, 0, 0, 1), listOf(999L, 1000L, 2999L, 5000L).map { LyricParser.activeIndex(lines, it) })
        // A lyric without stamps has no active line, even at 5000.
        assertEquals(-1, LyricParser.activeIndex(LyricParser.parse("a\nb"), 5000))
    }
}
