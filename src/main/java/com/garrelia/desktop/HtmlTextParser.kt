/*
 * Converts one EPUB chapter's XHTML into a flat list of TextBlock entries and ties each text
 * block's characters back to offsets in the chapter's plain text. parseHtml parses with Jsoup,
 * drops script, style and head, and walks the body through collectBlocks. collectBlocks turns
 * block tags into paragraphs, simple table rows into one row paragraph with cellGap annotations,
 * and images, svg and hr into their own blocks. appendInline adds SpanStyles and href annotations
 * for inline tags. collapseWhitespaceBlocks then fills places by searching each block's text in a
 * whitespace-collapsed plain text; sourceSpan and sourceIndexRange use those places to convert in
 * each direction.
 */
package com.garrelia.desktop

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.em
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.EpubPaths
import com.garrelia.core.notes.HtmlTextExtractor
import com.garrelia.core.reader.TextRange
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Turns a chapter's XHTML into a list of [TextBlock]s: paragraphs with inline
 * styles and links, simple table rows, images and rules.
 */
object HtmlTextParser {

    /** Block-level tags that become their own paragraph. */
    private val blockTags = setOf(
        "p", "div", "section", "article", "li", "blockquote", "pre",
        "h1", "h2", "h3", "h4", "h5", "h6",
        "dt", "dd", "figcaption", "caption", "tr", "aside", "header",
        "footer", "nav", "td", "th", "address", "ul", "ol", "dl",
        "table", "thead", "tbody", "tfoot", "figure", "main", "body"
    )

    /** The CSS-selector form of [blockTags], for `select`. */
    private val blockSelector = blockTags.joinToString(",")

    /**
     * Must match the whole value: a number such as "12", "0.5" or ".5", an optional
     * case-insensitive % or px unit, and an optional !important. For " 50% !important", group 1 is
     * "50" and group 2 is "%"; "3em" does not match.
     */
    private val lengthRegex = Regex("""\s*([0-9]*\.?[0-9]+)\s*(%|px)?\s*(?:!important\s*)?""", RegexOption.IGNORE_CASE)

    /**
     * The href under the char [index] in a laid-out block, null off any link
     * or when the index is outside the text.
     */
    fun hrefAt(text: AnnotatedString, index: Int): String? {
        // getStringAnnotations over [index, index + 1) returns every href covering that character;
        // with nested links the first one returned wins.
        if (index !in text.indices) return null
        return text.getStringAnnotations("href", index, index + 1).firstOrNull()?.item
    }

    /** Locate [match] in the chapter's plain [text]. */
    fun findMatchOffset(text: String, match: String): Int? =
        HtmlTextExtractor.findElementOffset(match, text)

    /** [findMatchOffset] for a chapter that exists as an HTML spine item. */
    fun findTextOffset(book: Book, spineIndex: Int, match: String): Int? {
        // Returns null when the spine index is out of range or the chapter's resource is missing;
        // the decoded resource text is what gets searched.
        val chapter = book.spine.getOrNull(spineIndex) ?: return null
        val resource = book.getResource(chapter.path) ?: return null
        return findMatchOffset(resource.decodeText(), match)
    }

    /** The blocks of a chapter. */
    fun parseBlockAt(book: Book, spineIndex: Int): List<TextBlock> {
        // Same missing-chapter handling as findTextOffset, but it yields an empty list, and the
        // chapter path is passed on so relative image hrefs resolve against it.
        val chapter = book.spine.getOrNull(spineIndex) ?: return emptyList()
        val resource = book.getResource(chapter.path) ?: return emptyList()
        return parseHtml(resource.decodeText(), chapter.path)
    }

    /** The plain text of one chapter. */
    fun textAt(book: Book, spineIndex: Int): String {
        // An empty string stands for a missing chapter or resource.
        val chapter = book.spine.getOrNull(spineIndex) ?: return ""
        val resource = book.getResource(chapter.path) ?: return ""
        return HtmlTextExtractor.toPlainText(resource.decodeText())
    }

    /** The marked ranges in one chapter. */
    fun notesAt(book: Book, spineIndex: Int): List<TextRange> {
        val chapter = book.spine.getOrNull(spineIndex) ?: return emptyList()
        val resource = book.getResource(chapter.path) ?: return emptyList()
        return HtmlTextExtractor.parseMarked(resource.decodeText()).readings
    }

