/*
 * Converts a PagedBook into chapter-sized HTML parts held in memory, plus JPEG renderings of
 * near-empty pages written into bookDir. The constructor does all the work in one pass. It splits
 * each page's getPageTitle text into lines and finds lines that repeat at page edges across the
 * book, so they can be stripped as headers and footers. It picks part boundaries from top-level
 * TOC entries, or every ten pages, and feeds each page through a PageWriter that rejoins wrapped
 * lines into paragraphs. Afterwards toc and spine expose the built lists, and getResource serves
 * the stored HTML inside a page shell, or the saved images.
 */
package com.garrelia.core.epub

import java.io.File
import java.util.Locale

/**
 * A document rendered from its [PagedBook] text into chapter-sized HTML files.
 * Each chapter is assembled page-by-page into readable paragraphs, with a "page-N" anchor
 * at the start of each page for orienting yourself against the source.
 */
class HtmlBook(
    book: PagedBook,
    private val title: String?,
    private val bookDir: File,
    onProgress: (Double) -> Unit,
) : Book {

    private val parts = ArrayList<BookChapter>()
    private val tocEntries = ArrayList<TocEntry>()
    var cover: ByteArray? = null
        private set
    /**
     * Maps each part's relative path, such as text/part0001.html, to its body HTML; getResource
     * looks pages up here by normalized path.
     */
    private val pageHtml = HashMap<String, String>()

    init {
        val pageCount = book.pageCount
        val pageToc = book.toc.filter { it.page in 0 until pageCount }
        val topLevel = pageToc.filter { it.level == 0 }.map { it.page }.toSet()
        // Page 0 is always added so the first part starts at the first page; with 25 pages and no
        // level-0 entries this gives [0, 10, 20].
        val boundaries = (topLevel.ifEmpty { (0 until pageCount step 10).toSet() } + 0).sorted()

        val texts = (0 until pageCount).map { splitLines(book.getPageTitle(it)) }
        val repeated = findRepeatedLines(texts)
        val lineWidth = medianLength(texts)

        boundaries.forEachIndexed { ci, start ->
            val end = boundaries.getOrElse(ci + 1) { pageCount }
            val path = "text/part%04d.html".format(Locale.ROOT, ci + 1)
            val writer = PageWriter(lineWidth)
            for (p in start until end) {
                writer.addAnchor("page-${p + 1}")
                val lines = trimHeaderFooter(texts[p], repeated)
                // Letters are counted on the lines left after header and footer removal, so a page
                // holding only a running header and page number still gets rendered as a picture.
                if (countLetters(lines.joinToString("")) < 20) {
                    // Pages with (almost) no text are shown as a rendered picture of the page instead.
                    book.getPageBytes(p, 1600)?.let {
                        val image = "page%04d.jpg".format(Locale.ROOT, p + 1)
                        // The image is written to the root of bookDir, but the src reaches it as
                        // ../images/ from text/, which resolves to images/page0001.jpg;
                        // getResource strips that prefix to read the file back.
                        File(bookDir, image).writeBytes(it)
                        writer.addBlock("""<p class="picture"><img src="../images/$image" alt=""/></p>""")
                    }
                } else for (line in lines) writer.appendText(line)
                // The cover is always a 1400-pixel rendering of the first page, whether or not
                // that page had text.
                if (p == 0) cover = book.getPageBytes(p, 1400)
                onProgress((p + 1).toDouble() / pageCount)
            }
            pageHtml[path] = writer.finish()
            // Label the file by the top-level section that begins it; the TOC re-points deeper
            // headings to their page's anchor so they land exactly rather than at the top of the part.
            val heading = pageToc.firstOrNull { it.level == 0 && it.page == start }?.title?.takeIf { it.isNotEmpty() }
            parts += BookChapter(path, heading)
        }

        pageToc.forEach { entry ->
            val title = entry.title
            if (title.isNullOrEmpty()) return@forEach
            // Finds the part that contains the entry's page, i.e. the last boundary not after it;
            // with boundaries [0, 3, 12], page 7 falls in part index 1.
            val ci = boundaries.indexOfLast { it <= entry.page }
            if (ci < 0) return@forEach
            tocEntries += TocEntry(
                title = title,
                path = parts[ci].path,
                fragment = if (entry.page == boundaries[ci]) null else "page-${entry.page + 1}",
                level = entry.level,
            )
        }
        // No outline (or one entirely outside the page range): fall back to page ranges so the
        // document is still navigable.
        if (tocEntries.isEmpty()) {
            parts.zip(boundaries).forEach { (chapter, start) ->
                val end = boundaries.firstOrNull { it > start } ?: pageCount
                val label = if (end - start > 1) "Pages ${start + 1}–$end" else "Page ${start + 1}"
                tocEntries += TocEntry(label, chapter.path)
            }
        }
    }

    override val name: String? get() = title
    override val toc: ArrayList<TocEntry> get() = tocEntries
    override val spine: ArrayList<BookChapter> get() = parts

    override fun getResource(path: String): HelpResource? {
        val clean = EpubPaths.normalizePath(path)
        pageHtml[clean]?.let { body ->
            val html = "<html><head><title>${XmlUtils.escapeXml(name ?: "")}</title>\n" +
                "<style>p { margin: 0 0 0.6em; text-indent: 1.5em; } p.picture { text-indent: 0; text-align: center; } " +
                "p.picture img { max-width: 100%; max-height: 100vh; } div.page { margin: 0; }</style>\n" +
                "</head><body>$body</body></html>"
            return HelpResource(html.toByteArray(Charsets.UTF_8), "text/html", "utf-8")
        }
        if (clean.startsWith("images/")) {
            val image = File(bookDir, clean.removePrefix("images/"))
            if (image.isFile) return HelpResource(image.readBytes(), "image/jpeg")
        }
        return null
    }

    /**
     * Rejoins PDF-style wrapped lines into paragraphs; usual is the typical full line length, and
     * lines well short of it are taken as paragraph ends.
     */
    class PageWriter(private val usual: Int) {
        private val out = StringBuilder()
        private val paragraph = StringBuilder()
        /**
         * Last character of the open paragraph's latest line; null means no paragraph is open.
         */
        private var last: Char? = null
        /**
         * Anchor spans queued while a paragraph is open, emitted just before the next line's text
         * so the anchor sits where that page's text begins.
         */
        private var pending = ""

        fun appendText(line: String) {
            if (line.isEmpty()) {
                flushParagraph()
                return
            }
            val escaped = XmlUtils.escapeXml(line)
            val beforeLast = paragraph.getOrNull(paragraph.length - 2)
            when {
                last == null -> paragraph.append(pending).append(escaped)
                // A line ending in a hyphen after a non-CJK letter is a broken word: the hyphen is
                // dropped and the next line joined directly, so exam- plus ple becomes example.
                last == '-' && beforeLast != null && beforeLast.isLetter() && !isCjk(beforeLast) -> {
                    paragraph.setLength(paragraph.length - 1)
                    paragraph.append(pending).append(escaped)
                }
                // Latin-style text needs a space between joined lines, while CJK text is joined
                // without one.
                !isCjk(last) && !isCjk(line.first()) ->
                    paragraph.append(' ').append(pending).append(escaped)
                else -> paragraph.append(pending).append(escaped)
            }
            pending = ""
            val first = last == null
            last = line.last()
            when {
                // A line ending in closing punctuation and shorter than 80% of usual ends the
                // paragraph; with usual 60, a 40-character line ending in a full stop flushes.
                line.last() in ".!?。！？:：\"”’)）」』…" && line.length < usual * 0.8 -> flushParagraph()
                // A short opening line without trailing continuation punctuation, under half of
                // usual, is treated as a heading and kept as its own paragraph.
                first && line.last() !in ",-;，、；" && line.length < usual * 0.5 -> flushParagraph()
            }
        }

        /** Anchor spans go inside the paragraph in progress, or straight into the output when there is none. */
        fun addAnchor(name: String) {
            val span = """<span id="$name"></span>"""
            if (last == null) out.append(span).append("\n") else pending += span
        }

        /** Block-level content (a rendered picture) on its own line, outside any paragraph. */
        fun addBlock(html: String) {
            flushParagraph()
            out.append(html).append("\n")
        }

        fun flushParagraph() {
            if (last != null) out.append("<p>").append(paragraph).append(pending).append("</p>\n")
            paragraph.clear()
            pending = ""
            last = null
        }

        fun finish(): String { flushParagraph(); return out.toString() }
    }

    companion object {
        /** True when at least a third of up to 12 evenly spaced pages carry 20 or more letters. */
        fun hasExtractableText(book: PagedBook): Boolean {
            val total = book.pageCount
            if (total <= 0) return false
            // Picks up to 12 spread indices as i * total / n; with 30 pages that is 0, 2, 5, 7, 10
            // and so on.
            val samples = (0 until minOf(12, total)).map { it * total / minOf(12, total) }.toSet()
            val lettered = samples.count { countLetters(book.getPageTitle(it)) >= 20 }
            // Integer check for at least one third; with 12 samples, 4 lettered pages are enough.
            return lettered * 3 >= samples.size
        }

        fun splitLines(text: String): List<String> =
            text.replace("\r\n", "\n").replace("\r", "\n").split("\n").map { it.trim() }

        fun stripDigits(text: String) = text.filterNot { it.isDigit() || it.isWhitespace() }

        fun findRepeatedLines(pages: List<List<String>>): Set<String> {
            val freq = HashMap<String, Int>()
            for (lines in pages) {
                // Only the first two and last two non-empty lines of each page are candidates, and
                // the set counts each distinct line once per page.
                lines.filter { it.isNotEmpty() }.let { it.take(2) + it.takeLast(2) }
                    .map(::stripDigits).toSet()
                    .forEach { freq[it] = (freq[it] ?: 0) + 1 }
            }
            // A line must appear at the edges of at least 3 pages, or of a fifth of all pages;
            // with 100 pages that means 20.
            val threshold = maxOf(3, pages.size / 5)
            return freq.filterValues { it >= threshold }.keys
        }

        fun trimHeaderFooter(lines: List<String>, repeated: Set<String>): List<String> {
            val out = lines.toMutableList()
            fun trimBlanks() {
                while (out.firstOrNull()?.isEmpty() == true) out.removeAt(0)
                while (out.lastOrNull()?.isEmpty() == true) out.removeAt(out.size - 1)
            }
            trimBlanks()
            val isHeader = { s: String -> (s.length <= 4 && s.all(Char::isDigit)) || stripDigits(s) in repeated }
            // Each of the two passes removes at most one line from each end, so up to two header
            // and two footer lines go.
            repeat(2) {
                out.firstOrNull()?.let { if (isHeader(it)) out.removeAt(0) }
                out.lastOrNull()?.let { if (isHeader(it)) out.removeAt(out.size - 1) }
                trimBlanks()
            }
            return out
        }

        fun medianLength(pages: List<List<String>>): Int {
            val lengths = pages.flatten().filter { it.isNotEmpty() }.map { it.length }.sorted()
            // Takes the length at the three-quarter position of the sorted list, not the middle;
            // with 8 lengths it returns index 6.
            return if (lengths.isEmpty()) 0 else lengths[lengths.size * 3 / 4]
        }

        fun isCjk(c: Char?) = c != null && (c in '\u2E80'..'\u9FFF' || c in '\uF900'..'\uFAFF' ||
            c in '\uFF00'..'\uFFEF' || c in '\uAC00'..'\uD7AF')

        /**
         * Counts code points rather than chars, so a letter outside the basic plane counts once.
         */
        private fun countLetters(text: String) = text.codePoints().filter(Character::isAlphabetic).count().toInt()
    }
}
