/*
 * Result of TagReader.read; a null field means that item was not found.
 */
package com.torvolin.app.data.download

data class TagInfo(
    val lyric: String? = null,
    val coverBytes: ByteArray? = null
)