    /**
     * A block's own width from the last `width` declaration in its `style`,
     * else its width attribute. `max-width` is not read.
     */
    fun parseElementWidth(element: Element): Extent? {
        // Each `;`-separated declaration is split at its first colon and the name is compared
        // case-insensitively. Only the last width wins, so "width: 40%; width: 300px" yields "
        // 300px" and then Css(300).
        val styleValue = element.attr("style")
            .split(';')
            .mapNotNull { decl ->
                val name = decl.substringBefore(':', "").trim()
                if (name.equals("width", ignoreCase = true))
                    decl.substringAfter(':', "").takeIf { decl.contains(':') }
                else null
            }
            .lastOrNull()
        // attr returns an empty string when the attribute is absent, and parseLength rejects that,
        // so the result is null.
        val value = styleValue ?: element.attr("width")
        return parseLength(value)
    }

    fun parseHtml(html: String, currentPath: String): List<TextBlock> {
        val document = Jsoup.parse(html)
        // Script, style and head content is never shown.
        document.select("script, style, head").remove()
        val blocks = mutableListOf<TextBlock>()
        val body = document.body() ?: return blocks
        // The body starts at indent level 0, and every block is appended to the one shared list in
        // document order.
        collectBlocks(body, currentPath, blocks, 0)
        // Blank Words blocks are dropped here so they never take part in the cursor-based search
        // below.
        val kept = blocks.filterNot { it is TextBlock.Words && it.text.text.isBlank() }
        // Map every text block back onto the chapter's plain text.
        return collapseWhitespaceBlocks(kept, HtmlTextExtractor.toPlainText(html))
    }

    /**
     * Work out where each character of a block's text came from in the chapter's
     * plain text, and set [TextBlock.Words.places].
     *
     * Each run of characters between two table-cell gaps is searched for in the
     * whitespace-collapsed plain text, first from the end of the previous match,
     * then from the start. The bullet opening a list item is skipped.
     */
    private fun collapseWhitespaceBlocks(blocks: List<TextBlock>, plainText: String): List<TextBlock> {
        // The plain text with whitespace runs collapsed to one space, and where
        // each of its characters came from.
        val collapsed = StringBuilder(plainText.length)
        // origin[j] is the plainText index of collapsed character j; a whitespace run maps to its
        // first character. For example, "a  b" becomes "a b" with origin [0, 1, 3].
        val origin = ArrayList<Int>(plainText.length)
        var i = 0
        while (i < plainText.length) {
            if (plainText[i].isWhitespace()) {
                val start = i
                while (i < plainText.length && plainText[i].isWhitespace()) i++
                collapsed.append(' ')
                origin.add(start)
            } else {
                collapsed.append(plainText[i])
                origin.add(i)
                i++
            }
        }
        val plain = collapsed.toString()
        // All blocks share this cursor, so each search starts after the previous match and a
        // repeated phrase maps to its next occurrence. Only a miss falls back to searching from
        // index 0.
        var cursor = 0
        return blocks.map { block ->
            if (block !is TextBlock.Words) return@map block
            val text = block.text.text
            // The list bullet comes from collectBlocks and not from the chapter, so its three
            // characters keep place -1.
            val bullet = if (text.startsWith("•  ")) 3 else 0
            // The gaps between table cells belong to no run and are not searched for.
            val gapped = BooleanArray(text.length)
            // Every character inside a cellGap annotation is marked, so the cell texts are
            // searched as separate runs.
            for (gap in block.text.getStringAnnotations("cellGap", 0, text.length)) {
                for (k in gap.start until gap.end) gapped[k] = true
            }
            // -1 marks a character with no source position.
            val places = IntArray(text.length) { -1 }
            var found = false
            var run = bullet
            while (run < text.length) {
                if (gapped[run]) { run++; continue }
                var runEnd = run
                // runEnd stops at the next gap character or at the text's end, and the run is
                // [run, runEnd).
                while (runEnd < text.length && !gapped[runEnd]) runEnd++
                // Whitespace is collapsed as in the plain text, runs to one space.
                val word = StringBuilder()
                // wordStart maps each character of the run to its index in the needle; all
                // characters of a whitespace run share one space. "a\n b" gives needle "a b" and
                // wordStart [0, 1, 1, 2].
                val wordStart = ArrayList<Int>()
                var k = run
                while (k < runEnd) {
                    if (text[k].isWhitespace()) {
                        var end = k
                        while (end < runEnd && text[end].isWhitespace()) end++
                        for (m in k until end) wordStart.add(word.length)
                        word.append(' '); k = end
                    } else {
                        wordStart.add(word.length)
                        word.append(text[k]); k++
                    }
                }
                val needle = word.toString()
                // A blank needle is not searched for, since a lone space would match almost
                // anywhere.
                val at = if (needle.isBlank()) null
                    else plain.indexOf(needle, cursor).takeIf { it >= 0 } ?: plain.indexOf(needle).takeIf { it >= 0 }
                if (at != null) {
                    cursor = at + needle.length
                    found = true
                    for (m in run until runEnd) {
                        // Example: plain "x a b", needle "a b" found at 2, wordStart [0, 1, 1, 2]
                        // gives places origin[2], origin[3], origin[3], origin[4].
                        places[m] = origin[at + wordStart[m - run]]
                    }
                }
                run = runEnd
            }
            // A block where no run was found is returned unchanged, so its places keep their
            // earlier value.
            if (found) block.copy(places = places) else block
        }
    }

