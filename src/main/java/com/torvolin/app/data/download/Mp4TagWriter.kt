/*
 * Rewrites an M4A file's metadata by reading the whole file into memory, swapping the udta box
 * inside the top-level moov for a freshly built one, and writing the bytes back. writeM4a drives
 * the flow. It scans top-level boxes and builds a new moov from FullMeta. When moov comes before
 * mdat and its size changed, it rebuilds moov with the first trak's chunk offsets shifted by the
 * size difference, so they still point into mdat. The builders nest bottom-up: items go into ilst,
 * hdlr and ilst go into meta, and meta goes into udta. The old udta contents are dropped, not
 * merged.
 */
package com.torvolin.app.data.download

import com.torvolin.app.util.LogStore
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 通过解析/修改 M4A 文件中的 moov 原子来写入元数据。
 * 采用 stco 偏移量修正方案：当 moov 位于 mdat 之前且大小发生变化时，
 * 第一个 trak 中的 stco/co64 偏移量加上 moov 的大小变化量，避免破坏音频数据。
 */
object Mp4TagWriter {

    /**
     * Both moov and mdat must exist at top level, or the method logs and returns without writing.
     * Memory use is the file size plus the copies made while splicing.
     */
    fun writeM4a(file: File, meta: FullMeta) {
        try {
            val data = file.readBytes()

            val atoms = parseTopLevelAtoms(data)
            val moov = atoms.firstOrNull { it.type == "moov" } ?: run {
                LogStore.log("Tag", "m4a: no moov atom")
                return
            }

            val mdat = atoms.firstOrNull { it.type == "mdat" } ?: run {
                LogStore.log("Tag", "m4a: no mdat atom")
                return
            }

            val oldMoovSize = moov.size
            val newMoov = buildNewMoov(data, moov, meta)
            val newMoovSize = newMoov.size
            // Positive when the new udta is larger than the old one; for example, an old moov of
            // 5000 bytes and a new one of 5400 gives delta 400.
            val delta = newMoovSize - oldMoovSize
            LogStore.log("Tag", "M4A oldMoov=$oldMoovSize newMoov=$newMoovSize delta=$delta")

            // Chunk offsets into mdat only move when moov sits before it; with delta 400, an
            // offset of 6000 must become 6400. Otherwise newMoov is used as is. adjustedMoov has
            // the same length as newMoov, because shifting offsets never resizes anything.
            val result = if (moov.offset < mdat.offset && delta != 0) {
                val adjustedMoov = buildNewMoovWithStcoAdjust(data, moov, meta, delta)
                // Everything before and after the old moov range is kept byte for byte; only that
                // range is replaced.
                val before = data.copyOfRange(0, moov.offset)
                val after = data.copyOfRange(moov.offset + oldMoovSize, data.size)
                before + adjustedMoov + after
            } else {
                val before = data.copyOfRange(0, moov.offset)
                val after = data.copyOfRange(moov.offset + oldMoovSize, data.size)
                before + newMoov + after
            }

            file.writeBytes(result)
            LogStore.log("Tag", "M4A tag written for ${file.name}")
        } catch (e: Exception) {
            // Any exception, including out-of-range copies on malformed boxes, is logged and
            // swallowed, so callers get no failure signal.
            LogStore.log("Tag", "writeM4a err ${e.message}")
        }
    }

    /**
     * Offset of the box's size field, total size including the 8-byte header, and four-character
     * type.
     */
    private data class Atom(val offset: Int, val size: Int, val type: String)

    /**
     * Walks boxes end to end from offset 0 using each 32-bit size; for example, an ftyp of size 32
     * at 0 puts the next box at 32. It stops at the first size under 8 (including 0 and 1), at a
     * size read as negative, or at a size running past the data, and any later boxes are then not
     * listed.
     */
    private fun parseTopLevelAtoms(data: ByteArray): List<Atom> {
        val atoms = mutableListOf<Atom>()
        var pos = 0
        while (pos + 8 <= data.size) {
            val size = readInt32(data, pos)
            val type = readFourCC(data, pos + 4)
            if (size < 8 || pos + size > data.size) break
            atoms.add(Atom(pos, size, type))
            pos += size
        }
        return atoms
    }

