/*
 * Converts manuscript chapters into XHTML chapter documents with a shared stylesheet, and parses
 * XHTML chapters back into chapters of blocks and runs. On output, buildChapterXhtml walks the
 * blocks and keeps a stack of open lists so item levels become nested ul/ol elements, while
 * runsToHtml wraps escaped text in em, strong and font spans. On input, parseChapter feeds the
 * markup to a SAX ChapterHandler that collects runs into one pending block and emits it at each
 * block boundary. If SAX parsing fails, the chapter is instead rebuilt from plain-text lines.
 */
package com.garrelia.core.manuscript

import com.garrelia.core.assistant.TextChunker
import com.garrelia.core.notes.HtmlTextExtractor
import com.garrelia.core.notes.XmlParser

import java.io.ByteArrayInputStream
import java.io.StringReader
import java.net.URLDecoder
import java.util.Locale

import javax.xml.parsers.SAXParserFactory

import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

object ManuscriptHtml {

    /**
     * Walks by code point so surrogate pairs stay together. Because the when has no else branch,
     * code points outside the XML character ranges, such as U+0001 or an unpaired surrogate, are
     * dropped. In attribute mode double quotes are escaped and tab, LF and CR become a single
     * space each.
     */
    fun escapeXml(value: String, attribute: Boolean = false): String {
        val out = StringBuilder(value.length)
        var index = 0
        while (index < value.length) {
            val code = value.codePointAt(index)
            index += Character.charCount(code)
            when {
                code == '&'.code -> out.append("&amp;")
                code == '<'.code -> out.append("&lt;")
                code == '>'.code -> out.append("&gt;")
                code == '"'.code && attribute -> out.append("&quot;")
                code == 0x09 || code == 0x0A || code == 0x0D -> {
                    if (attribute) out.append(' ') else out.appendCodePoint(code)
                }
                code == 0x09 || code == 0x0A || code == 0x0D ||
                    code in 0x20..0xD7FF || code in 0xE000..0xFFFD || code in 0x10000..0x10FFFF ->
                    out.appendCodePoint(code)
            }
        }
        return out.toString()
    }