    /**
     * Trims whitespace from the span, then widens it to whole words; soft
     * hyphens count as word characters.
     */
    fun trimToWordRange(sourceText: String, queryStart: Int, queryEnd: Int): IntRange {
        var start = queryStart.coerceIn(0, sourceText.length)
        // Clamping end to at least start keeps the span valid when queryEnd is less than
        // queryStart.
        var end = queryEnd.coerceIn(start, sourceText.length)
        while (start < end && sourceText[start].isWhitespace()) start++
        while (end > start && sourceText[end - 1].isWhitespace()) end--
        if (start == end) return IntRange.EMPTY
        // Example: "hello world" with 2..4 ("ll") widens to 0 until 5, the whole of "hello".
        while (start > 0 && (sourceText[start - 1].isLetterOrDigit() || sourceText[start - 1] == '\u00AD')) start--
        while (end < sourceText.length && (sourceText[end].isLetterOrDigit() || sourceText[end] == '\u00AD')) end++
        return start until end
    }

    /** The plain-text span a selection inside [block] corresponds to. */
    fun sourceSpan(block: TextBlock.Words, queryStart: Int, queryEnd: Int): Pair<Int, Int>? {
        val places = block.places ?: return null
        // Only indices with a known place count. With places [-1, -1, -1, 10, 11, 12] and query
        // 0..5, the hits are 3 and 4, giving (10, 12), where the end is exclusive.
        val hits = (queryStart until queryEnd.coerceAtMost(places.size)).filter { places[it] >= 0 }
        if (hits.isEmpty()) return null
        return places[hits.first()] to places[hits.last()] + 1
    }

    /** The indices in [TextBlock.Words.places] whose plain-text position lies in the given span. */
    fun sourceIndexRange(block: TextBlock.Words, queryStart: Int, queryEnd: Int): IntRange? {
        val places = block.places ?: return null
        // This is the inverse of sourceSpan: it finds the first and last block index whose place
        // lies in [queryStart, queryEnd), or null if none does.
        val first = places.indexOfFirst { it in queryStart until queryEnd }
        if (first < 0) return null
        val last = places.indexOfLast { it in queryStart until queryEnd }
        return first..last
    }

