/*
 * Opens an EPUB archive and indexes its files by lowercased normalised path. It then finds the
 * package document through container.xml, or failing that the first .opf path in sorted order, and
 * builds the chapter list and table of contents from its manifest, spine and navigation files. All
 * XML goes through the companion SAX helper. The package, NCX and navigation parsers each collect
 * their results in handler fields while a parse runs, and those results are read only after the
 * parse returns. The archive stays open for later getResource reads until close is called, except
 * that a failure during construction closes it before the exception propagates.
 */
package com.garrelia.core.epub

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.xml.parsers.SAXParserFactory
import kotlin.math.max
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * A parsed EPUB 2 or EPUB 3 e-book presented as an ordered list of spine chapters.
 *
 * The archive is opened once as a [ZipFile]. Its package document, spine and table of contents are
 * parsed on construction. Resources are read on demand, and reads are synchronized on the archive.
 *
 * @param file the EPUB archive on disk.
 * @throws EpubException if the archive is not a structurally valid EPUB.
 */
internal class EpubBook internal constructor(file: File) : Book {

    /**
     * Opened as soon as the object is created and shared by every readEntry call; it is closed
     * only by close() or by the failure path of init.
     */
    private val zip = ZipFile(file)
    /**
     * Keys are lowercased normalised paths and directories are left out; when two entries differ
     * only in case, the first one seen is kept.
     */
    private val entries: Map<String, ZipEntry>
    /**
     * Declared manifest media types, keyed by the same lowercased resolved path as entries so that
     * getResource can look them up with one key.
     */
    private val mediaTypes: Map<String, String>
    private val _title: String?
    private val _language: String?
    private val _isPreformatted: Boolean
    /**
     * One chapter per distinct spine file that exists in the archive, in spine order, with the
     * path written in the archive's own casing.
     */
    override val spine: List<BookChapter>
    /**
     * Only entries whose target file exists in the archive, with each path rewritten to the
     * archive's casing.
     */
    override val toc: List<TocEntry>