    /**
     * Scans only the direct children of a box, starting after its 8-byte header and bounded by the
     * parent's end, with the same size checks as parseTopLevelAtoms. It returns the first match or
     * null. It assumes the parent has no extra header fields, which holds for moov, trak, mdia,
     * minf and stbl.
     */
    private fun findChild(data: ByteArray, parentStart: Int, parentSize: Int, childType: String): Atom? {
        var pos = parentStart + 8
        val end = parentStart + parentSize
        while (pos + 8 <= end) {
            val size = readInt32(data, pos)
            val type = readFourCC(data, pos + 4)
            if (size < 8 || pos + size > end) break
            if (type == childType) return Atom(pos, size, type)
            pos += size
        }
        return null
    }

    /**
     * Big-endian read; bytes 00 00 01 00 give 256. Masking each byte with 0xFF stops sign
     * extension.
     */
    private fun readInt32(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 24) or
        ((data[offset + 1].toInt() and 0xFF) shl 16) or
        ((data[offset + 2].toInt() and 0xFF) shl 8) or
        (data[offset + 3].toInt() and 0xFF)

    /**
     * Appends a big-endian value to a stream; writeInt32At writes the same four bytes in place
     * into an array.
     */
    private fun writeInt32(out: ByteArrayOutputStream, value: Int) {
        out.write((value ushr 24) and 0xFF)
        out.write((value ushr 16) and 0xFF)
        out.write((value ushr 8) and 0xFF)
        out.write(value and 0xFF)
    }