    /**
     * Recurses through block elements. textBuilder collects loose inline content between block
     * children, and every flushText call here uses the defaults, so that content becomes a level-0
     * paragraph at this element's indentLevel.
     */
    private fun collectBlocks(element: Element, currentPath: String, out: MutableList<TextBlock>, indentLevel: Int) {
        var textBuilder = AnnotatedString.Builder()
        fun flushText(level: Int = 0, centered: Boolean = false, preformatted: Boolean = false) {
            val value = textBuilder.toAnnotatedString()
            if (value.text.isNotBlank()) out.add(TextBlock.Words(trimAnnotated(value), level, indentLevel, centered, preformatted))
            textBuilder = AnnotatedString.Builder()
        }

        for (child in element.childNodes()) {
            // Tries src, then xlink:href, then href. Pending text is flushed even when no href is
            // found, so text before and after the image stays in separate paragraphs.
            if (child is Element && (child.tagName() == "img" || child.tagName() == "image")) {
                flushText()
                val href = child.attr("src").ifEmpty { child.attr("xlink:href").ifEmpty { child.attr("href") } }
                if (href.isNotEmpty()) {
                    val resolved = EpubPaths.resolveHref(href, currentPath).first
                    out.add(TextBlock.Picture(resolved, child.attr("alt").takeIf { it.isNotEmpty() }, parseElementWidth(child)))
                }
                continue
            }
            // Only nested image elements produce blocks, with no alt or width.
            if (child is Element && child.tagName() == "svg") {
                flushText()
                for (imageElement in child.select("image")) {
                    val href = imageElement.attr("xlink:href").ifEmpty { imageElement.attr("href") }
                    if (href.isNotEmpty()) {
                        val resolved = EpubPaths.resolveHref(href, currentPath).first
                        out.add(TextBlock.Picture(resolved, null))
                    }
                }
                continue
            }
            if (child is Element && child.tagName() == "hr") {
                flushText()
                out.add(TextBlock.Rule)
                continue
            }
            // A row that is not simple falls through to the blockTags branch below, because tr is
            // in blockTags.
            if (child is Element && child.tagName() == "tr" && isSimpleTable(child)) {
                flushText()
                // A simple row is laid out as one paragraph, its cells separated
                // by em spaces marked as "cellGap".
                val row = AnnotatedString.Builder()
                val cells = child.children()
                // Trailing cells without text are left out.
                val lastShown = cells.indexOfLast { it.text().isNotBlank() }
                cells.forEachIndexed { i, cell ->
                    if (i > lastShown) return@forEachIndexed
                    if (i > 0) {
                        // Three em spaces annotated "cellGap" separate the cells;
                        // collapseWhitespaceBlocks skips them when mapping text.
                        row.pushStringAnnotation("cellGap", "")
                        row.append("\u2003\u2003\u2003")
                        row.pop()
                    }
                    val cellText = AnnotatedString.Builder()
                    appendInline(cell, cellText, currentPath, out)
                    row.append(trimAnnotated(cellText.toAnnotatedString()))
                }
                val value = row.toAnnotatedString()
                if (value.text.isNotBlank()) {
                    out.add(TextBlock.Words(value, 0, indentLevel, false, false, row = true))
                }
                continue
            }
            if (child is Element && blockTags.contains(child.tagName())) {
                flushText()
                val tag = child.tagName()
                // Only dd, li and blockquote add one level of indent for their content.
                val childIndent = indentLevel + if (tag == "dd" || tag == "li" || tag == "blockquote") 1 else 0
                // A leaf holds no block elements other than itself.
                val isLeaf = child.select(blockSelector).none { it !== child }
                // Non-leaf elements, and non-p leaves that contain images, recurse so that their
                // pictures become blocks in document order. A p with images takes the inline path
                // instead, where appendInline emits the pictures before the paragraph's text block
                // is added.
                val atomic = !isLeaf || (child.select("img, svg").isNotEmpty() && tag != "p")
                if (atomic) {
                    collectBlocks(child, currentPath, out, childIndent)
                } else {
                    val inline = AnnotatedString.Builder()
                    if (tag == "li") inline.append("•  ")
                    appendInline(child, inline, currentPath, out)
                    val value = inline.toAnnotatedString()
                    if (value.text.isNotBlank()) {
                        // h1 through h6 give levels 1 to 6. Every other tag gives 0; for example
                        // th fails the 'h' test.
                        val level = if (tag.length == 2 && tag[0] == 'h') tag[1].digitToIntOrNull() ?: 0 else 0
                        // Centering is a substring test, so any style or class containing "center"
                        // counts.
                        out.add(TextBlock.Words(trimAnnotated(value), level, childIndent, child.attr("style").contains("center") || child.className().contains("center"), tag == "pre"))
                    }
                }
            } else {
                // Text nodes and inline elements go into the pending paragraph.
                appendInline(child, textBuilder, currentPath, out)
            }
        }
        // Flushes text that follows the last block child.
        flushText()
    }