    init {
        // Any Throwable raised below, including an IO failure from readEntry or an EpubException,
        // reaches the catch, which closes the archive before rethrowing.
        try {
        // Index the archive by normalised path (case-insensitive lookup).
        entries = buildMap {
            // The returned keys drive every later lookup, so all of them follow the same form:
            // normalised, then lowercased.
            for (entry in zip.entries()) {
                if (entry.isDirectory) continue
                val key = EpubPaths.normalizePath(entry.name).lowercase()
                // Keeping the first entry means a later duplicate such as "text/a.xhtml" after
                // "Text/A.xhtml" is never reachable.
                if (!containsKey(key)) put(key, entry)
            }
        }

        // Without a usable container.xml, fall back to the first .opf file in the archive.
        val opfPath = entries["meta-inf/container.xml"]?.let { container ->
            XmlParser.findRootPath(readEntry(container))?.let { EpubPaths.normalizePath(it) }
        } ?: (entries.keys.sorted().firstOrNull { it.endsWith(".opf") }
            ?: throw EpubException.MissingOpfException()).let { EpubPaths.normalizePath(entries.getValue(it).name) }

        // opfPath keeps its original casing so relative hrefs resolve against it, and only the
        // lookup key is lowercased. The package parse itself does not throw on malformed XML; it
        // returns whatever was read before the error.
        val opf = entries[opfPath.lowercase()]?.let { OpfData.parse(readEntry(it)) }
            ?: throw EpubException.MissingOpfException()

        // With associate, a later manifest item that resolves to the same path replaces an earlier
        // one.
        mediaTypes = opf.manifest.associate { item ->
            EpubPaths.resolveHref(item.href, opfPath).first.lowercase() to item.mediaType
        }

        // Only a page-progression-direction of "rtl", in any case, sets this flag; a missing
        // attribute or any other value gives false.
        _isPreformatted = opf.pageProgressionDirection?.lowercase() == "rtl"

        // Idrefs missing from the manifest and files missing from the archive are skipped. A file
        // listed twice keeps only its first position.
        val spinePaths = buildList {
            val seen = mutableSetOf<String>()
            for (idref in opf.spine) {
                val item = opf.manifest.firstOrNull { it.id == idref } ?: continue
                val resolved = EpubPaths.resolveHref(item.href, opfPath).first.lowercase()
                val entry = entries[resolved] ?: continue
                if (seen.add(resolved)) add(EpubPaths.normalizePath(entry.name))
            }
        }
        // This is reached only when no spine idref resolves to an existing file; the catch below
        // still closes the archive.
        if (spinePaths.isEmpty()) throw EpubException.NoChaptersException()

        var parsedTocEntries: List<TocEntry> = emptyList()

        // Prefer the EPUB 3 navigation document; fall back to the NCX.
        opf.manifest.firstOrNull { "nav" in it.properties }?.let { navItem ->
            val navPath = EpubPaths.resolveHref(navItem.href, opfPath).first
            // A nav document that fails to parse yields an empty list, as does one that has no toc
            // nav, and in both cases the NCX is tried next.
            entries[navPath.lowercase()]?.let { entry ->
                parsedTocEntries = runCatching { TocParser.parseNav(readEntry(entry), navPath) }.getOrDefault(emptyList())
            }
        }

        // The NCX is the manifest item named by the spine's toc attribute, or else the first item
        // whose lowercased media type is the NCX type.
        if (parsedTocEntries.isEmpty()) {
            (opf.manifest.firstOrNull { it.id == opf.tocId }
                ?: opf.manifest.firstOrNull { it.mediaType == "application/x-dtbncx+xml" })?.let { ncxItem ->
                val ncxPath = EpubPaths.resolveHref(ncxItem.href, opfPath).first
                entries[ncxPath.lowercase()]?.let { entry ->
                    parsedTocEntries = runCatching { TocParser.parseNcx(readEntry(entry), ncxPath) }.getOrDefault(emptyList())
                }
            }
        }

        // Entries whose target file is absent are dropped, so a table of contents that points only
        // at missing files ends up empty.
        val tocEntries = parsedTocEntries.mapNotNull { e ->
            entries[e.path.lowercase()]?.let { e.copy(path = EpubPaths.normalizePath(it.name)) }
        }

        // Titles match by path alone, ignoring fragments. If "ch1.xhtml#a" titled "Part One"
        // precedes "ch1.xhtml#b", the chapter is titled "Part One"; a chapter with no
        // table-of-contents entry gets a null title.
        spine = spinePaths.map { normalizedPath ->
            val spineTitle = tocEntries.firstOrNull { it.path.equals(normalizedPath, ignoreCase = true) }?.title
            BookChapter(normalizedPath, spineTitle)
        }
        toc = tocEntries
        _title = opf.title
        // A blank language or "und" in any case becomes null; for example, " en " becomes "en".
        _language = opf.language?.trim()?.takeIf { it.isNotEmpty() && !it.equals("und", ignoreCase = true) }
        } catch (e: Throwable) {
            // A failure to close is swallowed, so the exception that is rethrown is the original
            // one.
            runCatching { zip.close() }
            throw e
        }
    }

    /**
     * The first non-empty title element seen in the package document, or null.
     */
    override val name: String? get() = _title
    val language: String? get() = _language
    override val isPreformatted: Boolean get() = _isPreformatted

    // Closes the archive; failures are ignored.
    override fun close() { runCatching { zip.close() } }

    /**
     * Returns null when the path is not in the index or the read fails; a read error never reaches
     * the caller.
     */
    override fun getResource(path: String): HelpResource? {
        val key = EpubPaths.normalizePath(path).lowercase()
        val entry = entries[key] ?: return null
        val data = runCatching { readEntry(entry) }.getOrNull() ?: return null
        // A file absent from the manifest gets its type from its name alone.
        val declared = mediaTypes[key] ?: EpubPaths.mimeTypeOf(key)
        // Generic or missing declared types are replaced by the type guessed from the file name.
        val mimeType = if (declared == "text/html" || declared == "application/xml" || declared == "text/xml" ||
                           declared == "application/octet-stream" || declared.isEmpty()) {
            EpubPaths.mimeTypeOf(key)
        } else declared
        return HelpResource(data, mimeType)
    }

