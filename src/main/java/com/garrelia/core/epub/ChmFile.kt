/*
 * Parses a CHM container held fully in memory. The constructor checks the ITSF header, walks the
 * ITSP directory's PMGL blocks to build a path index, then reads #SYSTEM records to set the home
 * page, index page, title and code page. Section-0 entries are sliced straight from the bytes
 * after contentBase. Every other section is served from one LZX-decompressed stream, built on
 * first use and cached. getTopics merges the contents file's object parameters, the index page and
 * the remaining HTML entries, in that order, into a deduplicated list.
 */
package com.garrelia.core.epub

import com.garrelia.core.notes.HtmlTextExtractor
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import kotlin.math.max
import kotlin.math.min

/**
 * Reads a CHM (Compiled HTML Help) container, including its LZX-compressed content section.
 */
class ChmFile(private val data: ByteArray) {

    /**
     * Section 0 means the bytes sit raw at contentBase plus offset. Any other section means offset
     * and length index into the decompressed content.
     */
    data class DirectoryEntry(
        val path: String,
        val section: Int,
        val offset: Int,
        val length: Int,
    ) {
        override fun toString(): String =
            "Entry(path=$path, section=$section, offset=$offset, length=$length)"
    }

    data class Topic(
        val title: String,
        val path: String,
    )

    /**
     * Keys are lowercased paths, and the first record for a path wins. Unlike entries, it also
     * keeps directories and internal files such as /#SYSTEM.
     */
    private val entriesByPath: Map<String, DirectoryEntry>
    /**
     * Holds only rooted file paths, leaving out directories and the "/#" and "/$" internal files.
     * It feeds the .hhc search and the HTML fallback topics.
     */
    private val entries: List<DirectoryEntry>
    private val contentBase: Int
    private var title: String? = null
    private var indexPath: String? = null
    private var homePath: String? = null
    /**
     * Starts from the header value and is replaced by a #SYSTEM code 4 record if one exists.
     */
    private var codePage: Int = 0
    private var contentCache: ByteArray? = null

    init {
        if (data.size < 0x60 || !hasSignatureAt(0, "ITSF")) {
            throw ChmException("Not a CHM file")
        }

        val version = readInt(0x04)
        val dirOffset = readCappedInt(0x48)
        val dirLength = readCappedInt(0x50)
        codePage = readInt(0x14)
        // Version 3 and later store the content start in the header; older files put content
        // directly after the directory.
        contentBase = if (version >= 3) {
            readCappedInt(0x58)
        } else {
            dirOffset + dirLength
        }
        if (dirOffset <= 0 || dirOffset.toLong() + 0x54 > data.size || !hasSignatureAt(dirOffset, "ITSP")) {
            throw ChmException("The directory is missing")
        }

        val dataOffset = readInt(dirOffset + 0x08)
        val blockLength = readInt(dirOffset + 0x10)
        val blockCount = readInt(dirOffset + 0x2C)
        // A blockLength below 0x20 or a huge blockCount counts as damage, which also bounds the
        // block loop.
        if (blockLength < 0x20 || blockCount < 0 || blockCount >= 1_000_000) {
            throw ChmException("The directory is damaged")
        }
        val collected = ArrayList<DirectoryEntry>()
        for (blockIndex in 0 until blockCount) {
            val blockOffset = dirOffset.toLong() + dataOffset + blockIndex.toLong() * blockLength
            // A block running past the data ends the scan, while a block without the PMGL
            // signature is only skipped.
            if (blockOffset + blockLength > data.size) break
            if (!hasSignatureAt(blockOffset.toInt(), "PMGL")) continue

            // The int at block+4 is subtracted as trailing space. It is clamped to
            // 0..blockLength-0x14, so blockEnd never falls before the first record at block+0x14.
            val blockEnd = blockOffset.toInt() + blockLength -
                max(readInt(blockOffset.toInt() + 4), 0).coerceAtMost(blockLength - 0x14)
            // A one-element array, so readVarint can advance this shared cursor.
            val position = intArrayOf(blockOffset.toInt() + 0x14)
            while (position[0] < blockEnd) {
                val nameLength = readVarint(position, blockEnd) ?: break
                if (nameLength <= 0 || position[0] + nameLength > blockEnd) break
                val path = String(data, position[0], nameLength, Charsets.UTF_8)
                position[0] += nameLength
                // A record is a name length, the UTF-8 name, then section, offset and length as
                // varints. A truncated varint breaks the while loop and drops the half-read
                // record.
                collected += DirectoryEntry(
                    path = path,
                    section = readVarint(position, blockEnd) ?: break,
                    offset = readVarint(position, blockEnd) ?: break,
                    length = readVarint(position, blockEnd) ?: break,
                )
            }
        }
        if (collected.isEmpty()) throw ChmException("The file lists no content")

        entriesByPath = collected.fold(HashMap()) { mapping, entry ->
            mapping.putIfAbsent(entry.path.lowercase(), entry)
            mapping
        }
        entries = collected.filter {
            it.path.startsWith("/") && !it.path.endsWith("/") &&
                !it.path.startsWith("/#") && !it.path.startsWith("/$")
        }
        // Must run last, since reading #SYSTEM needs entriesByPath and contentBase already set.
        loadSystemEntries()
    }

