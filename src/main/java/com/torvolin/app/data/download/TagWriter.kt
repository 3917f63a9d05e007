/*
 * Writes song metadata, lyrics and cover art into an audio file through jaudiotagger, and can also
 * save the lyrics as a sibling .lrc file. write is the entry point: it writes the .lrc first, then
 * calls writeTagCore. writeTagCore tries applyFields on the file as named. If that throws, it uses
 * sniffExt to read the real format from the leading bytes and runs applyFields again on a
 * temporary copy whose suffix matches. After a successful write, the tag is read back only to log
 * the embedded lyric length. guessMime picks the cover's MIME type from the image's first bytes.
 */
package com.torvolin.app.data.download

import com.torvolin.app.util.LogStore
import java.io.File
import java.io.RandomAccessFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.StandardArtwork
import org.jaudiotagger.tag.reference.PictureTypes

/**
 * 用 jaudiotagger 把完整 metadata + 封面 + 歌词写入音频文件
 *
 * 支持 mp3 (ID3) / flac (VorbisComment) / mp4/m4a (MP4 atom)
 *
 * 关键防护：jaudiotagger 用文件扩展名选择 reader；如果实际内容与服务器标的
 * 格式不符（如服务器标 .mp3 实为 FLAC），writeTagCore 会 sniff 真实格式并
 * 通过临时文件换扩展名重试。
 */
object TagWriter {

    /**
     * 写入标签（歌词非空时总会写入标签）
     * @param writeLrc true=额外生成独立 .lrc 文件
     *                 false(默认)=不生成 .lrc
     */
    fun write(file: File, meta: FullMeta, writeLrc: Boolean = false): Boolean {
        // The .lrc goes next to the audio with the same base name, e.g. song.mp3 gives song.lrc.
        // It is written before tagging, so it exists even when tagging later fails, and its own
        // errors are only logged.
        if (writeLrc) {
            meta.lyric?.takeIf { it.isNotBlank() }?.let { lyr ->
                runCatching {
                    val lrcFile = File(file.parentFile, "${file.nameWithoutExtension}.lrc")
                    lrcFile.writeText(lyr, Charsets.UTF_8)
                    LogStore.log("Tag", "lrc written: ${lrcFile.name} (${lyr.length} chars)")
                }.onFailure { LogStore.log("Tag", "lrc write err ${it.message}") }
            }
        }

        // Any exception from writeTagCore, including a rethrown reader error, becomes false, so
        // callers get a Boolean and never an exception from tagging.
        val ok = runCatching { writeTagCore(file, meta) }.getOrElse {
            LogStore.log("Tag", "write err ${it.message}")
            false
        }
        if (ok) {
            val lyricLen = readLyricLength(file)
            LogStore.log("Tag", "tags written for ${file.name}, verify lyric=${lyricLen}chars")
        } else {
            LogStore.log("Tag", "tags NOT written for ${file.name}")
        }
        return ok
    }

    /** 第一次按扩展名尝试；ext 不匹配时 sniff 真实格式重试一次 */
    private fun writeTagCore(file: File, meta: FullMeta): Boolean {
        return try {
            applyFields(file, meta)
        } catch (e: Exception) {
            // jaudiotagger 报格式不匹配时，sniff 真实内容
            val detectedExt = sniffExt(file)
            val currentExt = file.extension.lowercase()
            if (detectedExt != null && detectedExt != currentExt) {
                LogStore.log("Tag", "extension mismatch: ${file.name} -> .$detectedExt, retry via temp copy")
                // The temp file is created in the target's own directory with the detected suffix,
                // so jaudiotagger picks the reader that matches the content.
                val tmp = File.createTempFile("fan_tag_", ".$detectedExt", file.parentFile)
                try {
                    file.copyTo(tmp, overwrite = true)
                    val ok = applyFields(tmp, meta)
                    // applyFields returns true or throws, so a throw skips the copy-back and
                    // leaves the original file unchanged; tmp is deleted in finally either way.
                    if (ok) {
                        tmp.copyTo(file, overwrite = true)
                    }
                    ok
                } finally {
                    tmp.delete()
                }
            } else {
                throw e
            }
        }
    }