    fun buildChapterXhtml(chapter: Manuscript.Chapter, language: String): String {
        // An empty language becomes "und"; it is escaped once and reused for lang and xml:lang on
        // both html and body.
        val lang = escapeXml(language.ifEmpty { "und" }, attribute = true)
        val body = StringBuilder()
        body.append("<h1 dir=\"auto\">").append(escapeXml(chapter.title)).append("</h1>\n")
        // Stack of open list kinds, innermost last. While a list is open, its current li is left
        // unclosed so a deeper list can nest inside it.
        val lists = ArrayList<Manuscript.ListKind>()

        fun tag(kind: Manuscript.ListKind) = if (kind == Manuscript.ListKind.bulleted) "ul" else "ol"
        // Closes the open li, then each list from the inside out, closing the parent li between
        // them; for [bulleted, numbered] this writes "</li></ol></li></ul>".
        fun closeLists() {
            if (lists.isEmpty()) return
            body.append("</li>")
            while (lists.isNotEmpty()) {
                body.append("</").append(tag(lists.removeAt(lists.lastIndex))).append(">")
                if (lists.isNotEmpty()) body.append("</li>")
            }
            body.append("\n")
        }

        for (block in chapter.blocks) {
            when (block) {
                is Manuscript.Block.ListItem -> {
                    // Clamps the level to 0..lists.size, so an item goes at most one level deeper
                    // than the current list; level 5 under one open list becomes 1.
                    val level = block.level.coerceAtLeast(0).coerceAtMost(lists.size)
                    // At the same or a shallower level, the current li is closed and deeper lists
                    // are popped; at level == lists.size a new list opens inside the still-open
                    // li. Trace: bulleted 0, bulleted 1, numbered 0 gives
                    // "<ul><li>a<ul><li>b</li></ul></li></ul><ol><li>c".
                    if (lists.isNotEmpty() && level + 1 <= lists.size) {
                        body.append("</li>")
                        while (lists.size > level + 1) {
                            body.append("</").append(tag(lists.removeAt(lists.lastIndex))).append("></li>")
                        }
                        // At the kept level a change of kind closes that list and opens one of the
                        // new kind.
                        if (lists.last() != block.kind) {
                            body.append("</").append(tag(lists.removeAt(lists.lastIndex))).append("><").append(tag(block.kind)).append(">")
                            lists.add(block.kind)
                        }
                    } else {
                        body.append("<").append(tag(block.kind)).append(">")
                        lists.add(block.kind)
                    }
                    body.append("<li dir=\"auto\">")
                    body.append(runsToHtml(block.runs))
                }
                else -> {
                    // Any non-list block first closes every open list.
                    closeLists()
                    when (block) {
                        is Manuscript.Block.Paragraph ->
                            body.append("<p dir=\"auto\">").append(runsToHtml(block.runs)).append("</p>\n")
                        is Manuscript.Block.Heading -> {
                            // Levels 0 and 1 map to h2 and the rest to h3, leaving h1 for the
                            // chapter title; the parser maps h2 back to level 1 and h3 to h6 to
                            // level 2.
                            val heading = if (block.level <= 1) 2 else 3
                            body.append("<h").append(heading).append(" dir=\"auto\">")
                                .append(runsToHtml(block.runs)).append("</h").append(heading).append(">\n")
                        }
                        is Manuscript.Block.Picture ->
                            body.append("<p class=\"picture\"><img src=\"")
                                .append(escapeXml("../Images/${block.id}", true))
                                .append("\" alt=\"\"/></p>\n")
                        is Manuscript.Block.ListItem -> Unit
                    }
                }
            }
        }
        closeLists()

        // The body content is inserted unescaped because every piece was escaped as it was built.
        return """<?xml version="1.0" encoding="utf-8"?>
<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops" lang="$lang" xml:lang="$lang">
<head>
<meta charset="utf-8"/>
<title>${escapeXml(chapter.title)}</title>
<link rel="stylesheet" type="text/css" href="../Styles/manuscript.css"/>
</head>
<body lang="$lang" xml:lang="$lang">
$body</body>
</html>
"""
    }

    /**
     * Newlines become <br/>, with CRLF handled first so it yields one break. Wrapping goes em
     * inside strong inside the font span, so a bold italic run "a" in font X becomes <span
     * style="font-family: 'X'"><strong><em>a</em></strong></span>.
     */
    private fun runsToHtml(runs: List<Manuscript.Run>): String =
        Manuscript.Run.mergeAdjacent(runs).joinToString("") { run ->
            var text = escapeXml(run.text)
                .replace("\r\n", "\n")
                .replace("\n", "<br/>")
            if (run.italic) text = "<em>$text</em>"
            if (run.bold) text = "<strong>$text</strong>"
            // Quotes in the font name get a CSS backslash escape, and the result is then
            // XML-escaped for the attribute; extractFontFamily undoes the backslash escape.
            run.font?.let { font ->
                text = "<span style=\"font-family: '${escapeXml(font.replace("'", "\\'"), attribute = true)}'\">$text</span>"
            }
            text
        }

    /**
     * Returns the raw text with formatting dropped; used only to build the plain-text title.
     */
    private fun runToHtml(run: Manuscript.Run): String = run.text