    /**
     * The lock on the shared ZipFile serialises concurrent reads. Each entry is read whole into
     * memory.
     */
    private fun readEntry(entry: ZipEntry): ByteArray =
        synchronized(zip) { zip.getInputStream(entry).use { it.readBytes() } }

    /** Thrown when a file cannot be used as an EPUB. */
    sealed class EpubException(message: String) : Exception(message) {
        class MissingOpfException : EpubException("The file is not a valid EPUB (its package document is missing).")
        class MissingNcxException : EpubException("The file is not a valid EPUB (its table of contents is missing).")
        class NoChaptersException : EpubException("The EPUB does not list any readable chapters.")
    }

    /**
     * A mutable accumulator that OpfParser.parse fills in document order; callers should treat it
     * as read-only afterwards.
     */
    class OpfData {
        data class Item(
            val id: String,
            val href: String,
            val mediaType: String,
            val properties: Set<String>,
        )

        /**
         * Manifest items in document order; an item element lacking id or href is skipped.
         */
        val manifest = mutableListOf<Item>()
        /**
         * Spine idrefs in document order, duplicates included; EpubBook removes duplicates by
         * path.
         */
        val spine = mutableListOf<String>()
        var tocId: String? = null
        var pageProgressionDirection: String? = null
        var title: String? = null
        /**
         * Every non-empty creator is kept, while title, language, description and publisher keep
         * only the first non-empty value.
         */
        val creators = mutableListOf<String>()
        var language: String? = null
        var description: String? = null
        var publisher: String? = null
        var coverId: String? = null

        /**
         * The priority is the item with the "cover-image" property, then the item named by the
         * cover meta, then the first image item whose id contains "cover". The href is returned
         * unresolved, relative to the package document.
         */
        val coverHref: String?
            get() = manifest.firstOrNull { "cover-image" in it.properties }?.href
                ?: (coverId?.let { id -> manifest.firstOrNull { it.id == id }?.href })
                ?: manifest.firstOrNull { it.mediaType.startsWith("image/") && it.id.contains("cover", ignoreCase = true) }?.href

