/*
 * Reads lyrics and cover art through jaudiotagger, with a same-named .lrc file as a lyrics-only
 * fallback. A missing file gives an empty TagInfo, and any tag-reading failure counts as no
 * embedded data.
 */
package com.torvolin.app.data.download

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import java.io.File

object TagReader {

    fun read(file: File): TagInfo {
        if (!file.exists()) return TagInfo()

        val fromEmbedded = runCatching {
            val audioFile = AudioFileIO.read(file)
            val tag = audioFile.tag
            if (tag == null) return@runCatching null
            val lyric = runCatching { tag.getFirst(FieldKey.LYRICS) }.getOrNull()?.takeIf { it.isNotBlank() }
            val cover = runCatching { tag.firstArtwork?.binaryData.takeIf { it?.isNotEmpty() == true } }.getOrNull()
            TagInfo(lyric = lyric, coverBytes = cover)
        }.getOrNull()

        // Embedded lyrics win; the sidecar is read only when they are missing, blank or
        // unreadable. Cover art has no fallback.
        val lyric = fromEmbedded?.lyric ?: readSidecarLrc(file)
        val cover = fromEmbedded?.coverBytes
        return TagInfo(lyric = lyric, coverBytes = cover)
    }

    private fun readSidecarLrc(file: File): String? {
        return runCatching {
            // For song.m4a this is song.lrc in the same folder; blank content counts as absent.
            val lrcFile = File(file.parentFile, "${file.nameWithoutExtension}.lrc")
            if (lrcFile.exists()) lrcFile.readText(Charsets.UTF_8).takeIf { it.isNotBlank() } else null
        }.getOrNull()
    }
}
