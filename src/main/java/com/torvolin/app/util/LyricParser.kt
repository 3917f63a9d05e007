package com.torvolin.app.util

/**
 * Parses LRC lyric text ([mm:ss.xx] time stamps) into lines ordered by time.
 */
object LyricParser {
    /** One lyric line; timeMs is -1 for a line of a lyric that carries no stamps at all. */
    data class Line(val timeMs: Long, val text: String)

    /** One stamp at the start of the text: minutes, seconds, optional 1-3 fraction digits. */
    private val stamp = Regex("""^\[(\d+):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    /** An ID tag such as [ti:...], [ar:...] or [offset:...]. */
    private val tag = Regex("""^\[[A-Za-z#]+:[^\]]*]$""")

    /**
     * Each stamp at the start of a line gives the text after the stamps at that time, so
     * "[00:01.00][00:30.00]x" yields two lines. Lines without a stamp (ID tags, plain text) are
     * left out; a lyric without any stamp is kept as untimed lines in its own order. Timed lines
     * are sorted by time, and equal times keep their order in the text.
     */
    fun parse(text: String): List<Line> {
        val timed = mutableListOf<Line>()
        val untimed = mutableListOf<Line>()
        for (raw in text.lines()) {
            var rest = raw.trim()
            val times = mutableListOf<Long>()
            while (true) {
                val m = stamp.find(rest) ?: break
                val (min, sec, frac) = m.destructured
                // "5" is 500 ms, "05" is 50 ms, "005" is 5 ms.
                val ms = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').toLong()
                times.add(min.toLong() * 60_000 + sec.toLong() * 1000 + ms)
                rest = rest.substring(m.value.length)
            }
            if (times.isNotEmpty()) {
                times.forEach { timed.add(Line(it, rest.trim())) }
            } else if (rest.isNotEmpty() && !tag.matches(rest)) {
                untimed.add(Line(-1, rest))
            }
        }
        return if (timed.isEmpty()) untimed else timed.sortedBy { it.timeMs }
    }

    /** Index of the last line whose time has been reached at positionMs; -1 when none. */
    fun activeIndex(lines: List<Line>, positionMs: Long): Int =
        lines.indexOfLast { it.timeMs in 0..positionMs }
}