    private fun isSimpleTable(row: Element): Boolean {
        // A row is simple only when it has at least one child and every child is a td or th with
        // no nested block tag, img or svg.
        val cells = row.children()
        if (cells.isEmpty()) return false
        return cells.all { cell ->
            (cell.tagName() == "td" || cell.tagName() == "th") &&
                cell.select(blockSelector).none { it !== cell } &&
                cell.select("img, svg").isEmpty()
        }
    }

    private fun appendInline(node: Node, builder: AnnotatedString.Builder, currentPath: String, out: MutableList<TextBlock>) {
        if (node is TextNode) {
            // Whitespace runs, including newlines, collapse to one space; only br adds a line
            // break.
            builder.append(node.text().replace(Regex("\\s+"), " "))
            return
        }
        if (node !is Element) return
        val tag = node.tagName()
        // Styles nest, since each one is pushed around the tag's children and popped after them.
        val inline = when (tag) {
            "strong", "b" -> SpanStyle(fontWeight = FontWeight.Bold)
            "em", "i", "dfn", "cite" -> SpanStyle(fontStyle = FontStyle.Italic)
            "u", "ins" -> SpanStyle(textDecoration = TextDecoration.Underline)
            "strike", "s", "del" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
            "code", "samp", "kbd", "tt" -> SpanStyle(fontFamily = FontFamily.Monospace)
            "sub" -> SpanStyle(fontSize = 0.7.em, baselineShift = BaselineShift.Subscript)
            "sup" -> SpanStyle(fontSize = 0.7.em, baselineShift = BaselineShift.Superscript)
            "small" -> SpanStyle(fontSize = 0.85.em)
            else -> null
        }
        // svg and img add Picture blocks straight to out, ahead of the paragraph still being
        // built. Inline img reads only src.
        when (tag) {
            "br" -> builder.append("\n")
            "svg" -> {
                for (imageElement in node.select("image")) {
                    val href = imageElement.attr("xlink:href").ifEmpty { imageElement.attr("href") }
                    if (href.isNotEmpty()) {
                        val resolved = EpubPaths.resolveHref(href, currentPath).first
                        out.add(TextBlock.Picture(resolved, null))
                    }
                }
            }
            "img" -> {
                val href = node.attr("src")
                if (href.isNotEmpty()) {
                    val resolved = EpubPaths.resolveHref(href, currentPath).first
                    out.add(TextBlock.Picture(resolved, node.attr("alt").takeIf { it.isNotEmpty() }, parseElementWidth(node)))
                }
            }
            else -> {
                val href = if (tag == "a") node.attr("href").takeIf { it.isNotBlank() } else null
                // Pushes and pops come in reverse order, so annotation and style ranges stay
                // balanced around the children.
                if (href != null) builder.pushStringAnnotation("href", href)
                if (inline != null) builder.pushStyle(inline)
                for (child in node.childNodes()) appendInline(child, builder, currentPath, out)
                if (inline != null) builder.pop()
                if (href != null) builder.pop()
            }
        }
    }

    /**
     * subSequence keeps the spans and annotations that fall inside the trimmed range; text that is
     * all whitespace yields an empty string.
     */
    private fun trimAnnotated(value: AnnotatedString): AnnotatedString {
        val text = value.text
        val start = text.indexOfFirst { !it.isWhitespace() }
        if (start < 0) return AnnotatedString("")
        val end = text.indexOfLast { !it.isWhitespace() }
        return value.subSequence(start, end + 1)
    }

    private fun parseLength(value: String): Extent? {
        val match = lengthRegex.matchEntire(value) ?: return null
        val amount = match.groupValues[1].toFloatOrNull() ?: return null
        if (amount <= 0f) return null
        // A percentage becomes a fraction capped at 1, so "50%" gives Share(0.5) and "150%" gives
        // Share(1.0). A px or unitless value gives Css(amount), and zero is rejected.
        return if (match.groupValues[2] == "%") Extent.Share((amount / 100f).coerceAtMost(1f)) else Extent.Css(amount)
    }
}
