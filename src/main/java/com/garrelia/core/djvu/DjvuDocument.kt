/*
 * Builds the page list of a DjVu file: ChunkParser walks the IFF tree, a DJVU form becomes one
 * page, and a DJVM form is expanded through its DIRM directory. The directory's BZZ-compressed
 * table describes each component. Bundled files locate components by offsets into the same bytes,
 * while indirect files read them from the folder. Entries of kind 1 with a DJVU form become pages,
 * each carrying the components its INCL chunks reach, and a NAVM chunk is kept as navigation.
 */
package com.garrelia.core.djvu

import java.io.File

/** Parses a DjVu container into pages, each page carrying its IFF chunk and the
 *  components it includes through INCL chunks. */
class DjvuDocument(bytes: ByteArray, folder: File?) {

    class DjvuFormatException(message: String) : Exception(message)

    class NamedComponent(val name: String, val bytes: ByteArray, val chunk: Chunk)

    class Page(val bytes: ByteArray, val chunk: Chunk, val components: List<NamedComponent>) {
        /**
         * The page comes first, followed by its components in the depth-first order that
         * collectIncludes produced.
         */
        fun toPairs() = listOf(bytes to chunk) + components.map { it.bytes to it.chunk }
    }

    val pages: List<Page>
    private val navigation: Pair<ByteArray, Chunk>?

    val pageCount: Int
        get() = pages.size

    /**
     * The file's parent directory becomes the folder for indirect components.
     */
    constructor(file: File) : this(file.readBytes(), file.absoluteFile.parentFile)

    init {
        val main = ChunkParser.parse(bytes)
        when (main.formType) {
            "DJVU" -> {
                pages = listOf(Page(bytes, main, emptyList()))
                navigation = null
            }
            "DJVM" -> {
                val (ps, nav) = parseDirectory(bytes, main, folder)
                pages = ps
                navigation = nav
            }
            else -> throw DjvuFormatException("Not a DjVu file")
        }
        // This runs after both branches, so a DJVM file whose entries all fail to load also ends
        // here.
        if (pages.isEmpty()) throw DjvuFormatException("No pages")
    }

    /**
     * kind holds the low six bits of the directory flag byte; data stays empty and chunk stays
     * null until the component loads.
     */
    private class DirectoryEntry(val id: String, val name: String, val kind: Int) {
        var data = ByteArray(0)   // bytes the chunk refers into
        var chunk: Chunk? = null
    }

    companion object ChunkParser {

        fun parse(bytes: ByteArray): Chunk {
            val hasMagic = bytes.size >= 4 &&
                bytes[0] == 'A'.code.toByte() && bytes[1] == 'T'.code.toByte() &&
                bytes[2] == '&'.code.toByte() && bytes[3] == 'T'.code.toByte()
            // The 'AT&T' magic is optional, and the first top-level chunk must be a FORM.
            val children = parseChunks(bytes, if (hasMagic) 4 else 0, bytes.size)
            val main = children.firstOrNull()
            if (main == null || !main.isForm) throw DjvuFormatException("Not a DjVu file")
            return main
        }

        fun parseChunks(bytes: ByteArray, start: Int, end: Int): List<Chunk> {
            val chunks = ArrayList<Chunk>()
            var pos = start
            while (pos + 8 <= end) {
                val id = String(bytes, pos, 4)
                // The length is read as unsigned 32 bits into a Long, so large values fail the
                // bounds test below instead of turning negative.
                val length = ((bytes[pos + 4].toLong() and 0xFF) shl 24) or
                    ((bytes[pos + 5].toLong() and 0xFF) shl 16) or
                    ((bytes[pos + 6].toLong() and 0xFF) shl 8) or
                    (bytes[pos + 7].toLong() and 0xFF)
                val bodyAt = pos + 8
                if (bodyAt + length > end) break // damaged file; keep the chunks found so far
                val chunk = Chunk(id, bodyAt, length.toInt())
                if (id == "FORM" && length >= 4) {
                    chunk.formType = String(bytes, bodyAt, 4)
                    // A FORM body begins with its 4-byte type, and the rest is parsed recursively
                    // as children.
                    chunk.children = parseChunks(bytes, bodyAt + 4, bodyAt + length.toInt())
                }
                chunks.add(chunk)
                // The pad byte is skipped: a 5-byte body moves pos forward by 13.
                pos = bodyAt + length.toInt() + (length.toInt() and 1) // odd lengths are padded
            }
            return chunks
        }
    }

    private fun readUnsignedByte(b: ByteArray, i: Int) = b[i].toInt() and 0xFF

    // Resolves a component name against the folder; names that lead outside it yield null
    private fun resolveComponent(folder: File, name: String): File? {
        // Both paths are canonicalised so that '..' segments are resolved before the prefix
        // comparison.
        val base = folder.canonicalFile
        val file = File(base, name).canonicalFile
        return if (file.toPath().startsWith(base.toPath())) file else null
    }