    fun getTitle(): String? = title

    /**
     * Example: "Docs\Intro.HTM" becomes "/docs/intro.htm". Names starting with "::" stay unrooted.
     */
    fun findEntry(path: String): DirectoryEntry? {
        val normalized = path.replace('\\', '/').lowercase().let {
            if (it.startsWith("/") || it.startsWith("::")) it else "/$it"
        }
        return entriesByPath[normalized]
    }

    /**
     * Every non-zero section reads from the same decompressed stream, so the first such call
     * triggers full decompression. Bounds are summed in Long so large offsets cannot wrap.
     */
    fun readEntry(entry: DirectoryEntry): ByteArray {
        if (entry.length <= 0) return ByteArray(0)
        val start: Long
        val end: Long
        if (entry.section == 0) {
            start = contentBase.toLong() + entry.offset
            end = start + entry.length
            if (entry.offset < 0 || end > data.size) {
                throw ChmException("${entry.path} lies outside the file")
            }
            return data.copyOfRange(start.toInt(), start.toInt() + entry.length)
        }

        val decompressed = decompressContent()
        start = entry.offset.toLong()
        end = start + entry.length
        if (entry.offset < 0 || end > decompressed.size) {
            throw ChmException("${entry.path} lies outside the compressed content")
        }
        return decompressed.copyOfRange(entry.offset, entry.offset + entry.length)
    }

    /**
     * Accepts only section-0 entries, so decompressContent never calls back into itself when
     * reading its own control and reset data. Read failures become null.
     */
    private fun readContent(path: String): ByteArray? {
        val entry = entriesByPath[path.lowercase()] ?: return null
        if (entry.section != 0) return null
        return runCatching { readEntry(entry) }.getOrNull()
    }