        companion object OpfParser {
            /**
             * The parser is not namespace aware, so elements are matched on the part of the name
             * after the last colon; "dc:title" and "title" both count, wherever they are nested.
             */
            fun parse(bytes: ByteArray): OpfData {
            val data = OpfData()
            val text = StringBuilder()
            XmlParser.parse(bytes, object : DefaultHandler() {
                override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
                    // Clearing here means an element's collected text is only the character data
                    // after its last child tag.
                    text.setLength(0)
                    when (qName.substringAfterLast(':')) {
                        "meta" -> if (attributes.getValue("name") == "cover") {
                            data.coverId = attributes.getValue("content")
                        }
                        "item" -> {
                            val id = attributes.getValue("id") ?: return
                            val href = attributes.getValue("href") ?: return
                            // Lowercasing lets later comparisons against lowercase literals match;
                            // a missing media-type becomes the empty string.
                            val mediaType = attributes.getValue("media-type").orEmpty().lowercase()
                            // Splitting on single spaces leaves empty tokens for doubled spaces,
                            // and the filter drops them; "cover-image  nav" becomes {cover-image,
                            // nav}.
                            val properties = attributes.getValue("properties").orEmpty().split(' ').filter { it.isNotEmpty() }.toSet()
                            data.manifest += Item(id, href, mediaType, properties)
                        }
                        "spine" -> {
                            data.tocId = attributes.getValue("toc")
                            data.pageProgressionDirection = attributes.getValue("page-progression-direction")
                        }
                        "itemref" -> attributes.getValue("idref")?.let { data.spine += it }
                    }
                }

                override fun characters(ch: CharArray, start: Int, length: Int) {
                    text.append(ch, start, length)
                }

                override fun endElement(uri: String?, localName: String?, qName: String) {
                    // Trimmed text of the element just closed; empty values are ignored for every
                    // field below.
                    val value = text.toString().trim()
                    when (qName.substringAfterLast(':')) {
                        "title" -> if (data.title == null && value.isNotEmpty()) data.title = value
                        "creator" -> if (value.isNotEmpty()) data.creators += value
                        "language" -> if (data.language == null && value.isNotEmpty()) data.language = value
                        "description" -> if (data.description == null && value.isNotEmpty()) data.description = value
                        "publisher" -> if (data.publisher == null && value.isNotEmpty()) data.publisher = value
                    }
                    // Clearing after each end tag keeps a parent's trailing text separate from its
                    // children's text.
                    text.setLength(0)
                }
            })
            return data
        }

        }
    }

    // ── table of contents ─────────────────────────────────────────────────────

    /** Parses NCX and EPUB 3 navigation documents into table-of-contents entries. */
    object TocParser {
        /**
         * Entries come back in document order, with level 0 for top-level navPoints.
         */
        fun parseNcx(bytes: ByteArray, path: String): List<TocEntry> =
            NcxParser(path).also { XmlParser.parse(bytes, it) }.entries

        /**
         * Only the first nav typed as a table of contents contributes entries.
         */
        fun parseNav(bytes: ByteArray, path: String): List<TocEntry> {
            val navParser = Nav3Parser(path)
            XmlParser.parse(bytes, navParser)
            return navParser.entries
        }
    }

    // ── NCX (EPUB 2) ──────────────────────────────────────────────────────────

    /** Parses the EPUB 2 navigation control file (NCX) into the table of contents. */
    private class NcxParser(private val path: String) : DefaultHandler() {

        /**
         * Entries in document order; level is navPoint nesting minus one.
         */
        val entries = mutableListOf<TocEntry>()
        /**
         * One label slot per open navPoint, pushed on start and popped on end, so the top slot
         * belongs to the innermost navPoint.
         */
        private val labels = mutableListOf<String>()
        private var depth = 0
        /**
         * True only while inside a navLabel that is itself inside a navPoint; only then is
         * character data collected.
         */
        private var inLabel = false
        private val text = StringBuilder()

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            when (qName.substringAfterLast(':')) {
                "navPoint" -> { depth++; labels += "" }
                "navLabel" -> { inLabel = depth > 0; text.setLength(0) }
                "content" -> {
                    val src = attributes.getValue("src")
                    // A content element outside any navPoint, or one without a src, adds no entry.
                    if (depth > 0 && !src.isNullOrEmpty()) {
                        val (resolved, fragment) = EpubPaths.resolveHref(src, path)
                        // The label is read when content starts, so it is used only if the
                        // navLabel came first; otherwise the title falls back to the resolved
                        // path.
                        val title = labels.lastOrNull()?.trim().orEmpty()
                        // Nesting maps to level: a top-level navPoint has depth 1 and gives level
                        // 0, and one nested inside it gives level 1.
                        entries += TocEntry(title.ifEmpty { resolved }, resolved, fragment, depth - 1)
                    }
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (inLabel) text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            when (qName.substringAfterLast(':')) {
                "navLabel" -> { if (inLabel && labels.isNotEmpty()) labels[labels.lastIndex] = text.toString(); inLabel = false }
                "navPoint" -> { depth--; if (labels.isNotEmpty()) labels.removeAt(labels.lastIndex) }
            }
        }
    }

    // ── navigation document (EPUB 3) ──────────────────────────────────────────

    /** Parses the EPUB 3 navigation document's `toc` nav into the table of contents. */
    private class Nav3Parser(private val path: String) : DefaultHandler() {

        /**
         * Entries in document order, with level taken from list nesting inside the toc nav.
         */
        val entries = mutableListOf<TocEntry>()
        /**
         * The number of nav elements currently open.
         */
        private var navDepth = 0
        /**
         * Null until a toc nav is found, then the nav depth of that nav while it is open, then -1
         * once it has closed.
         */
        private var tocNavLevel: Int? = null
        /**
         * The number of ol or ul elements open inside the toc nav; it is reset to 0 when the toc
         * nav opens.
         */
        private var listDepth = 0
        /**
         * The href of the anchor currently open; while it is set, character data is collected as
         * its title.
         */
        private var currentHref: String? = null
        private val text = StringBuilder()

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            when (qName.substringAfterLast(':')) {
                "nav" -> {
                    navDepth++
                    val type = attributes.getValue("epub:type")
                        ?: attributes.getValue("type") ?: attributes.getValue("role") ?: ""
                    // Because the parser is not namespace aware, "epub:type" is looked up as a
                    // literal attribute name. Its value is split on spaces, and "toc" or "doc-toc"
                    // marks the nav.
                    val isToc = type.split(' ').any { it == "toc" || it == "doc-toc" }
                    // Only the first matching nav is used; later toc navs and nested navs are
                    // ignored.
                    if (tocNavLevel == null && isToc) {
                        tocNavLevel = navDepth
                        listDepth = 0
                    }
                }
                "ol", "ul" -> if (tocNavLevel != null) listDepth++
                "a" -> {
                    // Anchors count only while the toc nav is open, which means the level is
                    // positive.
                    if (tocNavLevel != null && tocNavLevel!! > 0) {
                        val href = attributes.getValue("href")
                        // An anchor without an href, such as a heading entry, adds no entry and
                        // starts no text capture.
                        if (!href.isNullOrEmpty()) {
                            currentHref = href
                            text.setLength(0)
                        }
                    }
                }
            }
        }

        /**
         * Text from elements nested inside the anchor is collected as well.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (currentHref != null) text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            when (qName.substringAfterLast(':')) {
                "a" -> {
                    // An end tag for an anchor that had no usable href adds nothing.
                    val href = currentHref ?: return
                    if ((tocNavLevel ?: 0) > 0) {
                        val (resolved, fragment) = EpubPaths.resolveHref(href, path)
                        // Runs of whitespace collapse to single spaces, so "  Chapter\n 1 "
                        // becomes "Chapter 1".
                        val title = text.toString().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
                        // An anchor in the top-level list has listDepth 1 and gets level 0; one in
                        // a nested list gets level 1. The value is never below 0.
                        entries += TocEntry(title.ifEmpty { resolved }, resolved, fragment, max(listDepth - 1, 0))
                        currentHref = null
                    }
                }
                "ol", "ul" -> if ((tocNavLevel ?: 0) > 0) listDepth--
                "nav" -> {
                    // -1 marks the toc nav as closed so later navs are ignored.
                    if (tocNavLevel == navDepth) tocNavLevel = -1
                    // navDepth is decremented after the comparison, so the toc nav closes while
                    // its own depth is still current.
                    navDepth--
                }
            }
        }
    }

    // ── SAX ───────────────────────────────────────────────────────────────────

    companion object XmlParser {
        /**
         * Returns the full-path of the first rootfile element, or null when there is none or
         * parsing fails before one is seen.
         */
        fun findRootPath(bytes: ByteArray): String? {
            var rootPath: String? = null
            parse(bytes, object : DefaultHandler() {
                override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
                    if (rootPath == null && qName.substringAfterLast(':') == "rootfile") {
                        rootPath = attributes.getValue("full-path")
                    }
                }
            })
            return rootPath
        }

        /**
         * A new factory is created for every call. The feature switches are each wrapped in
         * runCatching because a parser that does not recognise a feature throws, and that feature
         * then keeps its default.
         */
        fun parse(bytes: ByteArray, handler: DefaultHandler) {
            val factory = SAXParserFactory.newInstance().apply {
                // With namespaces off, qName carries any prefix, which every handler strips
                // itself.
                isNamespaceAware = false
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            }
            // A malformed document leaves the handler with whatever it collected before the error.
            try {
                // Any Exception is swallowed, including one thrown by the handler itself.
                factory.newSAXParser().parse(InputSource(bytes.inputStream()), handler)
            } catch (e: Exception) {
            }
        }
    }
}