    /**
     * Uses the first font-family declaration: group 1 is single-quoted with backslash escapes,
     * group 2 double-quoted, group 3 unquoted up to ";" or ",". "font-family: 'Old Style', serif"
     * gives "Old Style"; a blank value gives null.
     */
    fun extractFontFamily(style: String?): String? {
        if (style == null) return null
        return FONT_FAMILY_REGEX.find(style)
            ?.groupValues
            ?.drop(1)
            ?.firstOrNull { it.isNotEmpty() }
            ?.replace("\\'", "'")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * A null list yields only the default rules.
     */
    fun buildFontCss(fonts: List<Manuscript.EmbeddedFont>?): String {
        val css = StringBuilder(DEFAULT_CSS)
        (fonts ?: emptyList()).forEach { css.append(fontFaceRule(it)) }
        return css.toString()
    }

    private fun fontFaceRule(font: Manuscript.EmbeddedFont): String =
        "@font-face { font-family: '${font.family.replace("'", "\\'")}'; src: url('../Fonts/${font.file}'); " +
            "font-weight: ${font.weight}; font-style: ${if (font.italic) "italic" else "normal"}; }\n"

    /**
     * pre-wrap on p and li keeps repeated spaces in the run text visible.
     */
    private const val DEFAULT_CSS = """h1 { font-size: 1.6em; margin: 0.6em 0 0.8em; }
h2 { font-size: 1.3em; margin: 1em 0 0.5em; }
h3 { font-size: 1.1em; margin: 1em 0 0.4em; }
p { margin: 0 0 0.6em; white-space: pre-wrap; }
li { white-space: pre-wrap; }
p.picture { text-align: center; margin: 1em 0; }
img { max-width: 100%; height: auto; }
"""

    /**
     * Namespace awareness is off, so names keep their prefixes and localName strips them. Each
     * feature is set inside runCatching because a parser may not support it.
     */
    fun parseChapter(xhtml: String, defaultId: String): Manuscript.Chapter {
        val handler = ChapterHandler()
        val parsed = runCatching {
            val factory = SAXParserFactory.newInstance().apply {
                isNamespaceAware = false
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            }
            val xhtmlInput = XmlParser.root(xhtml).toByteArray(Charsets.UTF_8)
            val parser = factory.newSAXParser()
            parser.parse(InputSource(ByteArrayInputStream(xhtmlInput)).apply {
                encoding = "UTF-8"
            }, handler)
        }
        // On any parse error the partly filled handler is discarded: the text is extracted with
        // its breaks, and each line left non-empty after trimming spaces and tabs becomes an
        // unformatted paragraph with an empty title.
        if (parsed.isFailure) {
            val (text, breaks) = HtmlTextExtractor.toPlainTextWithBreaks(xhtml)
            val breaksText = TextChunker.insertBreaks(text, breaks)
            return Manuscript.Chapter(
                id = defaultId,
                title = "",
                blocks = breaksText.lines()
                    .map { it.trim(' ', '\t') }
                    .filter { it.isNotEmpty() }
                    .map { line ->
                        Manuscript.Block.Paragraph(listOf(Manuscript.Run(line)))
                    },
            )
        }
        // Emits a block still pending at the end of the document, for example from an unclosed p.
        handler.flushBlock()
        // With no leading h1, the title is empty.
        return Manuscript.Chapter(defaultId, handler.title ?: "", handler.blocks)
    }

    /**
     * SAX handler that rebuilds blocks. Text is buffered and applied at each element boundary, and
     * one pending block at a time collects runs until a block boundary flushes it.
     */
    private class ChapterHandler : DefaultHandler() {
        /**
         * Every external entity or DTD resolves to empty input, so nothing outside the string is
         * read.
         */
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
            InputSource(StringReader(""))

        val blocks = ArrayList<Manuscript.Block>()
        var title: String? = null
            private set

        /**
         * What the collected runs become when the pending block is flushed.
         */
        private sealed interface BlockKind {
            data object Paragraph : BlockKind
            data object Title : BlockKind
            data class Heading(val level: Int) : BlockKind
            data class Item(val kind: Manuscript.ListKind, val level: Int) : BlockKind
        }

        /**
         * Null when no block is open; text arriving then starts an implicit paragraph.
         */
        private var pendingKind: BlockKind? = null
        /**
         * Whether the pending block is emitted even with no text: true for p, li and headings,
         * false for container elements and implicit paragraphs.
         */
        private var keepEmpty = false
        private val runs = ArrayList<Manuscript.Run>()
        /**
         * Nesting depths rather than flags, so nested b inside strong stays bold until both close.
         */
        private var bold = 0
        /**
         * One entry per open span, null for a span without a font; the innermost non-null entry
         * applies.
         */
        private val fontFamilies = ArrayList<String?>()
        private var italic = 0
        private var inBody = false
        /**
         * Depth inside head, script or style; any tag nested there is counted too so the matching
         * end tags balance.
         */
        private var skipDepth = 0
        private val lists = ArrayList<Manuscript.ListKind>()
        /**
         * Names of elements that opened blocks, so that only their end tags flush a block.
         */
        private val open = ArrayList<String>()
        private var hasPicture = false
        /**
         * SAX may split character data over several calls, so it is gathered here and applied at
         * the next tag.
         */
        private val text = StringBuilder()

        private fun localName(qName: String) = qName.substringAfterLast(':').lowercase(Locale.ROOT)

        private fun flushText() {
            if (text.isEmpty()) return
            val value = text.toString()
            text.setLength(0)
            // Text outside body or in skipped elements is dropped, but the buffer is still
            // cleared.
            if (skipDepth > 0 || !inBody) return
            addText(value)
        }

        override fun startElement(uri: String?, localName: String?, qName: String, attrs: Attributes) {
            flushText()
            val name = localName(qName)
            if (skipDepth > 0 || name == "head" || name == "script" || name == "style") {
                skipDepth++
                return
            }
            when (name) {
                "body" -> inBody = true
                "p" -> {
                    hasPicture = false
                    // A class="picture" paragraph gets no keepEmpty, so the wrapper written around
                    // an image adds no empty paragraph.
                    val display = attrs.getValue("class") != "picture"
                    // A paragraph directly inside a list item carries the item's own text.
                    if (pendingKind is BlockKind.Item && runs.all { run -> run.text.all { it == MARKER || it.isWhitespace() } }) {
                        // Whitespace-only runs from between <li> and <p> are dropped; p joins open
                        // so its end tag flushes the item.
                        runs.clear()
                        open.add(name)
                    } else {
                        openBlock(BlockKind.Paragraph, display, name)
                    }
                }
                "ul", "ol" -> {
                    // Ends any pending text, such as a parent item's, before the nested list
                    // starts.
                    flushBlock()
                    lists.add(if (name == "ul") Manuscript.ListKind.bulleted else Manuscript.ListKind.numbered)
                }
                "li" -> {
                    // An li outside any list defaults to bulleted at level 0; otherwise the level
                    // is the list depth minus one.
                    val kind = lists.lastOrNull() ?: Manuscript.ListKind.bulleted
                    openBlock(BlockKind.Item(kind, (lists.size - 1).coerceAtLeast(0)), true, name)
                }
                "h1" -> openBlock(if (title == null && blocks.isEmpty()) BlockKind.Title else BlockKind.Heading(1), true, name)
                "h2" -> openBlock(BlockKind.Heading(1), true, name)
                "h3", "h4", "h5", "h6" -> openBlock(BlockKind.Heading(2), true, name)
                "blockquote", "div", "article", "section", "figure", "figcaption", "aside", "header", "footer", "pre" ->
                    openBlock(BlockKind.Paragraph, false, name)
                "span" -> fontFamilies.add(extractFontFamily(attrs.getValue("style")))
                "strong", "b" -> bold++
                "em", "i" -> italic++
                "br" -> addText("\n", verbatim = true)
                "image", "img" -> {
                    // Falls back from src to xlink:href to href. A literal "+" is protected so
                    // decoding does not turn it into a space; on a decode error the raw value is
                    // used.
                    val src = attrs.getValue("src") ?: attrs.getValue("xlink:href") ?: attrs.getValue("href") ?: ""
                    val file = runCatching { URLDecoder.decode(src.replace("+", "%2B"), "UTF-8") }.getOrDefault(src)
                        .substringAfterLast('/')
                    if (file.isEmpty()) return
                    // Pending text is emitted as its own block first; a block holding only markers
                    // is dropped so the image leaves no empty block before it.
                    val hasText = runs.any { it.text.any { character -> character != MARKER } }
                    if (hasText) flushBlock() else {
                        pendingKind = null
                        runs.clear()
                        keepEmpty = false
                    }
                    blocks.add(Manuscript.Block.Picture(file))
                    // Lets the end of the enclosing p drop its now-empty paragraph.
                    hasPicture = true
                }
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            flushText()
            val name = localName(qName)
            if (skipDepth > 0) {
                skipDepth--
                return
            }
            when (name) {
                "strong", "b" -> bold = (bold - 1).coerceAtLeast(0)
                "em", "i" -> italic = (italic - 1).coerceAtLeast(0)
                "span" -> fontFamilies.removeLastOrNull()
                "ul", "ol" -> {
                    flushBlock()
                    lists.removeLastOrNull()
                }
                else -> {
                    // Closing a tracked element flushes the block and pops it along with anything
                    // opened inside it; end tags of untracked elements such as a change nothing.
                    val index = open.lastIndexOf(name)
                    if (index >= 0) {
                        // Whitespace after an image would otherwise leave an empty kept paragraph.
                        if (name == "p" && hasPicture) keepEmpty = false
                        flushBlock()
                        while (open.size > index) open.removeAt(open.lastIndex)
                    }
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        /**
         * Flushing first splits nested text: "<div>a<p>b</p>c</div>" yields paragraphs a, b and c,
         * with c starting an implicit paragraph.
         */
        private fun openBlock(kind: BlockKind, display: Boolean, element: String) {
            flushBlock()
            pendingKind = kind
            keepEmpty = display
            open.add(element)
        }

        // Stands for a whitespace run that contained a line break; trimmed at block edges, a space elsewhere.
        private val MARKER = '\uFFFF'

        /**
         * Each whitespace run becomes one marker if it holds a line break and stays unchanged
         * otherwise, so "a \n b c" becomes "a", a marker, then "b c".
         */
        private fun addText(value: String, verbatim: Boolean = false) {
            val collapsed = StringBuilder()
            val separator = StringBuilder()

            fun flushSeparator() {
                if (separator.isEmpty()) return
                if (separator.any { it == '\n' || it == '\r' }) collapsed.append(MARKER) else collapsed.append(separator)
                separator.setLength(0)
            }
            for (ch in value) {
                when (ch) {
                    ' ', '\t', '\n', '\r' -> separator.append(ch)
                    else -> {
                        flushSeparator()
                        collapsed.append(ch)
                    }
                }
            }
            flushSeparator()
            val source = if (verbatim) {
                value
            } else {
                collapsed.toString()
            }
            if (pendingKind == null) {
                // Text made only of line-break whitespace never starts a block.
                if (source.all { it == MARKER }) return
                pendingKind = BlockKind.Paragraph
                keepEmpty = false
            }
            val fontValue = fontFamilies.lastOrNull { it != null }
            runs.add(Manuscript.Run(source, bold > 0, italic > 0, fontValue))
        }

        fun flushBlock() {
            flushText()
            val kind = pendingKind
            val keep = keepEmpty
            val items = Manuscript.Run.mergeAdjacent(runs).toMutableList()
            pendingKind = null
            runs.clear()
            keepEmpty = false
            if (kind == null) return
            while (items.firstOrNull()?.text?.firstOrNull() == MARKER) {
                val rest = items[0].text.drop(1)
                if (rest.isEmpty()) items.removeAt(0) else items[0] = items[0].copy(text = rest)
            }
            while (items.lastOrNull()?.text?.lastOrNull() == MARKER) {
                val rest = items[items.lastIndex].text.dropLast(1)
                if (rest.isEmpty()) items.removeAt(items.lastIndex) else items[items.lastIndex] = items[items.lastIndex].copy(text = rest)
            }
            val cleaned = items.map { it.copy(text = it.text.replace(MARKER, ' ')) }
            val normalized = Manuscript.Run.mergeAdjacent(cleaned)
            // An empty block survives only when keepEmpty was set.
            if (normalized.isEmpty() && !keep) return
            when (kind) {
                BlockKind.Paragraph -> blocks.add(Manuscript.Block.Paragraph(normalized))
                // The title keeps only the plain text; bold, italic and font are lost.
                BlockKind.Title -> title = normalized.joinToString("") { run -> runToHtml(run) }
                is BlockKind.Heading -> blocks.add(Manuscript.Block.Heading(kind.level, normalized))
                is BlockKind.Item -> blocks.add(Manuscript.Block.ListItem(kind.kind, kind.level, normalized))
            }
        }
    }

    private val FONT_FAMILY_REGEX = Regex(
        "font-family:\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|\"([^\"]*)\"|([^;,]+))",
        RegexOption.IGNORE_CASE,
    )
}