    /** 真正的标签写入逻辑，直接对 target 文件 */
    private fun applyFields(file: File, meta: FullMeta): Boolean {
        val audio = AudioFileIO.read(file)
        val tag = audio.tagOrCreateAndSetDefault

        // Blank values are skipped, so fields already present in the file are kept rather than
        // cleared.
        if (meta.title.isNotBlank())    tag.setField(FieldKey.TITLE, meta.title)
        if (meta.artist.isNotBlank())   tag.setField(FieldKey.ARTIST, meta.artist)
        if (meta.album.isNotBlank())    tag.setField(FieldKey.ALBUM, meta.album)
        if (meta.year.isNotBlank())     tag.setField(FieldKey.YEAR, meta.year)
        if (meta.track.isNotBlank())    tag.setField(FieldKey.TRACK, meta.track)
        if (meta.genre.isNotBlank())    tag.setField(FieldKey.GENRE, meta.genre)
        if (meta.composer.isNotBlank()) tag.setField(FieldKey.COMPOSER, meta.composer)
        if (meta.source.isNotBlank())   tag.setField(FieldKey.COMMENT, "来源: ${meta.source}")

        // Lyrics are embedded whenever they are non-blank, independent of writeLrc.
        meta.lyric?.takeIf { it.isNotBlank() }?.let {
            tag.setField(FieldKey.LYRICS, it)
            LogStore.log("Tag", "lyrics embedded: ${it.length} chars")
        }

        meta.cover?.takeIf { it.isNotEmpty() }?.let { imgBytes ->
            val art = StandardArtwork()
            art.binaryData = imgBytes
            art.mimeType = guessMime(imgBytes)
            // 封面（front cover）
            art.pictureType = PictureTypes.DEFAULT_ID
            tag.setField(art)
            LogStore.log("Tag", "cover embedded: ${imgBytes.size} bytes, mime=${guessMime(imgBytes)}")
        }

        // Nothing reaches disk until commit; a failure here throws instead of returning false.
        audio.commit()
        return true
    }

    /**
     * Re-reads the file from disk after commit and returns the length of the first LYRICS value,
     * or -1 when that read fails.
     */
    private fun readLyricLength(file: File): Int {
        return try {
            val audio = AudioFileIO.read(file)
            val tag = audio.tagOrCreateAndSetDefault
            tag.getFirst(FieldKey.LYRICS).length
        } catch (e: Exception) { LogStore.log("Tag", "verify read err ${e.message}"); -1 }
    }

    /**
     * 探测音频文件的真实格式（通过 magic bytes）
     * 返回 mp3/flac/m4a 之一，或 null 表示无法识别
     */
    fun sniffExt(file: File): String? = try {
        RandomAccessFile(file, "r").use { raf ->
            val head = ByteArray(16)
            val n = raf.read(head)
            // A read of -1 (empty file) or 0 bytes yields null, as does any I/O error. Checks run
            // in order (FLAC, ftyp box, ID3, frame sync) and the first match wins. Any file with
            // an ftyp box is reported as m4a.
            if (n <= 0) return@use null
            // FLAC: 'fLaC'
            if (n >= 4 && head[0] == 'f'.code.toByte() && head[1] == 'L'.code.toByte() &&
                head[2] == 'a'.code.toByte() && head[3] == 'C'.code.toByte()) return@use "flac"
            // M4A/MP4: bytes 4-7 == 'ftyp'
            if (n >= 8 && head[4] == 'f'.code.toByte() &&
                head[5] == 't'.code.toByte() && head[6] == 'y'.code.toByte() &&
                head[7] == 'p'.code.toByte()) return@use "m4a"
            // MP3: 'ID3' 或 0xFF + sync 模式 (0xFB/0xF3/0xF2/0xFA)
            if (n >= 3 && head[0] == 'I'.code.toByte() && head[1] == 'D'.code.toByte() &&
                head[2] == '3'.code.toByte()) return@use "mp3"
            // Masking with 0xFF turns the signed byte into 0..255, so it can be compared with 0xFF
            // and 0xFB.
            if (n >= 2 && (head[0].toInt() and 0xFF) == 0xFF &&
                ((head[1].toInt() and 0xFF) == 0xFB ||
                 (head[1].toInt() and 0xFF) == 0xF3 ||
                 (head[1].toInt() and 0xFF) == 0xF2 ||
                 (head[1].toInt() and 0xFF) == 0xFA)) return@use "mp3"
            null
        }
    } catch (e: Exception) { null }

    /**
     * FF D8 FF gives image/jpeg and 89 50 4E 47 gives image/png. In the PNG test only 0x89 needs
     * masking, because 0x50, 0x4E and 0x47 are below 0x80 and already equal the signed byte.
     */
    private fun guessMime(b: ByteArray): String {
        // JPEG: FF D8 FF
        if (b.size >= 3 && (b[0].toInt() and 0xFF) == 0xFF &&
            (b[1].toInt() and 0xFF) == 0xD8 && (b[2].toInt() and 0xFF) == 0xFF) return "image/jpeg"
        // PNG: 89 50 4E 47
        if (b.size >= 8 && (b[0].toInt() and 0xFF) == 0x89 && b[1].toInt() == 0x50 &&
            b[2].toInt() == 0x4E && b[3].toInt() == 0x47) return "image/png"
        // Anything not recognised as PNG, including non-image data, is labelled JPEG.
        return "image/jpeg"
    }
}
