/*
 * Supplies a fixed list of four quality options, from highest to lowest bitrate, with empty sizes.
 */
package com.torvolin.app.data.model

/**
 * 默认 4 档品质常量（无损 / 超清 / 高清 / 流畅）。
 */
object QualityDefaults {
    /** 默认 4 档 */
    val defaultFour: List<Quality> = listOf(
        Quality("无损", LOSSLESS_FLAC, "flac", "flac", "", "2000kbps"),
        Quality("超清", SUPER_MP3, "mp3", "mp3", "", "320kbps"),
        Quality("高清", HIGH_MP3, "mp3", "mp3", "",  "128kbps"),
        Quality("流畅", FLOW_AAC, "aac", "m4a", "",  "48kbps"),
    )

    /** 各档码率 */
    const val LOSSLESS_FLAC: Int = 2000
    /**
     * Each value equals the br field of the matching defaultFour entry, e.g. 320 for 超清.
     */
    const val SUPER_MP3: Int = 320
    const val HIGH_MP3: Int = 128
    const val FLOW_AAC: Int = 48
}
