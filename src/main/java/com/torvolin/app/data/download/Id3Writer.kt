/*
 * Rewrites an MP3 file so that it starts with a freshly built ID3v2.3 tag followed by the original
 * audio. writeMp3 loads the whole file into memory, uses detectId3HeaderSize to cut off any ID3v2
 * tag already at the front, has buildTag assemble frames from a FullMeta, and writes the tag plus
 * audio back over the file. Each frame helper builds a frame body and passes it to frame, which
 * adds the frame header. Exceptions are caught and logged, so callers never see a failure.
 */
package com.torvolin.app.data.download

import com.torvolin.app.util.LogStore
import java.io.ByteArrayOutputStream
import java.io.File

object Id3Writer {
    fun writeMp3(file: File, meta: FullMeta) {
        try {
            val bytes = file.readBytes()
            // A result of 0 means no tag was found, and every byte is kept as audio.
            val headerSize = detectId3HeaderSize(bytes)
            val audio = if (headerSize > 0) bytes.copyOfRange(headerSize, bytes.size) else bytes
            val newTag = buildTag(meta)
            val out = ByteArrayOutputStream(newTag.size + audio.size)
            out.write(newTag)
            out.write(audio)
            // The old contents are replaced only here, after the new bytes are fully built in
            // memory.
            file.writeBytes(out.toByteArray())
            LogStore.log("Tag", "ID3v2.3 written for ${file.name}, tagSize=${newTag.size}")
        } catch (e: Exception) {
            LogStore.log("Tag", "writeMp3 err ${e.message}")
        }
    }
    private fun detectId3HeaderSize(b: ByteArray): Int {
        // The ID3v2 header is 10 bytes long, so a shorter file cannot carry a tag.
        if (b.size < 10) return 0
        // 0x49 0x44 0x33 is ASCII "ID3", the marker at the start of an ID3v2 tag.
        if (b[0].toInt() == 0x49 && b[1].toInt() == 0x44 && b[2].toInt() == 0x33) {
            // Bytes 6 to 9 hold the tag size, which excludes the 10-byte header. Example: 00 00 02
            // 01 gives 2*128+1 = 257, so 267 bytes are skipped.
            return 10 + syncsafeInt(b.copyOfRange(6, 10))
        }
        return 0
    }
    /**
     * Only the low 7 bits of each byte count. Four bytes therefore give 28 bits, so the largest
     * value is 268435455.
     */
    private fun syncsafeInt(b: ByteArray): Int =
        ((b[0].toInt() and 0x7f) shl 21) or ((b[1].toInt() and 0x7f) shl 14) or ((b[2].toInt() and 0x7f) shl 7) or (b[3].toInt() and 0x7f)
    private fun syncsafe(n: Int): ByteArray = byteArrayOf()
    private fun textFrame(frameId: String, text: String): ByteArray {
        val textBytes = text.toByteArray(Charsets.UTF_16LE)
        val data = ByteArrayOutputStream()
        // Encoding byte 0x01 marks the text that follows as UTF-16. Two zero bytes end the string.
        data.write(0x01)
        data.write(byteArrayOf())
        data.write(textBytes)
        data.write(0); data.write(0)
        return frame(frameId, data.toByteArray())
    }
    /**
     * Builds the USLT frame body. It has the encoding byte and a descriptor ended by two zero
     * bytes, then the lyric in UTF-16LE, also ended by two zeros.
     */
    private fun usltFrame(lyric: String): ByteArray {
        val data = ByteArrayOutputStream()
        data.write(0x01)
        data.write("".toByteArray(Charsets.US_ASCII))
        data.write(byteArrayOf())
        data.write(0); data.write(0)
        data.write(byteArrayOf())
        val lyricBytes = lyric.toByteArray(Charsets.UTF_16LE)
        data.write(lyricBytes)
        data.write(0); data.write(0)
        return frame("USLT", data.toByteArray())
    }
    private fun commFrame(text: String): ByteArray {
        val data = ByteArrayOutputStream()
        data.write(0x01)
        data.write("".toByteArray(Charsets.US_ASCII))
        data.write(byteArrayOf())
        data.write(0); data.write(0)
        val textBytes = text.toByteArray(Charsets.UTF_16LE)
        data.write(textBytes)
        data.write(0); data.write(0)
        return frame("COMM", data.toByteArray())
    }
    /**
     * Duration is stored as decimal text in milliseconds. For example, 215000 becomes "215000".
     */
    private fun tlenFrame(durationMs: Long): ByteArray {
        return textFrame("TLEN", durationMs.toString())
    }
    /**
     * The body holds the encoding byte, then the ASCII MIME type ended by one zero. Next come
     * picture type 0x03 (front cover) and a description ended by two zeros. The raw image bytes
     * follow with no terminator.
     */
    private fun apicFrame(imageBytes: ByteArray, mime: String): ByteArray {
        val data = ByteArrayOutputStream()
        data.write(0x01)
        data.write(mime.toByteArray(Charsets.US_ASCII))
        data.write(0)
        data.write(0x03)
        data.write(byteArrayOf())
        data.write(0); data.write(0)
        data.write(imageBytes)
        return frame("APIC", data.toByteArray())
    }
    /**
     * The header is the 4-byte ID, then the body size as a plain big-endian integer, then two zero
     * flag bytes. For example, a 300-byte body gives a size of 00 00 01 2C.
     */
    private fun frame(frameId: String, data: ByteArray): ByteArray {
        val idBytes = frameId.toByteArray(Charsets.US_ASCII)
        val out = ByteArrayOutputStream()
        out.write(idBytes)
        out.write((data.size ushr 24) and 0xff)
        out.write((data.size ushr 16) and 0xff)
        out.write((data.size ushr 8) and 0xff)
        out.write(data.size and 0xff)
        out.write(0); out.write(0)
        out.write(data)
        return out.toByteArray()
    }
    private fun buildTag(meta: FullMeta): ByteArray {
        val frames = ByteArrayOutputStream()
        if (meta.title.isNotBlank()) frames.write(textFrame("", meta.title))
        if (meta.artist.isNotBlank()) frames.write(textFrame("", meta.artist))
        if (meta.album.isNotBlank()) frames.write(textFrame("TALB", meta.album))
        if (meta.year.isNotBlank()) frames.write(textFrame("TYER", meta.year))
        if (meta.track.isNotBlank()) frames.write(textFrame("", meta.track))
        if (meta.genre.isNotBlank()) frames.write(textFrame("TCON", meta.genre))
        if (meta.composer.isNotBlank()) frames.write(textFrame("TCOM", meta.composer))
        if (meta.durationMs != null && meta.durationMs > 0) frames.write(tlenFrame(meta.durationMs))
        if (meta.source.isNotBlank()) frames.write(commFrame(meta.source))
        val lyricText = meta.lyric
        if (lyricText != null && lyricText.isNotBlank()) frames.write(usltFrame(lyricText))
        val coverBytes = meta.cover
        if (coverBytes != null && coverBytes.isNotEmpty()) {
            val mime = guessMime(coverBytes)
            frames.write(apicFrame(coverBytes, mime))
        }
        val frameBytes = frames.toByteArray()
        val tag = ByteArrayOutputStream()
        // The tag opens with "ID3", then version 3.0, then a zero flags byte.
        tag.write(0x49); tag.write(0x44); tag.write(0x33)
        tag.write(0x03); tag.write(0x00); tag.write(0x00)
        tag.write(syncsafe(frameBytes.size))
        tag.write(frameBytes)
        return tag.toByteArray()
    }
    /**
     * Checks the magic bytes: FF D8 FF means JPEG and 89 50 4E 47 means PNG. Any other data falls
     * back to image/jpeg.
     */
    private fun guessMime(b: ByteArray): String {
        if (b.size >= 3 && (b[0].toInt() and 0xff) == 0xFF && (b[1].toInt() and 0xff) == 0xD8 && (b[2].toInt() and 0xff) == 0xFF) return "image/jpeg"
        if (b.size >= 8 && (b[0].toInt() and 0xff) == 0x89 && b[1].toInt() == 0x50 && b[2].toInt() == 0x4E && b[3].toInt() == 0x47) return "image/png"
        return "image/jpeg"
    }
}
