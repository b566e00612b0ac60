/*
 * Extracts a font's family name, weight class, width class, italic flag and variable weight range
 * from raw OpenType/TrueType bytes. parseFont maps the table directory to tag → (offset, length).
 * It then reads the name, OS/2, fvar, head and post tables in turn, keeping defaults when a table
 * is absent or too short. parseFontFile avoids loading a whole file: it copies only those five
 * tables into a new in-memory font and hands that to parseFont. Any exception raised while parsing
 * yields null instead of propagating.
 */
package com.garrelia.core.reader

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset

/**
 * Weight is a 1..1000 class that defaults to 400, and width is a 1..9 class that defaults to 5.
 * weightAxis is the min..max of a variable weight axis, rounded outward, or null.
 */
data class FontFile(
    val family: String,
    val weight: Int,
    val italic: Boolean,
    val width: Int,
    val weightAxis: IntRange?,
) {
    companion object FontParser {
        private val fontExtensions = setOf("ttf", "otf", "ttc")


        /**
         * Exposes the private extension set through a getter only, so callers cannot reassign it.
         */
        val supportedExtensions: Set<String> get() = fontExtensions

        fun isFontData(bytes: ByteArray): Boolean {
            // Twelve bytes is the table directory header, so shorter input cannot hold any table
            // records.
            if (bytes.size < 12) return false
            // The first four bytes must equal one of four big-endian signatures; the last one is
            // the collection signature that both parsers handle separately.
            val signature = bytes.uint32(0)
            return signature == 0x00010000L ||
                signature == 0x4F54544FL ||
                signature == 0x74727565L ||
                signature == 0x74746366L
        }

        fun parseFont(bytes: ByteArray): FontFile? {
            if (!isFontData(bytes)) return null
            return runCatching {
                // Font collections: use the first font's table directory
                var offset = 0
                if (bytes.uint32(0) == 0x74746366L) {
                    // In a collection, the uint32 at byte 12 is the offset of the first font's
                    // table directory, and every directory read below is relative to it.
                    offset = bytes.uint32(12).toInt()
                }

                // The table count sits 4 bytes into the directory. 16-byte records (tag, checksum,
                // offset, length) follow the 12-byte header, so record 2 of a plain font starts at
                // 12 + 2 × 16 = 44.
                val count = bytes.uint16(offset + 4)
                val tables = mutableMapOf<String, Pair<Int, Int>>()
                for (index in 0 until count) {
                    val recordOffset = offset + 12 + index * 16
                    val tag = bytes.tag(recordOffset)
                    // Stores (absolute offset, length) per tag; a repeated tag keeps the values of
                    // the last record.
                    tables[tag] = bytes.uint32(recordOffset + 8).toInt() to bytes.uint32(recordOffset + 12).toInt()
                }

                // Without a name table and a usable family name there is no FontFile; every other
                // table is optional.
                val name = tables["name"] ?: return@runCatching null
                val family = parseFamilyName(bytes, name.first) ?: return@runCatching null
                var fontWeight = 400
                var width = 5
                var italic = false

                tables["OS/2"]?.let { os2 ->
                    if (os2.second >= 64) {
                        val weightClass = bytes.uint16(os2.first + 4)
                        // Out-of-range classes fall back to defaults, e.g. a weight class of 0
                        // becomes 400 and a width class of 12 becomes 5.
                        fontWeight = if (weightClass in 1..1000) weightClass else 400
                        val widthClass = bytes.uint16(os2.first + 6)
                        width = if (widthClass in 1..9) widthClass else 5
                        val fsSelection = bytes.uint16(os2.first + 62)
                        // Bit 0 of fsSelection marks italic; the head and post checks below can
                        // only turn italic on, never off.
                        italic = (fsSelection and 0x01) != 0
                    }
                }

                var weightAxis: IntRange? = null
                tables["fvar"]?.let { fvar ->
                    if (fvar.second >= 16) {
                        // The axes array offset is relative to the fvar start, and entries are
                        // stepped by the axis record size declared in the table.
                        val axesOffset = fvar.first + bytes.uint16(fvar.first + 4)
                        val axisCount = bytes.uint16(fvar.first + 8)
                        val axisSize = bytes.uint16(fvar.first + 10)
                        val weightAxisEntry = (0 until axisCount)
                            .map { axesOffset + it * axisSize }
                            .firstOrNull { entry ->
                                bytes.tag(entry) == "wght"
                            }
                        // Axis min and max are signed 16.16 fixed-point values
                        weightAxis = weightAxisEntry?.let { entry ->
                            val min = kotlin.math.floor(bytes.uint32(entry + 4).toInt() / 65536.0).toInt()
                            // Offsets 4 and 12 of the axis record hold its minimum and maximum.
                            // toInt() reinterprets the unsigned read as signed before scaling.
                            val max = kotlin.math.ceil(bytes.uint32(entry + 12).toInt() / 65536.0).toInt()
                            // Bounds round outward, e.g. raw 0x00C88000 is 200.5 and floors to
                            // 200; an equal or inverted pair gives null.
                            if (min < max) min..max else null
                        }
                    }
                }

                tables["head"]?.let { head ->
                    if (head.second >= 46) {
                        // Bit 1 of macStyle at offset 44 marks italic; 46 bytes are needed to read
                        // it.
                        val macStyle = bytes.uint16(head.first + 44)
                        if ((macStyle and 0x02) != 0) italic = true
                    }
                }
                // A nonzero italicAngle at offset 4 of post also marks the font italic.
                tables["post"]?.let { post ->
                    if (post.second >= 8 && bytes.uint32(post.first + 4) != 0L) italic = true
                }

                FontFile(
                    family = family,
                    weight = fontWeight,
                    italic = italic,
                    width = width,
                    weightAxis = weightAxis,
                )
            }.getOrNull()
        }

        // Reads only the tables needed for parsing and rebuilds them into a minimal font in memory
        fun parseFontFile(file: File): FontFile? = runCatching {
            // Reads by offset so only the header, the directory and the five tables are loaded. A
            // read past the end of the file throws, and runCatching turns that into null.
            RandomAccessFile(file, "r").use { random ->
                val header = random.readBytes(0, 12)
                if (!isFontData(header)) return@runCatching null
                var offset = 0L
                if (header.uint32(0) == 0x74746366L) {
                    offset = random.readBytes(12, 4).uint32(0)
                }

                val count = random.readBytes(offset + 4, 2).uint16(0)
                val records = random.readBytes(offset + 12, 16 * count)
                val allowed = setOf("name", "OS/2", "head", "post", "fvar")
                val readTables = mutableListOf<Triple<String, Long, Int>>()
                for (index in 0 until count) {
                    val tag = records.tag(16 * index)
                    if (tag in allowed) {
                        val tableOffset = records.uint32(16 * index + 8)
                        val declaredLength = records.uint32(16 * index + 12).toInt()
                        // Keeps at most 32 bytes of post, since parseFont reads only its first 8.
                        val length = if (tag == "post") minOf(declaredLength, 32) else declaredLength
                        readTables += Triple(tag, tableOffset, length)
                    }
                }

                val tableData = readTables.map { (_, tableOffset, length) ->
                    check(length in 0..16 * 1024 * 1024) { "table too large" }
                    random.readBytes(tableOffset, length)
                }

                val output = ByteArrayOutputStream()
                // Writes a single-font header: the version, the table count, then three zeroed
                // search fields that parseFont never reads.
                output.writeUInt(0x00010000L)
                output.writeUShort(readTables.size)
                output.writeUShort(0)
                output.writeUShort(0)
                output.writeUShort(0)
                // Tables are laid out back to back after the directory, e.g. with 4 tables the
                // first starts at 12 + 16 × 4 = 76 and the next at 76 plus its length.
                var tableOffset = 12L + 16L * readTables.size
                readTables.forEachIndexed { index, (tag, _, length) ->
                    output.write(tag.toByteArray(Charsets.ISO_8859_1))
                    // The checksum is left at zero because parseFont ignores it.
                    output.writeUInt(0)
                    output.writeUInt(tableOffset)
                    output.writeUInt(length.toLong())
                    tableOffset += tableData[index].size
                }
                // Table bytes are appended in record order, so each lands at the offset written
                // for it above.
                tableData.forEach(output::write)
                parseFont(output.toByteArray())
            }
        }.getOrNull()

        private fun parseFamilyName(bytes: ByteArray, table: Int): String? {
            // The name table holds the record count at +2 and the storage offset at +4, relative
            // to the table. 12-byte records start at +6: platform, encoding, language, name ID,
            // length and string offset.
            val count = bytes.uint16(table + 2)
            val storage = table + bytes.uint16(table + 4)
            val names = mutableListOf<FontNameEntry>()
            for (index in 0 until count) {
                val record = table + 6 + index * 12
                val platform = bytes.uint16(record)
                val encoding = bytes.uint16(record + 2)
                val language = bytes.uint16(record + 4)
                val id = bytes.uint16(record + 6)
                // Only family-name IDs 16 and 1 are collected.
                if (id != 16 && id != 1) continue
                val length = bytes.uint16(record + 8)
                val nameOffset = storage + bytes.uint16(record + 10)
                // A string running past the buffer is skipped instead of failing the whole font.
                if (nameOffset + length > bytes.size) continue
                val text = when {
                    // Platforms 0 and 3 decode as UTF-16BE and platform 1 with encoding 0 as
                    // ISO-8859-1; other combinations are skipped.
                    platform == 3 || platform == 0 -> bytes.decodeString(nameOffset, length, Charsets.UTF_16BE)
                    platform == 1 && encoding == 0 -> bytes.decodeString(nameOffset, length, Charsets.ISO_8859_1)
                    else -> continue
                }.trim()
                if (text.isNotEmpty()) names += FontNameEntry(platform, language, id, text)
            }
            // Prefer the typographic family (16) over the legacy family (1)
            for (id in listOf(16, 1)) {
                val candidates = names.filter { it.id == id }
                // Within one ID, a platform 3 record with language 0x0409 wins, then platform 1
                // with language 0, then the first collected record; empty trimmed names were
                // already dropped.
                val selected = candidates.firstOrNull { it.platform == 3 && it.language == 0x0409 }
                    ?: candidates.firstOrNull { it.platform == 1 && it.language == 0 }
                    ?: candidates.firstOrNull()
                if (selected != null) return selected.text
            }
            return null
        }

        /**
         * Big-endian unsigned read; each byte is masked to stop sign extension, e.g. bytes FF 01
         * give 65281.
         */
        private fun ByteArray.uint16(offset: Int): Int =
            ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)

        /**
         * Returns Long so values at or above 2^31 stay positive; callers convert to Int where they
         * need it.
         */
        private fun ByteArray.uint32(offset: Int): Long =
            ((this[offset].toLong() and 0xFF) shl 24) or
                ((this[offset + 1].toLong() and 0xFF) shl 16) or
                ((this[offset + 2].toLong() and 0xFF) shl 8) or
                (this[offset + 3].toLong() and 0xFF)

        /**
         * Decodes one byte per character, so tags such as "OS/2" compare exactly.
         */
        private fun ByteArray.tag(offset: Int): String =
            String(this, offset, 4, Charsets.ISO_8859_1)

        private fun ByteArray.decodeString(offset: Int, length: Int, charset: Charset): String =
            String(this, offset, length, charset)

        /**
         * Seeks, then fills the whole buffer; readFully throws if the file ends first.
         */
        private fun RandomAccessFile.readBytes(offset: Long, length: Int): ByteArray {
            val bytes = ByteArray(length)
            seek(offset)
            readFully(bytes)
            return bytes
        }

        /**
         * Writes the low 16 bits big-endian; any higher bits are dropped.
         */
        private fun ByteArrayOutputStream.writeUShort(value: Int) {
            write((value shr 8) and 0xFF)
            write(value and 0xFF)
        }

        /**
         * Writes the low 32 bits as two big-endian shorts, high half first.
         */
        private fun ByteArrayOutputStream.writeUInt(value: Long) {
            writeUShort(((value shr 16) and 0xFFFF).toInt())
            writeUShort((value and 0xFFFF).toInt())
        }

        private data class FontNameEntry(
            val platform: Int,
            val language: Int,
            val id: Int,
            val text: String,
        )
    }
}
