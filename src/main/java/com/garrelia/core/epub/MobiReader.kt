/*
 * Parses a MOBI book (a Palm database of records) into HTML parts, images, stylesheet or SVG
 * flows, a title and a contents list, all inside the constructor, so the accessors only hand back
 * what init stored. The init cuts the file into records with RecordTable and reads the record-0
 * header with readHeader. It then tries the KF8 path through readContent, which rebuilds documents
 * from skeleton and fragment indexes and rewrites kindle: links. When a combination file's KF8
 * part is absent or fails, init reads the KF7 text instead, inserting filepos anchors and
 * splitting it at pagebreaks. The companion helpers keep no state of their own: they pass the
 * RecordTable and BookHeader along, and readContent appends to the caller's contents list.
 */
package com.garrelia.core.epub

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Locale
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Reads a MOBI (Mobipocket) book.
 *
 * DRM-protected books are rejected.
 */
class MobiReader(
    data: ByteArray,
) {
    /**
     * One contiguous HTML document.
     * A MOBI text may be split into several ones, split points are
     * marked `<a id="filepos<number>"></a>` and `filepos<number>` links
     * between documents point at them.
     */
    data class Part(
        val name: String,
        val html: String,
    )

    /**
     * An image record that readImages recognised by its leading bytes, named imageNNNNN.ext after
     * its 1-based position counted from the first image record.
     */
    data class Image(
        val name: String,
        val data: ByteArray,
    )

    /**
     * A stylesheet (or SVG) flow of a KF8 book, linked from the text
     * as `kindle:flow:NNNN`.
     */
    data class Style(
        val name: String,
        val data: ByteArray,
    )

    /**
     * An entry of the book's own contents (its NCX index): the part it
     * opens, the anchor in it and how deep it sits.
     */
    data class Chapter(
        val title: String,
        val part: String,
        val anchor: String?,
        val level: Int,
    )

    /**
     * Taken from the KF8 header, then the KF7 header, then the Palm database name, and trimmed.
     */
    private val title: String
    /**
     * Filled while init runs: readContent appends to it directly, and the KF7 branch appends after
     * it. A failed KF8 attempt clears it, so entries from a half-read KF8 part never mix with KF7
     * ones.
     */
    private val contents = ArrayList<Chapter>()
    /**
     * Never empty: readContent throws on no documents, and splitParts returns at least one part in
     * every case, which lets the KF7 branch use parts[0].
     */
    private val parts: List<Part>
    private val images: List<Image>
    /**
     * Empty for KF7 books; only KF8 flows after the first become styles.
     */
    private val styles: List<Style>

    /**
     * Mutable holder that readHeader fills field by field; the defaults remain for anything the
     * header record is too short, or its declared length too small, to hold.
     */
    private class BookHeader {
        // readText accepts 1 (stored as-is), 2 (LzDecompressor) and 17480 (HuffCdicDecompressor);
        // any other value throws UnsupportedCompressionException.
        var compression: Int = 1

        // The uncompressed text length; readText cuts longer output down to it when it is
        // positive.
        var textLength: Int = 0

        // How many text records follow the header record.
        var recordCount: Int = 0

        // Any non-zero value at offset 12 sets this, and readText then throws
        // DrmProtectedException.
        var encrypted: Boolean = false

        // decodeText uses UTF-8 only for 65001; this default and every other value decode as
        // windows-1252.
        var encoding: Int = 1252

        /** Mobipocket version; KF8 = 8. */
        var version: Int = 1

        /** Flags for the extra data at the end of text records. */
        var trailingFlags: Int = 0

        // Relative to the header record: init adds kf8At when it reads a KF8 header that sits at a
        // boundary.
        var firstImageIndex: Int? = null

        // Also relative to the header record; readText adds the record number before reading the
        // tables.
        var huffRecordIndex: Int? = null

        // Number of consecutive compression-table records; the first is passed to
        // HuffCdicDecompressor on its own and the rest as a list.
        var huffCount: Int = 0

        /** KF8: the FDST record — the flows' offsets. */
        var fdstIndex: Int? = null

        /** KF8: the fragment index. */
        var fragmentIndex: Int? = null

        /** KF8: the skeleton index. */
        var skeletonIndex: Int? = null

        /** The contents (NCX) index. */
        var ncxIndex: Int? = null
        // Set from the header's full-name field and then replaced by EXTH record 503 when that one
        // is present and non-empty.
        var title: String? = null

        /** Record of the KF8 header in a combination (KF7+KF8) file. */
        var kf8BoundaryIndex: Int? = null
    }

    /**
     * The file's records: the record list tells where each record
     * starts, a record's end is the next one's start (ultimately
     * the end of the file).
     */
    private class RecordTable(
        val bytes: ByteArray,
        private val offsets: IntArray,
    ) {
        /**
         * Number of entries in the record list, not the header's own record count.
         */
        val recordCount: Int get() = offsets.size

        /**
         * Example: offsets [78, 200, 500] in a 600-byte file give record 1 = 200 until 500 and
         * record 2 = 500 until 600. An unknown index, or an end past the file, throws
         * CorruptException.
         */
        fun recordRange(i: Int): IntRange {
            if (i !in offsets.indices) {
                throw MobiException.CorruptException("record $i does not exist")
            }
            val start = offsets[i]
            val end = if (i + 1 < offsets.size) offsets[i + 1] else bytes.size
            if (start > end || end > bytes.size) {
                throw MobiException.CorruptException("record $i lies outside the file")
            }
            return start until end
        }

        /**
         * Returns a copy, so callers may keep or change the bytes without touching the file data.
         */
        fun record(i: Int): ByteArray {
            val range = recordRange(i)
            return bytes.copyOfRange(range.first, range.last + 1)
        }
    }

    /**
     * A skeleton index entry: count is how many fragments it takes, start and length place its
     * bytes in flow 0.
     */
    private class ChunkRange(
        val count: Int,
        val start: Int,
        val length: Int,
    )

    /**
     * A fragment index entry: offset comes from the entry's label read as a decimal number, length
     * is the number of fragment bytes stored after the skeleton.
     */
    private class ChapterSplit(
        val offset: Int,
        val length: Int,
    )

    /**
     * names maps the 1-based image number used by recindex and kindle:embed links to the file name
     * given to that image.
     */
    private class ImageSet(
        val images: List<Image>,
        val names: Map<Int, String>,
    )

    init {
        /**
         * 86 bytes is the 78-byte Palm header plus one 8-byte record list entry, the least a file
         * with a single record can have.
         */
        if (data.size < 86) throw MobiException.NotMobiException()

        /**
         * The eight bytes from offset 60 must read BOOKMOBI or TEXtREAd; anything else is not
         * treated as a MOBI file.
         */
        val type = data.decodeToString(60, 68)
        if (type != "BOOKMOBI" && type != "TEXtREAd") {
            throw MobiException.NotMobiException()
        }

        /**
         * The record list begins at 78 with 8 bytes per entry, so for example 3 records need at
         * least 78 + 24 = 102 bytes.
         */
        val recordCount = readUInt16(data, 76)
        if (recordCount <= 0 || 78 + recordCount * 8 > data.size) {
            throw MobiException.CorruptException("the record list is incomplete")
        }
        /**
         * Only the first four bytes of each entry are read, as the record's start offset.
         */
        val offsets = IntArray(recordCount) { i -> readUInt32(data, 78 + i * 8).toInt() }
        val table = RecordTable(data, offsets)

        val header = readHeader(record = 0, table)
        /**
         * The Palm database name fills the first 32 bytes, cut at the first NUL; it is the last
         * fallback for the title.
         */
        val palmTitle =
            String(data, 0, 32, Charsets.ISO_8859_1)
                .substringBefore('\u0000')
        /**
         * Read against the KF7 (or only) header; the KF8 branch may later use these as its
         * fallback image set.
         */
        val images = readImages(table, header.firstImageIndex)

        // KF8 text starts at record 0 of a version 8 book, or at the
        // boundary record of a combination file when a "BOUNDARY"
        // record sits just before it
        val kf8At: Int? =
            when {
                // A version 8 header means the whole file is KF8, starting at record 0.
                header.version >= 8 -> 0
                else -> {
                    val boundary = header.kf8BoundaryIndex
                    // The boundary must lie inside the record list and the record just before it
                    // must begin with BOUNDARY; if that record can't be read, the check simply
                    // fails.
                    if (boundary != null && boundary in 1 until recordCount &&
                        runCatching { table.record(boundary - 1) }
                            .getOrNull()
                            ?.let { it.size >= 8 && it.decodeToString(0, 8) == "BOUNDARY" } == true
                    ) {
                        boundary
                    } else {
                        null
                    }
                }
            }

        // Reading the KF8 part of a combination file may fail; the KF7
        // text is read then
        var kf8Title: String? = null
        /**
         * These stay unset unless every KF8 step succeeds, so a failure midway leaves nothing
         * half-assigned.
         */
        var kf8Parts: List<Part> = emptyList()
        var kf8Images: List<Image> = emptyList()
        var kf8Styles: List<Style> = emptyList()
        var kf8Done = false
        if (kf8At != null) {
            try {
                // A standalone KF8 book reuses the header already read; a combination file has its
                // own KF8 header at the boundary record.
                val kf8Header = if (kf8At == 0) header else readHeader(kf8At, table)
                val kf8ImageSet =
                    if (kf8At == 0) {
                        images
                    } else {
                        // The KF8 header's image index counts from the boundary record, hence the
                        // added kf8At.
                        readImages(table, kf8Header.firstImageIndex?.plus(kf8At))
                    }
                // When the KF8 header finds no images, the KF7 image set is used so embed links
                // still resolve. readContent appends chapters to contents as it goes.
                val parts = readContent(kf8Header, kf8At, table, kf8ImageSet.takeIf { it.names.isNotEmpty() } ?: images, contents)
                // Title order: KF8 header, then KF7 header, then the Palm name.
                kf8Title = kf8Header.title ?: header.title ?: palmTitle
                kf8Parts = parts.first
                kf8Images = parts.third
                kf8Styles = parts.second
                kf8Done = true
            } catch (exception: Exception) {
                // Drops chapters readContent may have appended before it threw.
                contents.clear()
                // A standalone KF8 book can't drop back
                if (kf8At == 0) {
                    // With kf8At at 0 there is no KF7 text to fall back to, so the failure
                    // propagates.
                    throw exception
                }
            }
        }

        /**
         * kf8Done is set only after kf8Title is assigned, which is why the non-null assertion
         * below holds.
         */
        if (kf8Done) {
            title = kf8Title!!.trim()
            parts = kf8Parts
            this.images = kf8Images
            this.styles = kf8Styles
        } else {
            // KF7 text: one document whose links and image references
            // are turned into plain HTML ones
            val text = readText(header, record = 0, table)
            // The contents name byte offsets into the text, as filepos links do.
            val ncx = readNcx(header, record = 0, table)
            // Tag 1 of each contents entry is used as a byte offset and added to the anchor
            // targets. Anchors go in before decoding because these offsets, like filepos values,
            // count bytes of the raw text.
            var html = decodeText(insertFilePosAnchors(text, ncx.mapNotNull { it.second.tags[1]?.firstOrNull() }), header.encoding)
            // Example: filepos="0000123" becomes href="#filepos123"; dropping the leading zeros
            // makes the link match the decimal id insertFilePosAnchors wrote.
            html =
                html.replace(Regex("filepos=[\"']?0*(\\d+)[\"']?", RegexOption.IGNORE_CASE)) { match ->
                    "href=\"#filepos${match.groupValues[1]}\""
                }
            // Example: recindex="00005" becomes src="images/image00005.jpg" when image 5 is a
            // JPEG; an unknown number leaves only "images/".
            html =
                html.replace(Regex("recindex=[\"']?0*(\\d+)[\"']?", RegexOption.IGNORE_CASE)) { match ->
                    val index = match.groupValues[1].toIntOrNull()
                    val name = index?.let { images.names[it] }.orEmpty()
                    "src=\"images/$name\""
                }
            // The digits are base 32 (0-9 then A-V), so kindle:embed:000A names image 10.
            html =
                html.replace(Regex("src=[\"']kindle:embed:([0-9A-Va-v]+)[^\"']*[\"']", RegexOption.IGNORE_CASE)) { match ->
                    val index = match.groupValues[1].toIntOrNull(32)
                    val name = index?.let { images.names[it] }.orEmpty()
                    "src=\"images/$name\""
                }
            // The replacement must equal the marker string splitParts cuts at, or no split
            // happens.
            html =
                html.replace(Regex("<\\s*mbp:pagebreak[^>]*>", RegexOption.IGNORE_CASE)) {
                    "<div class=\"mbp-pagebreak\"></div>"
                }
            // This removal matches lowercase closing tags only.
            html = html.replace("</mbp:pagebreak>", "")
            title = (header.title ?: palmTitle).trim()
            // The meta tag is added before splitting because splitParts copies everything up to
            // the body tag into the head of each part.
            parts = splitParts(injectMetaCharset(html))
            for ((name, entry) in ncx) {
                // An entry without tag 1 yields an anchor no part contains, and so does an offset
                // insertFilePosAnchors skipped (zero or past the text).
                val anchor = "filepos" + entry.tags[1]?.firstOrNull()
                // An entry at the very start, or at an offset with no anchor, opens the first part.
                val part = parts.firstOrNull { it.html.contains("id=\"$anchor\"") }
                // Tag 4 holds the entry's depth; a missing value gives level 0.
                contents += Chapter(name, (part ?: parts[0]).name, anchor.takeIf { part != null }, entry.tags[4]?.firstOrNull() ?: 0)
            }
            this.images = images.images
            styles = emptyList()
        }
    }

    fun title(): String = title

    fun parts(): List<Part> = parts

    fun images(): List<Image> = images

    fun styles(): List<Style> = styles

    /** The book's own contents; empty when it has none. */
    fun contents(): List<Chapter> = contents

    companion object {
        /**
         * The first 16 bytes are the PalmDOC header: compression, text length, text record count
         * and the encryption field. The MOBI header, if any, follows at offset 16.
         */
        private fun readHeader(record: Int, table: RecordTable): BookHeader {
            val bytes = table.record(record)
            if (bytes.size < 16) {
                throw MobiException.CorruptException("the book header is incomplete")
            }
            val header = BookHeader()
            header.compression = readUInt16(bytes, 0)
            header.textLength = readUInt32(bytes, 4).toInt()
            header.recordCount = readUInt16(bytes, 8)
            header.encrypted = readUInt16(bytes, 12) != 0
            if (bytes.size >= 24 && String(bytes, 16, 4, Charsets.ISO_8859_1) == "MOBI") {
                // headerLength counts from offset 16, so 16 + headerLength is where the MOBI
                // header ends and the EXTH block starts.
                val headerLength = readUInt32(bytes, 20).toInt()
                if (bytes.size >= 32) {
                    header.encoding = readUInt32(bytes, 28).toInt()
                }
                if (bytes.size >= 40) {
                    header.version = readUInt32(bytes, 36).toInt()
                }
                if (bytes.size >= 92) {
                    // Name offset and length are measured from the start of the record and used
                    // only when the whole name fits inside it.
                    val nameOffset = readUInt32(bytes, 84).toInt()
                    val nameLength = readUInt32(bytes, 88).toInt()
                    if (nameLength > 0 && nameOffset >= 0 && nameOffset + nameLength <= bytes.size) {
                        header.title = decodeText(bytes.copyOfRange(nameOffset, nameOffset + nameLength), header.encoding)
                    }
                }
                // A value of 0 is treated as absent here, as is 0xFFFFFFFF inside
                // readOptionalIndex.
                readOptionalIndex(bytes, headerLength, 108)?.takeIf { it > 0 }?.let {
                    header.firstImageIndex = it
                }
                readOptionalIndex(bytes, headerLength, 112)?.takeIf { it > 0 }?.let {
                    header.huffRecordIndex = it
                    // The table count is read only when the table index is present.
                    header.huffCount = readUInt32(bytes, 116).toInt()
                }
                // Offset 242 lies inside the header only when 16 + headerLength reaches 244, that
                // is headerLength of at least 228.
                if (headerLength >= 228 && bytes.size >= 244) {
                    header.trailingFlags = readUInt16(bytes, 242)
                }
                header.ncxIndex = readOptionalIndex(bytes, headerLength, 244)
                // The FDST, fragment and skeleton fields are read only for version 8 and later.
                if (header.version >= 8) {
                    header.fdstIndex = readOptionalIndex(bytes, headerLength, 192)
                    header.fragmentIndex = readOptionalIndex(bytes, headerLength, 248)
                    header.skeletonIndex = readOptionalIndex(bytes, headerLength, 252)
                }
                // EXTH block present
                if (bytes.size >= 132 && (readUInt32(bytes, 128) and 0x40L) != 0L) {
                    val exthStart = 16 + headerLength
                    // EXTH record 503 holds the title, decoded as UTF-8 whatever the header's
                    // encoding says.
                    findExthRecord(503L, bytes, exthStart)
                        ?.let { String(it, Charsets.UTF_8) }
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { header.title = it }
                    // EXTH record 121 holds the KF8 boundary record as four bytes; 0xFFFFFFFF
                    // means none.
                    findExthRecord(121L, bytes, exthStart)
                        ?.takeIf { it.size == 4 }
                        ?.let {
                            val boundary = readUInt32(it, 0)
                            if (boundary != 4294967295L) {
                                header.kf8BoundaryIndex = boundary.toInt()
                            }
                        }
                }
                return header
            }
            return header
        }

        /**
         * Concatenates text records record+1 through record+recordCount, each stripped of its
         * trailing data and decompressed one record at a time.
         */
        private fun readText(header: BookHeader, record: Int, table: RecordTable): ByteArray {
            if (header.encrypted) {
                throw MobiException.DrmProtectedException()
            }
            // The last text record must exist: with the header at 0 and 10 text records, the file
            // needs at least 11 records.
            if (record + header.recordCount >= table.recordCount) {
                throw MobiException.CorruptException("the text is longer than the file")
            }
            var huff: HuffCdicDecompressor? = null
            when (header.compression) {
                1, 2 -> {}
                17480 -> {
                    val huffIndex =
                        header.huffRecordIndex
                            ?: throw MobiException.CorruptException("the compression tables are missing")
                    if (header.huffCount <= 0) {
                        throw MobiException.CorruptException("the compression tables are missing")
                    }
                    // The table records are numbered from the header record, like the other
                    // indexes.
                    val tables = (0 until header.huffCount).map { table.record(record + huffIndex + it) }
                    huff = HuffCdicDecompressor(tables[0], tables.drop(1))
                }
                else -> throw MobiException.UnsupportedCompressionException(header.compression)
            }
            // Sized to the expected length; a negative length from an oversized field becomes 0.
            val out = ByteArrayOutputStream(maxOf(header.textLength, 0))
            for (n in 1..header.recordCount) {
                val range = table.recordRange(record + n)
                val bytes = table.bytes.copyOfRange(range.first, range.last + 1)
                // Trailing data is removed before decompression, since it is not part of the
                // compressed stream.
                val trailing = trailingSize(bytes, header.trailingFlags)
                val length = bytes.size - minOf(trailing, bytes.size)
                when (header.compression) {
                    2 -> out.write(LzDecompressor.decompress(bytes, 0, length))
                    17480 -> out.write(huff!!.decompress(bytes.copyOfRange(0, length)))
                    else -> out.write(bytes, 0, length)
                }
            }
            var text = out.toByteArray()
            // Decompression can run past the declared length; the surplus is cut off.
            if (header.textLength > 0 && text.size > header.textLength) {
                text = text.copyOfRange(0, header.textLength)
            }
            return text
        }

        /**
         * Scans forward from the first image record until a BOUNDARY record, an unreadable record
         * or the end. Records that are not images are skipped but still count, so number = index -
         * first + 1 stays in step with recindex values: with first = 40, a JPEG at record 42
         * becomes image00003.jpg under key 3.
         */
        private fun readImages(table: RecordTable, first: Int?): ImageSet {
            val list = ArrayList<Image>()
            val names = LinkedHashMap<Int, String>()
            if (first != null && first < table.recordCount) {
                for (index in first until table.recordCount) {
                    val bytes = runCatching { table.record(index) }.getOrNull() ?: break
                    if (bytes.size >= 8 && String(bytes, 0, 8, Charsets.ISO_8859_1) == "BOUNDARY") {
                        break
                    }
                    val extension = imageType(bytes)
                    if (extension != null) {
                        val number = index - first + 1
                        val name = "image%05d.%s".format(number, extension)
                        names[number] = name
                        list.add(Image(name, bytes))
                    }
                }
                return ImageSet(list, names)
            }
            return ImageSet(list, names)
        }

        private fun readContent(
            header: BookHeader,
            record: Int,
            table: RecordTable,
            imageSet: ImageSet,
            contents: MutableList<Chapter>,
        ): Triple<List<Part>, List<Style>, List<Image>> {
            // The whole KF8 text; the FDST record then cuts it into flows.
            val text = readText(header, record, table)
            val flows = ArrayList<ByteArray>()
            header.fdstIndex?.let { fdst ->
                val bytes = runCatching { table.record(record + fdst) }.getOrNull()
                // FDST layout: table offset at 4, flow count at 8, then one start/end pair per
                // flow. A pair outside the text gives an empty flow, so later flow numbers keep
                // their positions.
                if (bytes != null && bytes.size >= 12 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "FDST") {
                    val count = readUInt32(bytes, 8).toInt()
                    var pos = readUInt32(bytes, 4).toInt()
                    repeat(count) {
                        if (pos + 8 <= bytes.size) {
                            val start = readUInt32(bytes, pos).toInt()
                            val end = readUInt32(bytes, pos + 4).toInt()
                            pos += 8
                            flows.add(if (start in 0..end && end <= text.size) text.copyOfRange(start, end) else ByteArray(0))
                        }
                    }
                }
            }
            // Without a usable FDST the whole text is flow 0.
            if (flows.isEmpty()) {
                flows.add(text)
            }
            // Flow 0 holds the HTML; the other flows become stylesheets or SVG below.
            val raw = flows[0]

            // Tag 1 of a skeleton entry is its fragment count and tag 6 its start and length in
            // flow 0; an unreadable index gives no skeletons.
            val skeletons =
                (header.skeletonIndex?.let { index -> runCatching { readIndex(record + index, table) }.getOrNull() } ?: emptyList())
                    .mapNotNull { entry ->
                        val count = entry.tags[1]?.firstOrNull() ?: return@mapNotNull null
                        val position = entry.tags[6]?.takeIf { it.size >= 2 } ?: return@mapNotNull null
                        ChunkRange(count, position[0], position[1])
                    }
            // An entry whose label is not a decimal number, or that lacks a two-value tag 6, is
            // dropped.
            val fragments =
                (header.fragmentIndex?.let { index -> runCatching { readIndex(record + index, table) }.getOrNull() } ?: emptyList())
                    .mapNotNull { entry ->
                        val offset = String(entry.label, Charsets.ISO_8859_1).toIntOrNull() ?: return@mapNotNull null
                        val position = entry.tags[6]?.takeIf { it.size >= 2 } ?: return@mapNotNull null
                        ChapterSplit(offset, position[1])
                    }

            // Each skeleton gets its fragments inserted; the fragments' bytes follow the skeleton's
            val documents = ArrayList<ByteArray>()
            // One pair per inserted fragment, in insertion order: the document's index and the
            // byte position in that document where the fragment went in. The list position is the
            // fragment id used by kindle:pos links and the contents.
            val fragmentOffsets = ArrayList<Pair<Int, Int>>()
            if (skeletons.isEmpty()) {
                documents.add(raw)
            } else {
                // Fragments are consumed in order across all skeletons, so each skeleton takes the
                // next ones in line.
                var next = 0
                for (skeleton in skeletons) {
                    if (skeleton.start < 0 || skeleton.length < 0 || skeleton.start > raw.size ||
                        skeleton.length > raw.size - skeleton.start
                    ) {
                        throw MobiException.CorruptException("a chapter lies outside the text")
                    }
                    // Each fragment's bytes sit right after the skeleton and after the fragments
                    // before it; end walks past them one by one.
                    var end = skeleton.start + skeleton.length
                    val out = ByteArrayOutputStream()
                    var document = raw.copyOfRange(skeleton.start, end)
                    // Takes at most the skeleton's count, and never more fragments than remain.
                    repeat(minOf(skeleton.count, fragments.size - next)) {
                        if (next < fragments.size) {
                            val fragment = fragments[next++]
                            if (fragment.length < 0 || fragment.length > raw.size - end) {
                                throw MobiException.CorruptException("a chapter lies outside the text")
                            }
                            // The insert position is relative to the skeleton's start and clamped
                            // to the document: a skeleton at 1000 with a fragment at 1150 inserts
                            // at byte 150.
                            val at = (fragment.offset - skeleton.start).coerceIn(0, document.size)
                            val merged = ByteArray(document.size + fragment.length)
                            // Splice: document bytes before the insert point, then the fragment
                            // from raw, then the rest of the document.
                            System.arraycopy(document, 0, merged, 0, at)
                            System.arraycopy(raw, end, merged, at, fragment.length)
                            System.arraycopy(document, at, merged, at + fragment.length, document.size - at)
                            document = merged
                            fragmentOffsets.add(documents.size to at)
                            end += fragment.length
                        }
                    }
                    out.write(document)
                    documents.add(out.toByteArray())
                }
            }

            // fid is a fragment id and off a byte offset into it, both in base 32.
            val positionLink = Regex("kindle:pos:fid:([0-9A-Va-v]+):off:([0-9A-Va-v]+)")
            // For each document, byte offset to anchor id; filled from links first and then shared
            // with the contents.
            val anchors = LinkedHashMap<Int, MutableMap<Int, String>>()
            // Maps each link's exact text to its rewritten target.
            val targets = LinkedHashMap<String, String>()
            for (document in documents) {
                for (match in positionLink.findAll(String(document, Charsets.UTF_8))) {
                    val value = match.value
                    // Identical link texts are resolved once.
                    if (targets.containsKey(value)) continue
                    val fragmentId = match.groupValues[1].toIntOrNull(32) ?: continue
                    val offset = match.groupValues[2].toIntOrNull(32) ?: continue
                    // A fragment id with no recorded insertion sends the link to the first part
                    // with no anchor.
                    if (fragmentId >= fragmentOffsets.size) {
                        targets[value] = partName(0)
                        continue
                    }
                    val (part, base) = fragmentOffsets[fragmentId]
                    val id = "kpos-" + match.groupValues[1] + "-" + match.groupValues[2]
                    // Example: kindle:pos:fid:0002:off:000A is fragment 2, offset 10; if fragment
                    // 2 went into document 1 at 300, the anchor goes at byte 310 and the target is
                    // part0001.html#kpos-0002-000A.
                    anchors.getOrPut(part) { LinkedHashMap() }[base + offset] = id
                    targets[value] = partName(part) + "#" + id
                }
            }

            // The contents name fragments as the kindle:pos links do; an anchor a link already put
            // at the same place is shared.
            for ((name, entry) in readNcx(header, record, table)) {
                // Tag 6 gives the entry's fragment id and offset, the same pair a kindle:pos link
                // carries; entries without it are skipped.
                val (fragmentId, offset) = entry.tags[6]?.takeIf { it.size >= 2 } ?: continue
                val (part, base) = fragmentOffsets.getOrNull(fragmentId) ?: continue
                // If a link already put an anchor at that byte, its id is reused so both point at
                // the same element.
                val id = anchors.getOrPut(part) { LinkedHashMap() }.getOrPut(base + offset) { "ncx-$fragmentId-$offset" }
                // Tag 4 is the depth, 0 when missing.
                contents += Chapter(name, partName(part), id, entry.tags[4]?.firstOrNull() ?: 0)
            }

            // The optional ?mime= suffix is consumed so it does not stay behind in the rewritten
            // path.
            val embedLink = Regex("kindle:embed:([0-9A-Va-v]+)(\\?mime=[\\w/+.-]+)?")
            val flowLink = Regex("kindle:flow:([0-9A-Va-v]+)(\\?mime=[\\w/+.-]+)?")
            val styles = ArrayList<Style>()
            val flowNames = LinkedHashMap<Int, String>()
            // Flow 0 is skipped; each other flow becomes flowNNNN.svg when its first 200 bytes
            // contain <svg, otherwise flowNNNN.css.
            flows.forEachIndexed { i, flow ->
                if (i != 0) {
                    val start = String(flow, 0, minOf(200, flow.size), Charsets.UTF_8).lowercase(Locale.ROOT)
                    val extension = if (start.contains("<svg")) "svg" else "css"
                    val name = "flow%04d.%s".format(i, extension)
                    flowNames[i] = name
                    val linked =
                        embedLink.replace(String(flow, Charsets.UTF_8)) { match ->
                            val index = match.groupValues[1].toIntOrNull(32)
                            "../images/" + index?.let { imageSet.names[it] }.orEmpty()
                        }
                    val css =
                        flowLink.replace(linked) { match ->
                            match.groupValues[1].toIntOrNull(32)?.let { "flow%04d.css".format(it) } ?: ""
                        }
                    styles.add(Style(name, css.toByteArray(Charsets.UTF_8)))
                }
            }

            val parts =
                documents.mapIndexed { i, document ->
                    val marked = insertAnchors(anchors[i] ?: emptyMap(), document)
                    var html = String(marked, Charsets.UTF_8)
                    // Links missing from targets also fall back to the first part.
                    html = positionLink.replace(html) { match -> targets[match.value] ?: partName(0) }
                    html =
                        embedLink.replace(html) { match ->
                            val index = match.groupValues[1].toIntOrNull(32)
                            "images/" + index?.let { imageSet.names[it] }.orEmpty()
                        }
                    html =
                        flowLink.replace(html) { match ->
                            val index = match.groupValues[1].toIntOrNull(32)
                            "styles/" + index?.let { flowNames[it] }.orEmpty()
                        }
                    // Each document becomes partNNNN.html in skeleton order, with a UTF-8 meta tag
                    // added.
                    Part(partName(i), injectMetaCharset(html))
                }
            if (parts.isEmpty()) {
                throw MobiException.CorruptException("the book has no text")
            }
            return Triple(parts, styles, imageSet.images)
        }

        /**
         * Inserts `<a id="..."></a>` anchors at the given byte offsets,
         * moving an offset that falls in a tag to the tag's end (or its
         * start for closing and head tags).
         */
        private fun insertAnchors(anchors: Map<Int, String>, bytes: ByteArray): ByteArray {
            // The input array is returned as is when there is nothing to insert.
            if (anchors.isEmpty()) {
                return bytes
            }
            val positions =
                anchors.mapNotNull { (offset, id) ->
                    if (offset < 0 || offset > bytes.size) return@mapNotNull null
                    var at = offset
                    var tagStart = offset
                    // An offset sitting on '<' is inside a tag that starts right there.
                    var inTag = offset < bytes.size && bytes[offset] == '<'.code.toByte()
                    if (!inTag) {
                        tagStart = offset - 1
                        // Otherwise looks back up to 4095 bytes for a '<' before any '>'; finding
                        // one means the offset lies inside that tag.
                        while (tagStart >= 0 && offset - tagStart < 4096 && bytes[tagStart] != '>'.code.toByte()) {
                            if (bytes[tagStart] == '<'.code.toByte()) {
                                inTag = true
                                break
                            }
                            tagStart--
                        }
                    }
                    if (inTag) {
                        var end = maxOf(tagStart, offset)
                        while (end < bytes.size && bytes[end] != '>'.code.toByte()) {
                            end++
                        }
                        // The anchor moves past the tag's closing '>', or to the end of the bytes
                        // when none follows.
                        at = minOf(end + 1, bytes.size)
                        val tag =
                            String(bytes, tagStart, minOf(at, bytes.size) - tagStart, Charsets.UTF_8)
                                .lowercase(Locale.ROOT)
                        // Closing, prolog and head-level tags take the anchor before them: inside
                        // <p class="x"> it lands after the '>', inside </p> before the '<'.
                        if (tag.startsWith("</") ||
                            tag.startsWith("<html") ||
                            tag.startsWith("<head") ||
                            tag.startsWith("<?") ||
                            tag.startsWith("<!") ||
                            tag.startsWith("<title") ||
                            tag.startsWith("<meta") ||
                            tag.startsWith("<link") ||
                            tag.startsWith("<style")
                        ) {
                            at = tagStart
                        }
                    }
                    at to id
                }.sortedWith(compareBy({ it.first }, { it.second }))
            // Capacity guess of 40 bytes per anchor.
            val out = ByteArrayOutputStream(bytes.size + positions.size * 40)
            var last = 0
            for ((at, id) in positions) {
                out.write(bytes, last, at - last)
                out.write("<a id=\"$id\"></a>".toByteArray(Charsets.UTF_8))
                last = at
            }
            out.write(bytes, last, bytes.size - last)
            return out.toByteArray()
        }

        /**
         * The book's own contents: each entry of the NCX index with its title, read from the
         * CNCX records after the index (tag 3 names record number << 16 and offset there). An
         * index that can't be read gives none.
         */
        private fun readNcx(header: BookHeader, record: Int, table: RecordTable): List<Pair<String, IndexEntry>> {
            // The NCX index number is relative to the header record; with no index the list is
            // empty.
            val index = record + (header.ncxIndex ?: return emptyList())
            return runCatching {
                val head = table.record(index)
                // The header's field at 24 is the number of entry records, so CNCX records start
                // right after them: index + entries + 1.
                val cncxStart = index + readUInt32(head, 24).toInt() + 1
                val cncxCount = readUInt32(head, 52).toInt()
                readIndex(index, table).mapNotNull { entry ->
                    val at = entry.tags[3]?.firstOrNull()?.takeIf { it shr 16 < cncxCount } ?: return@mapNotNull null
                    val bytes = table.record(cncxStart + (at shr 16))
                    val cursor = intArrayOf(at and 0xffff)
                    // A varint length precedes the name bytes; the end is clamped to the record.
                    val length = readVarint(cursor, bytes, bytes.size)
                    val name = decodeText(bytes.copyOfRange(cursor[0], minOf(cursor[0] + length, bytes.size)), header.encoding)
                    // Entries whose name is blank after trimming are dropped.
                    name.trim().takeIf { it.isNotEmpty() }?.let { it to entry }
                }
            }.getOrDefault(emptyList())
        }

        /**
         * Reads a header record (INDX, TAGX tag table) and the entry records after it. Each
         * entry's control bytes say which tags it has and how many values each tag carries, and
         * the values themselves follow as forward varints.
         */
        private fun readIndex(record: Int, table: RecordTable): List<IndexEntry> {
            val bytes = table.record(record)
            if (bytes.size < 48 || String(bytes, 0, 4, Charsets.ISO_8859_1) != "INDX") {
                throw MobiException.CorruptException("an index is missing")
            }
            // Offset 24 gives the number of entry records after this one; offset 4 gives where
            // TAGX starts.
            val entryRecords = readUInt32(bytes, 24).toInt()
            val tagxStart = readUInt32(bytes, 4).toInt()
            if (tagxStart + 12 > bytes.size || String(bytes, tagxStart, 4, Charsets.ISO_8859_1) != "TAGX") {
                throw MobiException.CorruptException("an index has no tag table")
            }
            val tagxLength = readUInt32(bytes, tagxStart + 4).toInt()
            // controlBytes is how many control bytes follow each entry's label; values start after
            // them.
            val controlBytes = readUInt32(bytes, tagxStart + 8).toInt()
            val definitions = ArrayList<TagDefinition>()
            var pos = tagxStart + 12
            // Each tag definition takes four bytes: tag, values per entry, bit mask and end flag.
            while (pos + 4 <= minOf(tagxStart + tagxLength, bytes.size)) {
                definitions.add(
                    TagDefinition(
                        bytes[pos].toInt() and 0xff,
                        bytes[pos + 1].toInt() and 0xff,
                        bytes[pos + 2].toInt() and 0xff,
                        bytes[pos + 3].toInt() == 1,
                    ),
                )
                pos += 4
            }
            val entries = ArrayList<IndexEntry>()
            // Counts outside 1..99999 give an empty list without reading any entry record.
            if (entryRecords > 0 && entryRecords < 100000) {
                for (n in 1..entryRecords) {
                    val entryRecord = table.record(record + n)
                    if (entryRecord.size >= 28 && String(entryRecord, 0, 4, Charsets.ISO_8859_1) == "INDX") {
                        // IDXT offset at 20 and entry count at 24; the IDXT holds a 4-byte header,
                        // then a two-byte start for each entry.
                        val idxtStart = readUInt32(entryRecord, 20).toInt()
                        val count = readUInt32(entryRecord, 24).toInt()
                        if (idxtStart + 4 + count * 2 <= entryRecord.size) {
                            // The last entry ends where the IDXT begins, so a sentinel is added at
                            // index count.
                            val starts = IntArray(count + 1) { i -> if (i < count) readUInt16(entryRecord, idxtStart + 4 + i * 2) else idxtStart }
                            for (i in 0 until count) {
                                val start = starts[i]
                                val end = starts[i + 1]
                                if (start < end && end <= entryRecord.size) {
                                    // Each entry begins with a one-byte label length and the label
                                    // bytes.
                                    val labelLength = entryRecord[start].toInt() and 0xff
                                    if (start + 1 + labelLength <= end) {
                                        val label = entryRecord.copyOfRange(start + 1, start + 1 + labelLength)
                                        val controlStart = start + 1 + labelLength
                                        val cursor = intArrayOf(controlStart + controlBytes)
                                        val values = ArrayList<TagValue>()
                                        var controlIndex = 0
                                        for (definition in definitions) {
                                            // An end-flag definition moves on to the next control
                                            // byte.
                                            if (definition.endFlag) {
                                                controlIndex++
                                                continue
                                            }
                                            if (controlStart + controlIndex >= end) {
                                                break
                                            }
                                            var mask = definition.mask
                                            // Only this tag's bits of the current control byte are
                                            // kept; zero means the tag is absent.
                                            var value = entryRecord[controlStart + controlIndex].toInt() and 0xff and mask
                                            if (value != 0) {
                                                // With every bit of the mask set, a multi-bit mask
                                                // means a varint byte length follows, and a
                                                // single-bit mask means one value.
                                                if (value == mask) {
                                                    if (Integer.bitCount(mask) > 1) {
                                                        values.add(TagValue(definition.tag, null, readVarint(cursor, entryRecord, end), definition.valuesPerEntry))
                                                    } else {
                                                        values.add(TagValue(definition.tag, 1, null, definition.valuesPerEntry))
                                                    }
                                                    continue
                                                }
                                                // Otherwise the masked bits are shifted down to a
                                                // count: mask 0x0C with bits 0x08 gives 2.
                                                while (mask and 1 == 0) {
                                                    mask = mask shr 1
                                                    value = value shr 1
                                                }
                                                values.add(TagValue(definition.tag, value, null, definition.valuesPerEntry))
                                            }
                                        }
                                        val tags = LinkedHashMap<Int, List<Int>>()
                                        for (value in values) {
                                            val list = ArrayList<Int>()
                                            val valueCount = value.valueCount
                                            val byteLength = value.byteLength
                                            if (valueCount != null) {
                                                // The count multiplies values per entry; reading
                                                // stops early at the entry's end.
                                                repeat(valueCount * value.valuesPerEntry) {
                                                    if (cursor[0] < end) {
                                                        list.add(readVarint(cursor, entryRecord, end))
                                                    }
                                                }
                                            } else if (byteLength != null) {
                                                // A byte length reads varints until that many bytes
                                                // are used, never past the entry.
                                                val limit = minOf(cursor[0] + byteLength, end)
                                                while (cursor[0] < limit) {
                                                    list.add(readVarint(cursor, entryRecord, limit))
                                                }
                                            }
                                            // A repeated tag replaces the earlier list.
                                            tags[value.tag] = list
                                        }
                                        entries.add(IndexEntry(label, tags))
                                    }
                                }
                            }
                        }
                    }
                }
                return entries
            }
            return entries
        }

        /**
         * Big-endian; an offset outside the array yields 0 instead of throwing, and callers treat
         * that 0 like a missing value.
         */
        fun readUInt16(bytes: ByteArray, offset: Int): Int =
            if (offset >= 0 && offset + 2 <= bytes.size) {
                (bytes[offset].toInt() and 0xff shl 8) or (bytes[offset + 1].toInt() and 0xff)
            } else {
                0
            }

        /**
         * Returned as Long so values of 2^31 and more stay positive until a caller narrows them.
         */
        fun readUInt32(bytes: ByteArray, offset: Int): Long =
            if (offset >= 0 && offset + 4 <= bytes.size) {
                ((bytes[offset].toLong() and 0xffL) shl 24) or
                    ((bytes[offset + 1].toLong() and 0xffL) shl 16) or
                    ((bytes[offset + 2].toLong() and 0xffL) shl 8) or
                    (bytes[offset + 3].toLong() and 0xffL)
            } else {
                0L
            }

        private fun decodeText(bytes: ByteArray, encoding: Int): String =
            if (encoding == 65001) {
                String(bytes, Charsets.UTF_8)
            } else {
                String(bytes, Charset.forName("windows-1252"))
            }

        /**
         * EXTH layout: marker, block length (not read), record count at +8, then records of type,
         * total length (including their 8-byte header) and data. A malformed record ends the
         * search with null.
         */
        private fun findExthRecord(type: Long, bytes: ByteArray, start: Int): ByteArray? {
            if (start + 12 <= bytes.size && String(bytes, start, 4, Charsets.ISO_8859_1) == "EXTH") {
                val count = readUInt32(bytes, start + 8).toInt()
                var pos = start + 12
                for (i in 0 until count) {
                    if (pos + 8 > bytes.size) {
                        return null
                    }
                    val recordType = readUInt32(bytes, pos)
                    val length = readUInt32(bytes, pos + 4).toInt()
                    if (length < 8 || pos + length > bytes.size) {
                        return null
                    }
                    if (recordType == type) {
                        return bytes.copyOfRange(pos + 8, pos + length)
                    }
                    pos += length
                }
                return null
            }
            return null
        }

        /** Size of the extra data at the end of a text record. */
        fun trailingSize(bytes: ByteArray, flags: Int): Int {
            var size = 0
            var rest = flags shr 1
            while (rest != 0) {
                if (rest and 1 != 0) {
                    size += readBackwardVarint(bytes, bytes.size - size)
                }
                rest = rest shr 1
            }
            if (flags and 1 != 0 && bytes.size - size - 1 >= 0) {
                size += (bytes[bytes.size - size - 1].toInt() and 3) + 1
            }
            return size.coerceIn(0, bytes.size)
        }

        /**
         * Recognises JPEG (FF D8 FF), PNG, GIF and BMP by their leading bytes; anything else
         * returns null and readImages skips the record.
         */
        private fun imageType(bytes: ByteArray): String? {
            if (bytes.size < 4) {
                return null
            }
            val b0 = bytes[0].toInt() and 0xff
            val b1 = bytes[1].toInt() and 0xff
            val b2 = bytes[2].toInt() and 0xff
            val b3 = bytes[3].toInt() and 0xff
            return when {
                b0 == 255 && b1 == 216 && b2 == 255 -> "jpg"
                b0 == 137 && b1 == 80 && b2 == 78 && b3 == 71 -> "png"
                String(bytes, 0, 4, Charsets.ISO_8859_1) == "GIF8" -> "gif"
                b0 == 66 && b1 == 77 -> "bmp"
                else -> null
            }
        }

        /**
         * Puts an `<a id="filepos<number>"></a>` anchor at each byte offset a `filepos=` link
         * names, and at each of [more].
         */
        private fun insertFilePosAnchors(bytes: ByteArray, more: List<Int>): ByteArray {
            val key = "filepos=".toByteArray(Charsets.UTF_8)
            // Extra targets are kept only when they lie strictly inside the text.
            val targets = more.filter { it > 0 && it < bytes.size }.toHashSet()
            var i = 0
            // Scans the raw bytes for filepos= byte by byte; the match is case-sensitive.
            scan@ while (i + key.size < bytes.size) {
                if (bytes[i] == key[0]) {
                    for (k in key.indices) {
                        if (bytes[i + k] != key[k]) {
                            i++
                            continue@scan
                        }
                    }
                    var pos = i + key.size
                    // One opening quote of either kind is skipped.
                    if (pos < bytes.size && (bytes[pos] == '"'.code.toByte() || bytes[pos] == '\''.code.toByte())) {
                        pos++
                    }
                    var value = 0
                    var digits = 0
                    while (pos < bytes.size) {
                        val digit = bytes[pos].toInt()
                        // Reads at most 12 decimal digits.
                        if (digit < 48 || digit > 57 || digits >= 12) {
                            break
                        }
                        value = value * 10 + (digit - 48)
                        pos++
                        digits++
                    }
                    // Zero and values past the text are not anchored.
                    if (digits > 0 && value > 0 && value < bytes.size) {
                        targets.add(value)
                    }
                    i = pos
                    continue
                }
                i++
            }
            if (targets.isEmpty()) {
                return bytes
            }
            val positions =
                targets.map { target ->
                    var at = target
                    // Looks back up to 2047 bytes for a '<' before any '>'; finding one moves the
                    // anchor in front of that tag, so an offset inside a tag never splits it.
                    var back = target - 1
                    while (back >= 0 && target - back < 2048 && bytes[back] != '>'.code.toByte()) {
                        if (bytes[back] == '<'.code.toByte()) {
                            at = back
                            break
                        }
                        back--
                    }
                    at to target
                }.sortedWith(compareBy({ it.first }, { it.second }))
            val out = ByteArrayOutputStream(bytes.size + positions.size * 28)
            var last = 0
            for ((at, target) in positions) {
                out.write(bytes, last, at - last)
                out.write("<a id=\"filepos$target\"></a>".toByteArray(Charsets.UTF_8))
                last = at
            }
            out.write(bytes, last, bytes.size - last)
            return out.toByteArray()
        }

        /**
         * Puts the meta tag right after <head>, or adds a head after <html>, or wraps the whole
         * string in a new document.
         */
        private fun injectMetaCharset(s: String): String {
            val meta = "<meta charset=\"utf-8\">"
            val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(s)
            if (head != null) {
                return s.substring(0, head.range.last + 1) + meta + s.substring(head.range.last + 1)
            }
            val html = Regex("<html[^>]*>", RegexOption.IGNORE_CASE).find(s)
            if (html != null) {
                return s.substring(0, html.range.last + 1) + "<head>" + meta + "</head>" +
                    s.substring(html.range.last + 1)
            }
            return "<html><head>$meta</head><body>$s</body></html>"
        }

        /**
         * Cuts the document at its pagebreak marks.
         * Pieces without text or images are glued into their neighbours.
         */
        fun splitParts(s: String): List<Part> {
            val marker = "<div class=\"mbp-pagebreak\"></div>"
            // Without a marker the document stays one part, named index.html.
            if (!s.contains(marker)) return listOf(Part("index.html", s))

            var head = "<html><head><meta charset=\"utf-8\"></head><body>"
            var body = s
            // Everything through the body tag becomes the head copied into every part.
            val bodyTag = Regex("<body[^>]*>", RegexOption.IGNORE_CASE).find(s)
            if (bodyTag != null) {
                head = s.substring(0, bodyTag.range.last + 1)
                body = s.substring(bodyTag.range.last + 1)
            }
            // Text from the last </body> on is cut; each part gets its own closing tags.
            val bodyEnd = body.lastIndexOf("</body>", ignoreCase = true)
            if (bodyEnd >= 0) body = body.substring(0, bodyEnd)

            val chunks = mutableListOf<String>()
            val tags = Regex("<[^>]*>")
            var pending = ""
            // A piece with no text once tags are removed and no <img is held back and put in front
            // of the next piece.
            for (piece in body.split(marker)) {
                if (tags.replace(piece, "").trim().isEmpty() &&
                    !piece.lowercase(Locale.ROOT).contains("<img")
                ) {
                    pending += piece
                } else {
                    chunks.add(pending + piece)
                    pending = ""
                }
            }
            if (pending.isNotEmpty()) {
                // Held-back pieces at the end join the last chunk.
                if (chunks.isEmpty()) chunks.add(pending) else chunks[chunks.lastIndex] += pending
            }
            // If gluing leaves one chunk, the original string is returned whole.
            if (chunks.size <= 1) return listOf(Part("index.html", s))

            // The part holding each `id="filepos..."`, so links into other parts name that part
            val anchors = mutableMapOf<String, Int>()
            for ((i, chunk) in chunks.withIndex()) {
                for (match in Regex("id=\"(filepos\\d+)\"").findAll(chunk)) {
                    // The first chunk that holds an id wins.
                    anchors.putIfAbsent(match.groupValues[1], i)
                }
            }
            val link = Regex("href=\"#(filepos\\d+)\"")
            return chunks.mapIndexed { i, chunk ->
                val fixed = link.replace(chunk) { match ->
                    val target = anchors[match.groupValues[1]]
                    // Links into another chunk get that part's name; links within the same chunk
                    // stay as they are.
                    if (target != null && target != i) {
                        "href=\"${partName(target)}#${match.groupValues[1]}\""
                    } else {
                        match.value
                    }
                }
                Part(partName(i), head + fixed + "</body></html>")
            }
        }

        /**
         * A PDF inside a print replica book, straight from the text
         * record, or null when the book isn't one
         */
        fun extractPrintReplicaPdf(data: ByteArray): ByteArray? {
            // Only BOOKMOBI is accepted here, unlike the constructor.
            if (data.size < 86 || data.decodeToString(60, 68) != "BOOKMOBI") {
                throw MobiException.NotMobiException()
            }
            val recordCount = readUInt16(data, 76)
            if (recordCount <= 0 || 78 + recordCount * 8 > data.size) {
                throw MobiException.CorruptException("the record list is incomplete")
            }
            val offsets = IntArray(recordCount) { i -> readUInt32(data, 78 + i * 8).toInt() }
            val table = RecordTable(data, offsets)

            val header = readHeader(record = 0, table)
            val text = readText(header, record = 0, table)
            // The decompressed text must start with %MOP; otherwise the book is not treated as
            // print replica.
            if (text.size <= 16 || text.decodeToString(0, 4) != "%MOP") return null

            val recordsCount = readUInt32(text, 4).toInt()
            // Offset 4 holds the table size; it must be 1..1023 and the table has to fit, with
            // room for one start/length pair after the 8 + count*4 bytes.
            if (recordsCount <= 0 || recordsCount >= 1024 || 8 + recordsCount * 4 + 8 > text.size) {
                throw MobiException.CorruptException("the print replica's table is damaged")
            }
            val tableStart = 8 + recordsCount * 4
            // A first value of 0 at offset 8 returns null.
            if (readUInt32(text, 8) <= 0L) return null

            // Only the first start/length pair is read.
            val start = readUInt32(text, tableStart).toInt()
            val length = readUInt32(text, tableStart + 4).toInt()
            if (length <= 4 || start < 0 || start + length > text.size) {
                throw MobiException.CorruptException("the print replica's table is damaged")
            }
            val pdf = text.copyOfRange(start, start + length)
            // The bytes are returned only when they begin with %PDF.
            return if (pdf.decodeToString(0, 4) == "%PDF") pdf else null
        }

        private fun readOptionalIndex(bytes: ByteArray, headerLength: Int, offset: Int): Int? {
            // The field must fit both in the record and within the declared header, which ends at
            // 16 + headerLength: with headerLength 232 the header ends at 248, so offset 244 is
            // read but 248 and 252 give null.
            if (bytes.size >= offset + 4 && 16 + headerLength >= offset + 4) {
                val value = readUInt32(bytes, offset)
                return if (value == 4294967295L) null else value.toInt()
            }
            return null
        }

        /**
         * Example: 3 gives part0003.html.
         */
        private fun partName(index: Int): String = "part%04d.html".format(index)

        /** Reads a forward variable-width integer; the last byte has its high bit set. */
        private fun readVarint(cursor: IntArray, bytes: ByteArray, end: Int): Int {
            // Seven bits per byte, most significant first; the byte with the high bit set is the
            // last. Example: 0x01 0x82 gives (1 shl 7) or 2 = 130. The value is returned as-is if
            // end comes first.
            var value = 0
            while (cursor[0] < end) {
                val b = bytes[cursor[0]].toInt() and 0xff
                cursor[0]++
                value = (value shl 7) or (b and 0x7f)
                if (b and 0x80 != 0) {
                    break
                }
            }
            return value
        }

        /** Reads a variable-width integer backwards from [end]. */
        private fun readBackwardVarint(bytes: ByteArray, end: Int): Int {
            // The last byte holds the lowest seven bits; reading stops at a byte with the high bit
            // set or after four bytes. Example: ending in 0x81 0x05 gives 5 or (1 shl 7) = 133.
            var pos = end
            var shift = 0
            var value = 0
            while (pos > 0) {
                val b = bytes[pos - 1].toInt() and 0xff
                value = value or ((b and 0x7f) shl shift)
                shift += 7
                pos--
                if (b and 0x80 != 0 || shift >= 28) {
                    break
                }
            }
            return value
        }

        /**
         * One four-byte TAGX entry: endFlag marks the end of a control byte's group of tags.
         */
        private class TagDefinition(
            val tag: Int,
            val valuesPerEntry: Int,
            val mask: Int,
            val endFlag: Boolean,
        )

        /**
         * Exactly one of valueCount and byteLength is set: the number of value groups, or how many
         * bytes of varints to read.
         */
        private class TagValue(
            val tag: Int,
            val valueCount: Int?,
            val byteLength: Int?,
            val valuesPerEntry: Int,
        )

        /**
         * tags maps each tag number to its decoded values; label is the entry's raw key.
         */
        private class IndexEntry(
            val label: ByteArray,
            val tags: Map<Int, List<Int>>,
        )
    }
}