    /**
     * Synchronized together with the cache check, so concurrent callers decompress at most once
     * per instance.
     */
    @Synchronized
    private fun decompressContent(): ByteArray {
        contentCache?.let { return it }
        val corrupt = ChmException("The compressed content is damaged")
        val storage = "::DataSpace/Storage/MSCompressed/"
        val control = readContent(storage + "ControlData") ?: throw corrupt
        val reset = readContent(
            storage + "Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable",
        ) ?: throw corrupt
        val compressed = entriesByPath["${storage}Content".lowercase()] ?: throw corrupt
        if (
            control.size < 24 || String(control, 4, 4, Charsets.ISO_8859_1) != "LZXC" ||
            reset.size < 40 || compressed.section != 0
        ) {
            throw corrupt
        }

        val rawWindowSize = ChmUtil.readInt(control, 8)
        val rawWindowCount = ChmUtil.readInt(control, 12)
        val resetInterval = ChmUtil.readInt(control, 16)
        val windowCount = max(1, ChmUtil.readInt(control, 20))
        // Version 2 control data counts both values in 32 KiB units.
        val windowSize = if (rawWindowSize == 2) resetInterval * 0x8000 else resetInterval
        val resetSpacing = if (rawWindowSize == 2) rawWindowCount * 0x8000 else rawWindowCount
        if (windowSize < 0x8000 || windowSize and (windowSize - 1) != 0 || resetSpacing <= 0) {
            throw corrupt
        }
        val windowBits = Integer.numberOfTrailingZeros(windowSize)
        if (windowBits < 15 || windowBits >= 22) throw corrupt
        val decoder = LzxDecoder(windowBits)
        // resetEntrySize serves as the total output length, and stateSize as the largest output
        // allowed per chunk.
        val resetCount = ChmUtil.readInt(reset, 4)
        val resetTableOffset = ChmUtil.readInt(reset, 12)
        val resetEntrySize = ChmUtil.readCappedInt(reset, 16)
        val compressedSize = ChmUtil.readCappedInt(reset, 24)
        val stateSize = ChmUtil.readCappedInt(reset, 32)
        // Rejects a table that runs past the reset data, or a total larger than resetCount chunks
        // of stateSize bytes could produce.
        if (
            stateSize <= 0 || resetCount < 0 ||
            resetTableOffset + resetCount.toLong() * 8 > reset.size ||
            resetEntrySize > resetCount.toLong() * stateSize
        ) {
            throw corrupt
        }
        // The division happens before the multiply. Example: resetSpacing 0x10000, windowSize
        // 0x10000 and windowCount 1 give 0x10000 / 0x8000 * 1 = 2, so the decoder resets before
        // chunks 0, 2, 4 and so on.
        val resetFrequency =
            max(1, resetSpacing / max(windowSize / 2, 1) * windowCount)
        val contentOffset = contentBase.toLong() + compressed.offset
        val output = ByteArrayOutputStream(min(resetEntrySize, windowSize))
        // Each table entry is a chunk start relative to the content entry. A chunk ends at the
        // next entry, or for the last one at compressedSize capped by the content length.
        for (index in 0 until resetCount) {
            // Stops once the total is reached, leaving later table entries undecoded.
            if (output.size() >= resetEntrySize) break
            val chunkOffset = ChmUtil.readCappedInt(reset, resetTableOffset + index * 8)
            val chunkEnd = if (index + 1 < resetCount) {
                ChmUtil.readCappedInt(reset, resetTableOffset + (index + 1) * 8)
            } else {
                compressedSize.coerceAtMost(compressed.length)
            }
            // Oversized offsets were capped to Int.MAX_VALUE, so they fail here instead of
            // wrapping.
            if (chunkOffset > chunkEnd || contentOffset + chunkEnd > data.size) throw corrupt
            if (index % resetFrequency == 0) decoder.reset()
            try {
                // Each chunk may yield at most stateSize bytes and never more than the remaining
                // total. Decoder and index errors both surface as damaged content.
                output.write(
                    decoder.decodeChunk(
                        data.copyOfRange(
                            (contentOffset + chunkOffset).toInt(),
                            (contentOffset + chunkEnd).toInt(),
                        ),
                        min(stateSize, resetEntrySize - output.size()),
                    ),
                )
            } catch (_: LzxDecoder.LzxException) {
                throw corrupt
            } catch (_: IndexOutOfBoundsException) {
                throw corrupt
            }
        }
        return output.toByteArray().also { contentCache = it }
    }

    /**
     * Skips a leading 4-byte field, then reads records made of a little-endian 2-byte code, a
     * 2-byte length and a value. Missing or unreadable data leaves the defaults untouched.
     */
    private fun loadSystemEntries() {
        val systemData = entriesByPath["/#system"]?.let {
            runCatching { readEntry(it) }.getOrNull()
        } ?: return
        if (systemData.size <= 4) return
        var offset = 4
        while (offset + 4 <= systemData.size) {
            val code = ChmUtil.readShort(systemData, offset)
            val length = ChmUtil.readShort(systemData, offset + 2)
            offset += 4
            // A record running past the end stops parsing; values read so far are kept.
            if (offset + length > systemData.size) break
            val valueBytes = systemData.copyOfRange(offset, offset + length)
            val terminator = valueBytes.indexOf(0)
            // Text stops at the first zero byte, or spans the whole value if there is none.
            val stringBytes = valueBytes.copyOf(if (terminator >= 0) terminator else valueBytes.size)
            val text = String(stringBytes, Charsets.UTF_8)
            when (code) {
                0 -> if (text.isNotEmpty()) homePath = "/$text"
                2 -> if (text.isNotEmpty()) indexPath = "/$text"
                // The title goes through TextDecoder on the raw bytes, unlike paths, which use
                // UTF-8 text.
                3 -> if (text.isNotEmpty()) title = TextDecoder.decode(stringBytes)
                4 -> if (valueBytes.size >= 4) codePage = ChmUtil.readInt(valueBytes, 0)
                else -> Unit
            }
            // Moves past the value to the next record header.
            offset += 4 + length - 4
        }
    }