    private fun parseDirectory(
        bytes: ByteArray, main: Chunk, folder: File?
    ): Pair<List<Page>, Pair<ByteArray, Chunk>?> {
        val dirm = main.findChild("DIRM") ?: throw DjvuFormatException("No directory")
        // The directory starts with a flag byte and a 16-bit big-endian component count.
        if (dirm.length < 3) throw DjvuFormatException("No directory")
        val flags = readUnsignedByte(bytes, dirm.offset)
        val bundled = (flags and 0x80) != 0 // else it's an indirect multipage file
        val count = (readUnsignedByte(bytes, dirm.offset + 1) shl 8) or
            readUnsignedByte(bytes, dirm.offset + 2)
        var pos = dirm.offset + 3
        val offsets = ArrayList<Long>()
        if (bundled) {
            // Bundled directories list one 4-byte big-endian offset per component ahead of the
            // compressed table.
            if (pos + 4 * count > dirm.end) throw DjvuFormatException("Damaged directory")
            repeat(count) {
                offsets.add(
                    (readUnsignedByte(bytes, pos).toLong() shl 24) or
                        (readUnsignedByte(bytes, pos + 1).toLong() shl 16) or
                        (readUnsignedByte(bytes, pos + 2).toLong() shl 8) or
                        readUnsignedByte(bytes, pos + 3).toLong()
                )
                pos += 4
            }
        }
        val text = BzzDecoder.decode(bytes, pos, dirm.end)
        // The decoded table starts with 3 bytes per component, which are skipped here, then one
        // flag byte per component, then zero-terminated strings.
        var position = 3 * count

        // Reads a zero-terminated string and steps past its terminator
        fun readString(src: ByteArray): String {
            val start = position
            // A read that starts exactly at the end returns an empty string; any read past the end
            // throws.
            if (start > src.size) throw DjvuFormatException("Damaged directory")
            while (position < src.size && src[position] != 0.toByte()) position++
            return String(src, start, minOf(position, src.size) - start).also { position++ }
        }

        // Each component needs at least its 3 skipped bytes, its flag byte and one terminator.
        if (text.size < 4 * count) throw DjvuFormatException("Damaged directory")
        val ids = text.copyOfRange(position, position + count)
        position += count
        val entries = ArrayList<DirectoryEntry>(ids.size)
        for (item in ids) {
            // Bit 0x80 means a separate name follows the id, and bit 0x40 means a third string
            // follows, which is skipped.
            val data = item.toInt() and 0xFF
            val id = readString(text)
            val name = if ((data and 0x80) != 0) readString(text) else id
            if ((data and 0x40) != 0) readString(text) // not used
            entries.add(DirectoryEntry(id, name, data and 0x3F))
        }

        for ((index, entry) in entries.withIndex()) {
            if (!bundled) {
                // Indirect container: each component is a separate file next to the main one.
                if (folder != null) {
                    // Any read or parse failure leaves the entry without a chunk, so it drops out
                    // of both the pages and the includes.
                    val part = runCatching { resolveComponent(folder, entry.name)?.readBytes() }.getOrNull()
                    val chunk = part?.let { runCatching { parse(it) }.getOrNull() }
                    if (part != null && chunk != null) {
                        entry.data = part
                        entry.chunk = chunk
                    }
                }
                continue
            }
            if (index >= offsets.size) break
            val offset = offsets[index]
            // The offset is checked against the whole file, and the chunk found there must be a
            // FORM.
            if (offset <= bytes.size) {
                val chunk = runCatching {
                    parseChunks(bytes, offset.toInt(), bytes.size).firstOrNull()
                }.getOrNull()
                if (chunk != null && chunk.isForm) {
                    entry.data = bytes
                    entry.chunk = chunk
                }
            }
        }
        val map = HashMap<String, DirectoryEntry>()
        // For a repeated id, the first entry wins the INCL lookups.
        for (entry in entries) map.putIfAbsent(entry.id, entry)
        val pages = ArrayList<Page>()
        for (entry in entries) {
            if (entry.kind != 1) continue
            val chunk = entry.chunk ?: continue
            if (chunk.formType == "DJVU") {
                pages.add(Page(entry.data, chunk, collectIncludes(map, chunk, entry.data, HashSet())))
            }
        }
        val nav = main.findChild("NAVM")
        return pages to (if (nav != null) bytes to nav else null)
    }

    private fun collectIncludes(
        map: HashMap<String, DirectoryEntry>, chunk: Chunk, bytes: ByteArray, seen: MutableSet<String>
    ): List<NamedComponent> {
        val result = ArrayList<NamedComponent>()
        for (child in chunk.children) {
            if (child.id != "INCL") continue
            // The INCL payload is a component id, trimmed of whitespace and NUL padding.
            val id = String(bytes, child.offset, child.length).trim { it.isWhitespace() || it == '\u0000' }
            val entry = map[id] ?: continue
            val entryChunk = entry.chunk ?: continue
            // seen is shared across one page's whole recursion, so each component is listed once
            // and include cycles end.
            if (seen.add(id)) {
                result.add(NamedComponent(id, entry.data, entryChunk))
                result.addAll(collectIncludes(map, entryChunk, entry.data, seen))
            }
        }
        return result
    }
}
