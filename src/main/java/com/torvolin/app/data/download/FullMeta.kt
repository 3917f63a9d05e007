/*
 * Carries one track's metadata for Id3Writer.buildTag, which writes a frame only for non-blank
 * text, non-null positive durationMs, non-blank lyric and non-empty cover.
 */
package com.torvolin.app.data.download

data class FullMeta(
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val cover: ByteArray? = null,
    val lyric: String? = null,
    val durationMs: Long? = null,
    val source: String = "",
    val year: String = "",
    val track: String = "",
    val genre: String = "",
    val composer: String = "",
)