    /**
     * The contents file is the home page entry if one is found, otherwise the first .hhc entry.
     * seen holds lowercased paths, so each entry appears once across all three passes.
     */
    fun getTopics(): List<Topic> {
        val result = ArrayList<Topic>()
        val seen = HashSet<String>()
        val contentsEntry = homePath?.let(::findEntry)
            ?: entries.firstOrNull { it.path.lowercase().endsWith(".hhc") }
        val html = contentsEntry?.let { runCatching { readEntry(it) }.getOrNull() }?.let {
            TextDecoder.decode(it)
        }

        if (html != null) {
            // Within each object block, the first "name" parameter becomes the title and the last
            // "local" wins. Locals containing "://" are skipped.
            OBJECT_REGEX.findAll(html).forEach { objectMatch ->
                var title = ""
                var local = ""
                PARAM_REGEX.findAll(objectMatch.value).forEach { parameter ->
                    val attributes = ChmUtil.parseAttributes(parameter.value)
                    when (attributes["name"]?.lowercase()) {
                        "name" -> if (title.isEmpty()) title = HtmlTextExtractor.decodeEntities(attributes["value"].orEmpty())
                        "local" -> local = HtmlTextExtractor.decodeEntities(attributes["value"].orEmpty())
                    }
                }
                if (local.isNotEmpty() && !local.contains("://")) {
                    addTopic(result, seen, title, local)
                }
            }
        }

        // The index page is inserted at the front unless already listed. It is titled with the
        // file title, or else its file name without extension.
        indexPath?.let(::findEntry)?.let { index ->
            if (seen.add(index.path.lowercase())) {
                val topicTitle = title ?: ChmUtil.stripExtension(index.path)
                result.add(0, Topic(topicTitle, index.path))
            }
        }
        // Remaining HTML entries follow in natural path order, each titled by its file name.
        entries.sortedWith(::compareEntries)
            .filter { ChmUtil.isHtmlPath(it.path) }
            .forEach { addTopic(result, seen, "", it.path) }
        return result
    }

    /** Maps the primary language id of the stored locale to a text charset. */
    fun getCharset(): String = when (codePage and 0x3FF) {
        1 -> "windows-1256"
        2, 25, 34, 35 -> "windows-1251"
        // The mask keeps the low 10 bits. 1028 and 0x3FF is 4, and 1028 is in the list, so the
        // result is big5; 2052 also masks to 4 but gives gb18030.
        4 -> if (codePage != 1028 && codePage != 3076 && codePage != 5124) "gb18030" else "big5"
        5, 14, 21, 27, 36 -> "windows-1250"
        8 -> "windows-1253"
        13 -> "windows-1255"
        17 -> "shift_jis"
        18 -> "euc-kr"
        30 -> "windows-874"
        31 -> "windows-1254"
        else -> "windows-1252"
    }

    private fun hasSignatureAt(position: Int, signature: String): Boolean =
        position + signature.length <= data.size &&
            signature.indices.all { data[position + it] == signature[it].code.toByte() }