    private fun writeInt32At(data: ByteArray, offset: Int, value: Int) {
        data[offset] = ((value ushr 24) and 0xFF).toByte()
        data[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        data[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        data[offset + 3] = (value and 0xFF).toByte()
    }

    private fun readFourCC(data: ByteArray, offset: Int): String =
        String(data, offset, 4, Charsets.US_ASCII)

    /**
     * Prefixes content with its total size (content length plus 8) and the type; for example, 20
     * bytes of content yield a 28-byte box.
     */
    private fun buildAtom(type: String, content: ByteArray): ByteArray {
        val size = 8 + content.size
        val out = ByteArrayOutputStream(size)
        writeInt32(out, size)
        out.write(type.toByteArray(Charsets.US_ASCII))
        out.write(content)
        return out.toByteArray()
    }

    /**
     * Keeps every moov child except the first udta and puts the new udta where the old one was;
     * without an old udta, the new one goes at the end. Its size alone decides delta.
     */
    private fun buildNewMoov(data: ByteArray, moov: Atom, meta: FullMeta): ByteArray {
        val oldUdta = findChild(data, moov.offset, moov.size, "udta")
        val newUdta = buildUdta(meta)
        val moovContentStart = moov.offset + 8

        val newMoovContent = if (oldUdta != null) {
            data.copyOfRange(moovContentStart, oldUdta.offset) +
            newUdta +
            data.copyOfRange(oldUdta.offset + oldUdta.size, moov.offset + moov.size)
        } else {
            data.copyOfRange(moovContentStart, moov.offset + moov.size) + newUdta
        }

        return buildAtom("moov", newMoovContent)
    }

    /**
     * Gives the same layout as buildNewMoov, but with the chunk offsets of the first trak in moov
     * shifted by delta. The trak's position in the original data is turned into an index within
     * the slice that holds it. Any other trak is copied unchanged.
     */
    private fun buildNewMoovWithStcoAdjust(
        data: ByteArray, moov: Atom, meta: FullMeta, delta: Int
    ): ByteArray {
        val moovContentStart = moov.offset + 8
        val oldUdta = findChild(data, moov.offset, moov.size, "udta")
        val newUdta = buildUdta(meta)

        val beforeUdtaBytes = data.copyOfRange(moovContentStart,
            if (oldUdta != null) oldUdta.offset else moov.offset + moov.size)
        val afterUdtaBytes = if (oldUdta != null) {
            data.copyOfRange(oldUdta.offset + oldUdta.size, moov.offset + moov.size)
        } else {
            ByteArray(0)
        }

        val trak = findChild(data, moov.offset, moov.size, "trak")
        val beforeUdta: ByteArray
        val afterUdta: ByteArray
        // The trak lies before the old udta, or before the end of moov if there is none. Its index
        // is its offset minus the moov content start; for example, moov at 32 (content at 40) and
        // trak at 140 gives index 100.
        if (trak != null && trak.offset < (oldUdta?.offset ?: (moov.offset + moov.size))) {
            val trakRelStart = trak.offset - moovContentStart
            val trakRelEnd = trakRelStart + trak.size
            val beforeTrak = beforeUdtaBytes.copyOfRange(0, trakRelStart)
            val trakBytes = beforeUdtaBytes.copyOfRange(trakRelStart, trakRelEnd)
            val afterTrak = beforeUdtaBytes.copyOfRange(trakRelEnd, beforeUdtaBytes.size)
            val adjustedTrak = adjustTrakStco(trakBytes, delta)
            beforeUdta = beforeTrak + adjustedTrak + afterTrak
            afterUdta = afterUdtaBytes
        } else if (trak != null && oldUdta != null && trak.offset >= oldUdta.offset + oldUdta.size) {
            val trakRelStart = trak.offset - (oldUdta.offset + oldUdta.size)
            val trakRelEnd = trakRelStart + trak.size
            val beforeTrak = afterUdtaBytes.copyOfRange(0, trakRelStart)
            val trakBytes = afterUdtaBytes.copyOfRange(trakRelStart, trakRelEnd)
            val afterTrak = afterUdtaBytes.copyOfRange(trakRelEnd, afterUdtaBytes.size)
            val adjustedTrak = adjustTrakStco(trakBytes, delta)
            beforeUdta = beforeUdtaBytes
            afterUdta = beforeTrak + adjustedTrak + afterTrak
        } else {
            beforeUdta = beforeUdtaBytes
            afterUdta = afterUdtaBytes
        }

        val newMoovContent = beforeUdta + newUdta + afterUdta
        return buildAtom("moov", newMoovContent)
    }

    /**
     * Descends through mdia, minf and stbl to stco, falling back to co64, and returns the input
     * untouched if any level is missing. It edits a copy of the same length.
     */
    private fun adjustTrakStco(trakBytes: ByteArray, delta: Int): ByteArray {
        val mdia = findChild(trakBytes, 0, trakBytes.size, "mdia") ?: return trakBytes
        val minf = findChild(trakBytes, mdia.offset, mdia.size, "minf") ?: return trakBytes
        val stbl = findChild(trakBytes, minf.offset, minf.size, "stbl") ?: return trakBytes
        val stco = findChild(trakBytes, stbl.offset, stbl.size, "stco")
            ?: findChild(trakBytes, stbl.offset, stbl.size, "co64") ?: return trakBytes

        val isCo64 = stco.type == "co64"
        val stcoStart = stco.offset
        // After the 8-byte header come 4 bytes of version and flags, so the entry count is at +12
        // and entries start at +16.
        val entryCount = readInt32(trakBytes, stcoStart + 12)
        val entriesStart = stcoStart + 16

        val newTrak = trakBytes.copyOf()
        // co64 entries are 8 bytes, read as two 32-bit halves; the low half is masked so it does
        // not sign-extend.
        if (isCo64) {
            for (i in 0 until entryCount) {
                val off = entriesStart + i * 8
                val hi = readInt32(newTrak, off)
                val lo = readInt32(newTrak, off + 4)
                val value = (hi.toLong() shl 32) or (lo.toLong() and 0xFFFFFFFFL)
                val newValue = value + delta
                writeInt32At(newTrak, off, (newValue ushr 32).toInt())
                writeInt32At(newTrak, off + 4, newValue.toInt())
            }
        } else {
            // stco entries are 4 bytes; with delta 400, an entry of 6000 becomes 6400.
            for (i in 0 until entryCount) {
                val off = entriesStart + i * 4
                val old = readInt32(newTrak, off)
                writeInt32At(newTrak, off, old + delta)
            }
        }

        return newTrak
    }

    /**
     * The new udta holds only this meta box.
     */
    private fun buildUdta(meta: FullMeta): ByteArray {
        val metaAtom = buildMeta(meta)
        return buildAtom("udta", metaAtom)
    }

    private fun buildMeta(meta: FullMeta): ByteArray {
        val metaContent = ByteArrayOutputStream()
        // meta is a full box, so four bytes of version and flags come before hdlr and ilst.
        metaContent.write(byteArrayOf(0, 0, 0, 0))
        metaContent.write(buildHdlr())
        metaContent.write(buildIlst(meta))
        return buildAtom("meta", metaContent.toByteArray())
    }

    /**
     * Version/flags, four zero bytes, handler type mdir, twelve zero bytes, the appl bytes, then
     * one zero byte.
     */
    private fun buildHdlr(): ByteArray {
        val content = ByteArrayOutputStream()
        content.write(byteArrayOf(0, 0, 0, 0))
        content.write(byteArrayOf(0, 0, 0, 0))
        content.write("mdir".toByteArray(Charsets.US_ASCII))
        repeat(12) { content.write(0) }
        content.write("appl".toByteArray(Charsets.US_ASCII))
        content.write(0)
        return buildAtom("hdlr", content.toByteArray())
    }

    /**
     * Adds one item per non-blank field, in a fixed order; blank fields are left out rather than
     * written empty.
     */
    private fun buildIlst(meta: FullMeta): ByteArray {
        val ilst = ByteArrayOutputStream()

        if (meta.title.isNotBlank())
            ilst.write(buildTextAtom("©nam", meta.title))

        if (meta.artist.isNotBlank())
            ilst.write(buildTextAtom("©ART", meta.artist))

        if (meta.album.isNotBlank())
            ilst.write(buildTextAtom("©alb", meta.album))

        if (meta.year.isNotBlank())
            ilst.write(buildTextAtom("©day", meta.year))

        if (meta.genre.isNotBlank())
            ilst.write(buildTextAtom("©gen", meta.genre))

        if (meta.composer.isNotBlank())
            ilst.write(buildTextAtom("©wrt", meta.composer))

        if (meta.source.isNotBlank())
            ilst.write(buildTextAtom("©cmt", "来源: ${meta.source}"))

        // Written unconditionally, so ilst always has at least one item.
        ilst.write(buildTextAtom("©too", "Fan Music"))

        if (!meta.lyric.isNullOrBlank())
            ilst.write(buildTextAtom("©lyr", meta.lyric))

        if (meta.cover != null && meta.cover.isNotEmpty())
            ilst.write(buildCovrAtom(meta.cover))

        return buildAtom("ilst", ilst.toByteArray())
    }

    /**
     * Wraps UTF-8 text in a data box (type word 0 0 0 1, then four zero bytes) inside an item box
     * named by the key.
     */
    private fun buildTextAtom(name: String, text: String): ByteArray {
        val textBytes = text.toByteArray(Charsets.UTF_8)
        val data = ByteArrayOutputStream()
        data.write(byteArrayOf(0, 0, 0, 1))
        data.write(byteArrayOf(0, 0, 0, 0))
        data.write(textBytes)
        val dataAtom = buildAtom("data", data.toByteArray())
        return buildAtom(name, dataAtom)
    }

    private fun buildCovrAtom(imageBytes: ByteArray): ByteArray {
        // Checks only the first two bytes of the PNG signature; a match gets type 14, and any
        // other data gets 13.
        val isPng = imageBytes.size >= 8 &&
            imageBytes[0] == 0x89.toByte() && imageBytes[1] == 0x50.toByte()
        val type = if (isPng) 14 else 13

        val data = ByteArrayOutputStream()
        data.write(byteArrayOf(0, 0, 0, type.toByte()))
        data.write(byteArrayOf(0, 0, 0, 0))
        data.write(imageBytes)
        val dataAtom = buildAtom("data", data.toByteArray())
        return buildAtom("covr", dataAtom)
    }
}