    /**
     * Big-endian base-128: each byte adds 7 bits, and a clear high bit ends the number. Example:
     * 0x81 0x00 gives (1 shl 7) or 0 = 128. Returns null if the limit is reached or nine bytes
     * pass without an end byte.
     */
    private fun readVarint(position: IntArray, limit: Int): Int? {
        var value = 0L
        repeat(9) {
            if (position[0] >= limit) return null
            val next = data[position[0]].toLong() and 0xFF
            position[0]++
            value = (value shl 7) or (next and 0x7F)
            if (next and 0x80L == 0L) return value.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
        return null
    }

    private fun readInt(position: Int): Int = ChmUtil.readInt(data, position)

    private fun readCappedInt(position: Int): Int = ChmUtil.readCappedInt(data, position)

    /**
     * Drops the anchor and protects "+" as %2B, so URLDecoder keeps it as a plus rather than a
     * space. A failed decode falls back to the raw path. Unknown or already seen paths are
     * ignored.
     */
    private fun addTopic(result: MutableList<Topic>, seen: HashSet<String>, title: String, local: String) {
        val rawPath = local.replace('\\', '/').substringBefore('#')
        val decodedPath = try {
            URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8")
        } catch (_: Throwable) {
            rawPath
        }
        val entry = findEntry(if (decodedPath.startsWith("/")) decodedPath else "/$decodedPath") ?: return
        if (!seen.add(entry.path.lowercase())) return
        result += Topic(title.ifEmpty { ChmUtil.stripExtension(entry.path) }, entry.path)
    }

    private fun compareEntries(left: DirectoryEntry, right: DirectoryEntry): Int =
        ChmUtil.compareNatural(left.path, right.path)

    companion object ChmUtil {
        fun isHtmlPath(path: String): Boolean = path.lowercase().let {
            it.endsWith(".htm") || it.endsWith(".html") || it.endsWith(".xhtml")
        }

        private fun stripExtension(path: String): String {
            // Example: "/docs/intro.htm" gives "intro". ".hidden" has nothing before its dot, so
            // the whole name is kept.
            val name = path.split('/').lastOrNull { it.isNotEmpty() } ?: path
            return name.substringBeforeLast('.', "").ifEmpty { name }
        }

        // The value comes from the double-quoted, single-quoted or bare form. A repeated name
        // keeps its last value.
        private fun parseAttributes(markup: String): Map<String, String> = buildMap {
            ATTRIBUTE_REGEX.findAll(markup).forEach {
                put(
                    it.groupValues[1].lowercase(),
                    it.groupValues[2].ifEmpty { it.groupValues[3].ifEmpty { it.groupValues[4] } },
                )
            }
        }

        // Compares digit and non-digit runs pairwise, numerically when both runs are digits.
        // Example: "page10" sorts after "page9" because 10 > 9. If all shared runs match, the
        // string with fewer runs comes first.
        private fun compareNatural(left: String, right: String): Int {
            val numberPattern = Regex("\\d+|\\D+")
            val leftParts = numberPattern.findAll(left.lowercase()).map { it.value }.toList()
            val rightParts = numberPattern.findAll(right.lowercase()).map { it.value }.toList()
            for (index in 0 until min(leftParts.size, rightParts.size)) {
                val leftNumber = leftParts[index].toBigIntegerOrNull()
                val rightNumber = rightParts[index].toBigIntegerOrNull()
                val comparison =
                    if (leftNumber != null && rightNumber != null) leftNumber.compareTo(rightNumber)
                    else leftParts[index].compareTo(rightParts[index])
                if (comparison != 0) return comparison
            }
            return leftParts.size - rightParts.size
        }

        // Little-endian. An out-of-range position yields 0 instead of throwing, and readInt relies
        // on this.
        private fun readShort(bytes: ByteArray, position: Int): Int = if (position < 0 || position + 2 > bytes.size) {
            0
        } else {
            (bytes[position].toInt() and 0xFF) or ((bytes[position + 1].toInt() and 0xFF) shl 8)
        }

        private fun readInt(bytes: ByteArray, position: Int): Int = if (position < 0 || position + 4 > bytes.size) {
            0
        } else {
            readShort(bytes, position) or (readShort(bytes, position + 2) shl 16)
        }

        // Reads 64 bits little-endian and caps at Int.MAX_VALUE when the high word is non-zero.
        // Low bytes FF FF FF FF give 4294967295, which also caps.
        private fun readCappedInt(bytes: ByteArray, position: Int): Int {
            val value = readInt(bytes, position).toLong() and 0xFFFFFFFFL
            return if (readInt(bytes, position + 4) != 0 || value > Int.MAX_VALUE) {
                Int.MAX_VALUE
            } else {
                value.toInt()
            }
        }

        // The lazy match makes each object block end at its own closing tag.
        private val OBJECT_REGEX = Regex("<object[\\s\\S]*?</object>", RegexOption.IGNORE_CASE)
        private val PARAM_REGEX = Regex("<param\\s+[^>]*>", RegexOption.IGNORE_CASE)
        private val ATTRIBUTE_REGEX = Regex("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
    }

    class ChmException(message: String) : Exception(message)
}
