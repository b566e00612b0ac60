/*
 * Turns a Markdown string into a Book of XHTML pages. Parser first strips front matter,
 * link-reference definitions and footnote definitions from the text. parseBlocks then walks the
 * remaining lines into block fragments, calling renderInline for the text inside each block.
 * convert groups those fragments into pages, appends the footnote section, and rewrites #fragment
 * links whose target id ended up on another page. One Parser instance holds the state shared by
 * these steps: link references, footnote numbers handed out on first reference, and heading slug
 * counts, so parse must run before renderFootnotes.
 */
package com.garrelia.core.epub

import com.garrelia.core.client.HtmlHelper
import com.garrelia.core.notes.HtmlTextExtractor

/**
 * Converts Markdown to a [Book] of XHTML pages.
 *
 * Supports headings (ATX and setext), paragraphs with hard line breaks, fenced
 * and indented code blocks, blockquotes, ordered and unordered lists (including
 * multi-paragraph items and task lists), tables with column alignment,
 * horizontal rules, images, autolinks, bare `http(s)`/`www.` URLs, footnotes,
 * reference-style links and images, sanitized raw HTML, emphasis, strong,
 * `~~strikethrough~~`, `==highlight==`, backslash escapes, and a leading
 * front-matter block whose `title:` field sets the title.
 *
 * Line-oriented block parsing plus a per-line inline pass. Not a complete
 * GFM implementation.
 */
object MarkdownRenderer {

    /**
     * Groups blocks into pages and starts a new group before every block beginning with "<h1" or
     * "<h2". Footnotes are rendered after parse because their numbers are assigned while parse
     * renders inline text.
     */
    fun convert(markdown: String, fallbackTitle: String): Book {
        val parser = Parser(markdown)
        val blocks = parser.parse()
        val chunks = mutableListOf<HelpDocument>()
        val buffer = StringBuilder()
        // Title for the page group being filled. It comes from the latest h1 or h2 and is cleared
        // after a size split, so continuation pages get no title.
        var pendingTitle: String? = null

        // One buffered group may come back as several pages, and only the first gets the title.
        // The name uses chunks.size as it grows, so names stay unique: a first flush of two pages
        // yields part0000-00 and part0001-01.
        fun flush() {
            // An empty buffer adds no page, so a heading as the very first block does not create
            // an empty leading page.
            if (buffer.isEmpty()) return
            val pages = SinglePageHelp.splitIntoPages(listOf(buffer.toString()))
            pages.forEachIndexed { i, html ->
                chunks += HelpDocument(
                    XmlUtils.format("part%04d-%02d.html", chunks.size, i),
                    if (i == 0) pendingTitle else null,
                    html,
                )
            }
            buffer.setLength(0)
        }

        for (block in blocks) {
            if (block.startsWith("<h1") || block.startsWith("<h2")) {
                flush()
                // The title is set after the flush, so the previous group keeps its own title.
                pendingTitle = HtmlHelper.toPlainText(block)
            }
            buffer.append(block).append("\n")
            // The size check runs after appending, so the block that crosses 40,000 characters
            // stays on the current page.
            if (buffer.length > 40_000) {
                flush()
                pendingTitle = null
            }
        }
        // Footnotes go into the last group, after all body blocks.
        buffer.append(parser.renderFootnotes())
        flush()

        // Fragment links pointing into another page get that page's path prepended
        val anchorPage = HashMap<String, String>()
        for (doc in chunks) {
            // An id found on several pages maps to the last page that has it.
            for (match in Regex("""\bid="([^"]+)"""").findAll(doc.content)) {
                anchorPage[match.groupValues[1]] = doc.path
            }
        }
        val rewritten = chunks.map { doc ->
            val fragments = Regex("""href="#([^"]+)"""").findAll(doc.content).map { it.groupValues[1] }.toSet()
            var html = doc.content
            for (fragment in fragments) {
                val target = anchorPage[fragment] ?: continue
                if (target == doc.path) continue
                // Example: href="#fn-a" on part0000-00.html, with id fn-a on part0003-00.html,
                // becomes href="part0003-00.html#fn-a".
                html = html.replace("href=\"#$fragment\"", "href=\"$target#$fragment\"")
            }
            HelpDocument(doc.path, doc.title, html)
        }
        // A front-matter title wins over the caller's fallback.
        return SinglePageHelp(parser.title ?: fallbackTitle, rewritten, defaultCss)
    }

    /**
     * Styles for markup this renderer emits: code blocks, blockquotes, tables, task list items and
     * the footnote section.
     */
    private val defaultCss = """
        pre { white-space: pre-wrap; background: rgba(128,128,128,0.12); padding: 0.6em; } code { font-family: ui-monospace, Menlo, monospace; font-size: 0.9em; }
        blockquote { margin: 1em 0 1em 0.4em; padding-left: 1em; border-left: 3px solid rgba(128,128,128,0.4); opacity: 0.9; }
        table { border-collapse: collapse; margin: 1em 0; } th, td { border: 1px solid rgba(128,128,128,0.45); padding: 0.3em 0.6em; } th { background: rgba(128,128,128,0.12); }
        li.task { list-style: none; } li.task input { margin: 0 0.4em 0 -1.3em; }
        .footnotes { font-size: 0.9em; border-top: 1px solid rgba(128,128,128,0.4); margin-top: 2em; }
    """.trimIndent()

    /** Parses one Markdown document: front matter, link and footnote definitions, blocks and inline markup. */
    class Parser(text: String) {

        // Body lines left after front matter, reference definitions and footnote definitions are
        // removed.
        private val lines: List<String>
        var title: String? = null
            private set
        // Lowercased label to (URL, title or null). A later definition with the same label
        // replaces an earlier one.
        private val linkRefs = HashMap<String, Pair<String, String?>>()
        // Labels and texts in definition order. Continuation lines are joined onto the last entry.
        private val footnotes = mutableListOf<Pair<String, String>>()
        // Numbers are given out in order of first reference, not definition order.
        private val footnoteNumbers = HashMap<String, Int>()
        // Counts each heading slug so repeated headings get distinct ids.
        private val headingSlugCounts = HashMap<String, Int>()

        init {
            // Normalizes CRLF and lone CR so that every later check sees only "\n".
            val normalized = text.replace("\r\n", "\n").replace("\r", "\n")
            var allLines = normalized.split("\n")

            // Leading front-matter block, closed by "---" or "..."; only "title:" is read
            if (allLines.firstOrNull()?.trim() == "---") {
                var end: Int? = null
                for (i in 1 until minOf(allLines.size, 81)) {
                    val t = allLines[i].trim()
                    if (t == "---" || t == "...") {
                        end = i
                        break
                    }
                }
                if (end != null) {
                    for (i in 1 until end) {
                        val lower = allLines[i].lowercase()
                        if (lower.startsWith("title:")) {
                            // drop(6) removes the key, and the match is case-insensitive.
                            // Surrounding quotes are trimmed, so `Title: "Guide"` gives Guide. A
                            // later title line overrides an earlier one.
                            title = allLines[i].drop(6).trim { it.isWhitespace() || it == '"' || it == '\'' }
                        }
                    }
                    // Drops the front matter and its closing line.
                    allLines = allLines.drop(end + 1)
                }
            }

            // Extract reference definitions and footnote definitions (not in fences)
            val body = mutableListOf<String>()
            var inFence = false
            var inFootnote = false
            for (line in allLines) {
                val t = line.trim()
                // Remembers whether the previous line belonged to a footnote. The flag is reset on
                // every line, so any line that is not a continuation ends the footnote.
                val afterFootnote = inFootnote
                inFootnote = false
                // Backtick and tilde fences toggle the same flag, so definitions inside code are
                // kept as code.
                if (t.startsWith("```") || t.startsWith("~~~")) inFence = !inFence
                if (inFence) {
                    body += line
                    continue
                }
                val fn = footnoteDefRegex.find(line)
                if (fn != null) {
                    footnotes += Pair(fn.groupValues[1], fn.groupValues[2])
                    inFootnote = true
                    continue
                }
                val ref = linkRefDefRegex.find(line)
                if (ref != null) {
                    // The label is lowercased here. renderInline lowercases before lookup, so
                    // matching ignores case.
                    linkRefs[ref.groupValues[1].lowercase()] =
                        Pair(ref.groupValues[2], ref.groupValues[3].ifEmpty { null })
                    continue
                }
                // continuation of a footnote definition
                if (footnotes.isNotEmpty() && afterFootnote && line.startsWith("    ")) {
                    val last = footnotes.size - 1
                    footnotes[last] = Pair(footnotes[last].first, footnotes[last].second + " " + t)
                    inFootnote = true
                    continue
                }
                body += line
            }
            lines = body
        }

        /** Block-level parse → list of XHTML block fragments. */
        fun parse(): List<String> = parseBlocks(lines)

        /** Footnote section appended after the main body. */
        fun renderFootnotes(): String {
            // Unreferenced footnotes are left out. Example: references to b then a list b first.
            val used = footnotes.filter { footnoteNumbers.containsKey(it.first) }
                .sortedBy { footnoteNumbers.getValue(it.first) }
            if (used.isEmpty()) return ""
            // The fn- and fnref- ids pair with the ids emitted for references in renderInline, so
            // each side links to the other.
            val items = used.joinToString("") { (label, body) ->
                """<li id="fn-${slugify(label)}">${renderInline(body)} <a href="#fnref-${slugify(label)}">↩</a></li>"""
            }
            return "<section class=\"footnotes\"><ol>$items</ol></section>\n"
        }

        private fun flushParagraph(out: MutableList<String>, paragraph: MutableList<String>) {
            if (paragraph.isEmpty()) return
            out += "<p>" + joinLines(paragraph) + "</p>"
            paragraph.clear()
        }

        // Checks run in a fixed order per line: fence, blank, indented code, setext, ATX, thematic
        // break, table, blockquote, list, raw HTML, paragraph. Every branch advances i, and
        // blockquotes and list items recurse into this method.
        private fun parseBlocks(lines: List<String>): List<String> {
            val out = mutableListOf<String>()
            val paragraph = mutableListOf<String>()
            var i = 0
            fun flush() = flushParagraph(out, paragraph)

            while (i < lines.size) {
                val line = lines[i]
                val t = line.trim()

                // Fenced code block
                if (indentOf(line) < 4 && (t.startsWith("```") || t.startsWith("~~~"))) {
                    flush()
                    // Only the first three characters must match the closing line. A ```` opener
                    // therefore closes on the first line starting with ```. An unclosed fence runs
                    // to the end of the input.
                    val fence = t.take(3)
                    val lang = t.drop(3).trim('`', '~', ' ')
                    val code = mutableListOf<String>()
                    i++
                    while (i < lines.size && !lines[i].trim().startsWith(fence)) {
                        // Strips as much indent as the opening fence line had from each content
                        // line.
                        code += stripIndent(lines[i], indentOf(line))
                        i++
                    }
                    val langAttr = if (lang.isEmpty()) "" else
                        """ class="language-${XmlUtils.escapeXml(lang.split(" ")[0])}""""
                    out += "<pre><code$langAttr>" + XmlUtils.escapeXml(code.joinToString("\n")) + "</code></pre>"
                    i++ // closing fence
                    continue
                }

                // Blank line
                if (t.isEmpty()) {
                    flush()
                    i++
                    continue
                }

                // Indented code block (does not interrupt a paragraph)
                if (indentOf(line) >= 4 && paragraph.isEmpty()) {
                    val code = mutableListOf<String>()
                    while (
                        i < lines.size &&
                        (indentOf(lines[i]) >= 4 || lines[i].isBlank())
                    ) {
                        code += stripIndent(lines[i], 4)
                        i++
                    }
                    // Blank lines inside the block are kept, and trailing ones are dropped.
                    while (code.isNotEmpty() && code.last().isBlank()) code.removeAt(code.size - 1)
                    out += "<pre><code>" + XmlUtils.escapeXml(code.joinToString("\n")) + "</code></pre>"
                    continue
                }

                // Setext heading: a paragraph line followed by ===/--- underline
                if (paragraph.isNotEmpty() && indentOf(line) < 4 &&
                    setextUnderlineRegex.containsMatchIn(t)
                ) {
                    val level = if (t.startsWith("=")) 1 else 2
                    // A multi-line paragraph becomes a single heading, with its lines joined by
                    // spaces.
                    val text = paragraph.joinToString(" ") { trimText(it) }
                    paragraph.clear()
                    out += renderHeading(level, text)
                    i++
                    continue
                }

                // ATX heading
                val heading = atxHeadingRegex.find(t)
                if (heading != null) {
                    flush()
                    val level = heading.value.count { it == '#' }
                    // Closing hashes are removed only after whitespace: "## Notes ##" gives Notes,
                    // but "## C#" keeps its hash.
                    val content = t.substring(heading.range.last + 1)
                        .replace(closingHashesRegex, "")
                        .trim()
                    out += renderHeading(level, content)
                    i++
                    continue
                }

                // Thematic break
                if (thematicBreakRegex.containsMatchIn(t)) {
                    flush()
                    out += "<hr/>"
                    i++
                    continue
                }

                // Table
                if (t.contains('|') && i + 1 < lines.size && isTableDelimiter(lines[i + 1])) {
                    flush()
                    val header = splitTableRow(t)
                    val aligns = splitTableRow(lines[i + 1]).map { spec ->
                        val left = spec.startsWith(":")
                        val right = spec.endsWith(":")
                        when {
                            left && right -> " style=\"text-align: center\""
                            right -> " style=\"text-align: right\""
                            left -> " style=\"text-align: left\""
                            else -> ""
                        }
                    }
                    i += 2
                    val rows = mutableListOf<List<String>>()
                    // The body ends at the first blank line or the first line without a pipe.
                    while (i < lines.size && lines[i].contains('|') && lines[i].isNotBlank()) {
                        rows += splitTableRow(lines[i])
                        i++
                    }
                    // One cell per header column; missing cells and alignments are empty
                    fun renderRow(cells: List<String>, tag: String): String =
                        "<tr>" + header.indices.joinToString("") { idx ->
                            "<$tag${aligns.getOrElse(idx) { "" }}>${renderInline(cells.getOrElse(idx) { "" })}</$tag>"
                        } + "</tr>"
                    val headHtml = renderRow(header, "th")
                    val bodyHtml = rows.joinToString("") { renderRow(it, "td") }
                    out += "<table><thead>$headHtml</thead><tbody>$bodyHtml</tbody></table>"
                    continue
                }

                // Blockquote
                if (indentOf(line) < 4 && t.startsWith(">")) {
                    flush()
                    val quoted = mutableListOf<String>()
                    while (i < lines.size) {
                        val lt = lines[i].trim()
                        if (lt.startsWith(">")) {
                            // Only one ">" and one following space are removed, so ">> x" becomes
                            // "> x" and nests another blockquote in the recursive parse.
                            quoted += lt.drop(1).removePrefix(" ")
                        } else if (lt.isEmpty()) {
                            break
                        } else if (quoted.lastOrNull()?.isNotBlank() == true &&
                            parseListMarker(lines[i]) == null
                        ) {
                            quoted += lt // lazy continuation (never a list item)
                        } else {
                            break
                        }
                        i++
                    }
                    out += "<blockquote>" + parseBlocks(quoted).joinToString("\n") + "</blockquote>"
                    continue
                }

                // List (after a non-empty paragraph, an ordered list must start at 1 to interrupt it)
                val listPrefix = parseListMarker(line)
                if (listPrefix != null &&
                    (paragraph.isEmpty() || !listPrefix.isOrdered || listPrefix.start == 1)
                ) {
                    flush()
                    val (html, next) = parseList(lines, i)
                    out += html
                    i = next
                    continue
                }

                // Block-level raw HTML
                if (
                    paragraph.isEmpty() &&
                    indentOf(line) < 4 &&
                    htmlBlockStartRegex.containsMatchIn(t)
                ) {
                    val raw = mutableListOf<String>()
                    // The raw block runs until the first blank line and is passed through
                    // sanitizeHtml as a whole.
                    while (i < lines.size && lines[i].isNotBlank()) {
                        raw += lines[i]
                        i++
                    }
                    out += sanitizeHtml(raw.joinToString("\n"))
                    continue
                }

                // The untrimmed line is kept so that joinLines can still see trailing spaces.
                paragraph += line
                i++
            }
            flush()
            return out
        }

        private fun trimText(s: String): String = s.trim()

        // A line ending in two spaces or a backslash gets <br/>, except the last line. Example:
        // "a\\" then "b" renders as a<br/> and b.
        private fun joinLines(lines: List<String>): String {
            val out = mutableListOf<String>()
            for (idx in lines.indices) {
                val raw = lines[idx]
                var line = raw.trim(' ', '\t')
                val hardBreak = idx != lines.size - 1 && (raw.endsWith("  ") || line.endsWith("\\"))
                if (hardBreak && line.endsWith("\\")) {
                    line = line.dropLast(1)
                }
                out += renderInline(line.trim()) + if (hardBreak) "<br/>" else ""
            }
            return out.joinToString("\n")
        }

        private fun renderHeading(level: Int, text: String): String {
            val inner = renderInline(text)
            // The slug is built from the rendered text, so markup does not reach the id. A heading
            // with no letters or digits gets "section".
            val plain = HtmlHelper.toPlainText(inner).lowercase()
            val slug = plain.replace(slugStripRegex, "")
                .trim()
                .replace(whitespaceRunRegex, "-")
                .ifEmpty { "section" }
            val count = headingSlugCounts[slug] ?: 0
            headingSlugCounts[slug] = count + 1
            // Example: two "Intro" headings get the ids intro and intro-1. The counts span the
            // whole document, including quotes and list items.
            val id = if (count == 0) slug else "$slug-$count"
            return "<h$level id=\"$id\">$inner</h$level>"
        }

        // Returns the list HTML and the index of the first line not consumed, with blank lines
        // between items already skipped.
        private fun parseList(
            lines: List<String>,
            start: Int,
        ): Pair<String, Int> {
            val firstPrefix = parseListMarker(lines[start]) ?: return Pair("", start)
            val ordered = firstPrefix.isOrdered
            val itemLines = mutableListOf<MutableList<String>>()
            var looseByBlank = false
            var i = start
            var pendingBlank = false
            while (i < lines.size) {
                val line = lines[i]
                if (line.isBlank()) {
                    pendingBlank = true
                    i++
                    continue
                }
                val prefix = parseListMarker(line)
                // A sibling item needs a marker of the same kind, indented less than the first
                // item's content column. Deeper markers stay in the item and nest through
                // renderTaskItem.
                if (prefix != null && prefix.indent < firstPrefix.width && prefix.isOrdered == ordered) {
                    // The list becomes loose only when a blank line separates two items. A blank
                    // line inside an item does not count.
                    if (pendingBlank && itemLines.isNotEmpty()) looseByBlank = true
                    pendingBlank = false
                    itemLines += mutableListOf(line.drop(prefix.width))
                    i++
                    continue
                }
                // A shallower line ends the list when it follows a blank line, is a marker of the
                // other kind, or starts with "#". Any other shallower line joins the last item
                // lazily.
                if (itemLines.isEmpty() || indentOf(line) < firstPrefix.width && (
                        pendingBlank ||
                            prefix != null ||
                            line.trim().startsWith("#")
                    )
                ) {
                    break
                }
                // The blank line is kept as an empty line, so the item's own block parse splits
                // paragraphs there.
                if (pendingBlank) itemLines.last() += ""
                pendingBlank = false
                itemLines.last() += if (indentOf(line) >= firstPrefix.width) {
                    stripIndent(line, firstPrefix.width)
                } else {
                    line.trim()
                }
                i++
            }

            val tag = if (ordered) "ol" else "ul"
            // Example: a list opening with "3." gets start="3".
            val startAttr = if (ordered && firstPrefix.start != 1) """ start="${firstPrefix.start}"""" else ""
            val items = itemLines.joinToString("") { renderTaskItem(looseByBlank, it) }
            return Pair("<$tag$startAttr>$items</$tag>", i)
        }

        private fun renderTaskItem(looseByBlank: Boolean, item: List<String>): String {
            val inner = item.toMutableList()
            var box = ""
            // Only "[ ]", "[x]" or "[X]" followed by whitespace at the start of the item's first
            // line marks a task.
            val match = taskItemRegex.find(inner[0])
            if (match != null) {
                box = if (match.groupValues[1] == " ") {
                    "<input type=\"checkbox\" disabled/> "
                } else {
                    "<input type=\"checkbox\" checked disabled/> "
                }
                inner[0] = match.groupValues[2]
            }
            var rendered = parseBlocks(inner).joinToString("")
            // Tight lists render their first paragraph without <p>
            if (!looseByBlank && rendered.startsWith("<p>")) {
                val end = rendered.indexOf("</p>")
                if (end >= 0) {
                    rendered = rendered.substring(3, end) + rendered.substring(end + 4)
                }
            }
            return if (box.isEmpty()) "<li>$rendered</li>" else "<li class=\"task\">$box$rendered</li>"
        }

        // Passes run in order: code spans, escapes, autolinks, inline HTML and footnote references
        // are stashed, then the remaining text is XML-escaped. Images, links, reference links and
        // bare URLs are matched on the escaped text, which is why title patterns look for &quot;.
        // Emphasis runs last.
        fun renderInline(s: String): String {
            // Stash generated HTML (code spans, escapes, autolinks, inline HTML tags,
            // footnote references) behind private-use placeholders so later passes cannot touch it.
            val stashed = mutableListOf<String>()
            fun stash(html: String): String {
                stashed += html
                return "\uE000${stashed.size - 1}\uE001"
            }

            var out = codeSpanRegex.replace(s) { m ->
                stash("<code>${XmlUtils.escapeXml(m.groupValues[2].trim())}</code>")
            }
            out = escapeRegex.replace(out) { m -> stash(XmlUtils.escapeXml(m.groupValues[1])) }
            out = autolinkRegex.replace(out) { m ->
                val href = sanitizeUrl(m.groupValues[1])
                stash("<a href=\"$href\">${XmlUtils.escapeXml(m.groupValues[1])}</a>")
            }
            out = inlineHtmlRegex.replace(out) { m -> stash(sanitizeHtml(m.value)) }
            out = footnoteRefRegex.replace(out) { m ->
                val label = m.groupValues[1]
                // A reference with no definition is left as literal text.
                if (footnotes.none { it.first == label }) return@replace m.value
                // Example: references [^b], [^a], [^b] get the numbers 1, 2, 1.
                val number = footnoteNumbers.getOrPut(label) { footnoteNumbers.size + 1 }
                stash("<sup><a href=\"#fn-${slugify(label)}\" id=\"fnref-${slugify(label)}\">$number</a></sup>")
            }
            // Escape the remaining text
            out = XmlUtils.escapeXml(out)

            // Images are matched before links, so "![a](b)" does not become a link preceded by a
            // stray "!".
            out = imageRegex.replace(out) { m ->
                "<img src=\"${sanitizeUrl(m.groupValues[2])}\" alt=\"${m.groupValues[1]}\"/>"
            }
            // The title and link text are already escaped, so they are inserted as they are.
            out = inlineLinkRegex.replace(out) { m ->
                val title = if (m.groupValues[3].isEmpty()) "" else " title=\"${m.groupValues[3]}\""
                "<a href=\"${sanitizeUrl(m.groupValues[2])}\"$title>${m.groupValues[1]}</a>"
            }
            out = referenceLinkRegex.replace(out) { m ->
                val label = m.groupValues[3].ifEmpty { m.groupValues[2] }.lowercase()
                // The label is still escaped at this point, so it is decoded first. The raw
                // lowercased label is tried if that lookup fails.
                val ref = linkRefs[HtmlHelper.toPlainText(HtmlTextExtractor.decodeEntities(label))]
                    ?: linkRefs[label]
                    ?: return@replace m.value
                val title = if (ref.second == null) "" else " title=\"${XmlUtils.escapeXml(ref.second!!)}\""
                if (m.groupValues[1] == "!") {
                    "<img src=\"${sanitizeUrl(ref.first)}\" alt=\"${m.groupValues[2]}\"$title/>"
                } else {
                    "<a href=\"${sanitizeUrl(ref.first)}\"$title>${m.groupValues[2]}</a>"
                }
            }
            out = bareUrlRegex.replace(out) { m ->
                val url = if (m.groupValues[1].startsWith("www.")) "https://${m.groupValues[1]}" else m.groupValues[1]
                "<a href=\"$url\">${m.groupValues[1]}</a>"
            }

            // Every tag made so far is stashed, so emphasis cannot match underscores or asterisks
            // inside attribute values.
            out = generatedTagRegex.replace(out) { m -> stash(m.value) }
            // Triple markers come before double ones, and double before single, so "***x***" is
            // not taken apart by the single-marker rules.
            for ((pattern, replacement) in emphasisRules) {
                out = pattern.replace(out, replacement)
            }

            // Restore stashed HTML, one placeholder at a time until none is left
            while (true) {
                val m = placeholderRegex.find(out) ?: return out
                // A restored fragment can itself contain a placeholder, so the search restarts
                // after each replacement. An index with no stash entry becomes empty.
                val index = m.groupValues[1].toIntOrNull() ?: 0
                out = out.replaceRange(m.range, if (index in stashed.indices) stashed[index] else "")
            }
        }
    }

    private fun indentOf(s: String): Int {
        var width = 0
        // A tab advances to the next multiple of four. Example: "\t  x" has width 6, and an
        // all-blank line returns its full width.
        for (c in s) when (c) {
            ' ' -> width++
            '\t' -> width += 4 - width % 4
            else -> return width
        }
        return width
    }

    private fun stripIndent(s: String, width: Int): String {
        var idx = 0
        var w = 0
        // A tab that crosses the target column is removed whole. Example: stripping 3 from "  \tx"
        // leaves "x".
        while (w < width && idx < s.length && (s[idx] == ' ' || s[idx] == '\t')) {
            w += if (s[idx] == '\t') 4 - w % 4 else 1
            idx++
        }
        return s.substring(idx)
    }

    /**
     * width is the column where the item's content starts, counting indent, marker and gap.
     */
    private class ListMarker(val isOrdered: Boolean, val start: Int, val indent: Int, val width: Int)

    /** Parses the list item marker of [s], or returns null if [s] is not a list item. */
    private fun parseListMarker(s: String): ListMarker? {
        val indent = indentOf(s)
        if (indent >= 4) return null
        val body = stripIndent(s, indent)
        bulletItemRegex.find(body)?.let {
            // "* * *" and "- - -" count as rules, not bullets.
            if (thematicBreakSimpleRegex.containsMatchIn(body)) return null
            // The gap counts at most four columns. Example: "- x" gives width 2, and "10.  x"
            // gives 2 + 1 + 2 = 5.
            val gap = minOf(it.groupValues[2].length, 4)
            return ListMarker(false, 1, indent, indent + 1 + gap)
        }
        orderedItemRegex.find(body)?.let {
            val digits = it.groupValues[1]
            val gap = minOf(it.groupValues[2].length, 4)
            return ListMarker(
                true,
                digits.toIntOrNull() ?: 1,
                indent,
                indent + digits.length + 1 + gap,
            )
        }
        /**
         * A lone marker with no content still opens an item whose content starts two columns after
         * the indent.
         */
        if (body == "*" || body == "+" || body == "-") return ListMarker(false, 1, indent, indent + 2)
        return null
    }

    private fun isTableDelimiter(s: String): Boolean =
        tableDelimiterRegex.containsMatchIn(s)

    private fun splitTableRow(row: String): List<String> {
        var r = row.trim()
        if (r.startsWith("|")) r = r.drop(1)
        // A trailing escaped pipe is cell text, not the row's closing border.
        if (r.endsWith("|") && !r.endsWith("\\|")) r = r.dropLast(1)
        // Escaped pipes are hidden during the split. Example: "| a \| b | c |" gives ["a | b",
        // "c"].
        return r.replace("\\|", "\uE002").split("|").map { it.replace("\uE002", "|").trim() }
    }

    private fun slugify(label: String): String =
        label.lowercase().replace(Regex("""[^\p{L}\p{N}]+"""), "-")

    /** Neutralizes `javascript:` URLs and escapes the rest for use in an attribute. */
    private fun sanitizeUrl(raw: String): String {
        val url = HtmlTextExtractor.decodeEntities(raw)
        // Whitespace and control characters are removed and the text is lowercased before the
        // scheme check, so "Java Script:" is also caught.
        val compact = url.lowercase().filterNot { it.isWhitespace() || it.isISOControl() }
        if (compact.startsWith("javascript:")) return "#"
        // Only & and " are re-escaped, which is enough for a double-quoted attribute.
        return url.replace("&", "&amp;").replace("\"", "&quot;")
    }

    /** Drops script elements, inline event handlers and `javascript:` URLs from raw HTML. */
    private fun sanitizeHtml(html: String): String {
        var s = html
        // Whole script elements are removed first. The next rule then drops any opening tag left
        // without a closing tag.
        s = scriptRegex.replace(s, "")
        s = scriptOpenRegex.replace(s, "")
        s = onHandlerRegex.replace(s, "")
        s = jsUrlRegex.replace(s) { m -> "${m.groupValues[1]}=\"#\"" }
        return s
    }

    // Block-level rules
    private val footnoteDefRegex = Regex("""^ {0,3}\[\^([^\]]+)\]:\s?(.*)$""")
    /**
     * Labels cannot start with "^", so footnote definitions never match here. The title may be in
     * double quotes, single quotes or parentheses.
     */
    private val linkRefDefRegex = Regex("""^ {0,3}\[([^\]^][^\]]*)\]:\s*<?([^\s>]+)>?(?:\s+["'(](.*)["')])?\s*$""")
    private val setextUnderlineRegex = Regex("""^(=+|-+)$""")
    private val atxHeadingRegex = Regex("""^#{1,6}(\s+|$)""")
    private val closingHashesRegex = Regex("""\s+#+\s*$""")
    private val thematicBreakRegex = Regex("""^(\*\s*){3,}$|^(-\s*){3,}$|^(_\s*){3,}$""")
    /**
     * Differs from thematicBreakRegex only by the underscore form, because it is checked only on
     * bodies that matched a bullet marker.
     */
    private val thematicBreakSimpleRegex = Regex("""^(\*\s*){3,}$|^(-\s*){3,}$""")
    private val bulletItemRegex = Regex("""^([-*+])(\s+)""")
    private val orderedItemRegex = Regex("""^(\d{1,9})[.)](\s+)""")
    private val tableDelimiterRegex =
        Regex("""^\s*\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)+\|?\s*$|^\s*\|\s*:?-+:?\s*\|\s*$""")
    private val taskItemRegex = Regex("""^\[([ xX])\]\s+(.*)$""")
    private val htmlBlockStartRegex = Regex(
        """^</?(div|table|p|details|summary|figure|figcaption|section|aside|center|h[1-6]|ul|ol|dl|pre|blockquote|hr|br|img|picture|video|audio|iframe)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val slugStripRegex = Regex("""[^\p{L}\p{N}\s-]""")
    private val whitespaceRunRegex = Regex("""\s+""")

    // Inline rules
    private val codeSpanRegex = Regex("""(`+)(.+?)\1""")
    private val escapeRegex = Regex("""\\([\\`*_{}\[\]()#+\-.!|~<>"])""")
    private val autolinkRegex = Regex("""<((?:https?|mailto):[^>\s]+)>""")
    private val inlineHtmlRegex = Regex(
        """</?(?:b|i|em|strong|u|s|del|ins|mark|sup|sub|small|kbd|abbr|span|br|img|a|q|cite|code|ruby|rt|rp)\b[^>]*>""",
        RegexOption.IGNORE_CASE,
    )
    private val footnoteRefRegex = Regex("""\[\^([^\]]+)\]""")
    private val imageRegex = Regex("""!\[([^\]]*)\]\(\s*([^)\s]+)(?:\s+&quot;[^)]*&quot;)?\s*\)""")
    private val inlineLinkRegex = Regex(
        """\[([^\]]+)\]\(\s*([^)\s]+)(?:\s+(?:&quot;|')([^)]*)(?:&quot;|'))?\s*\)""",
    )
    private val referenceLinkRegex = Regex("""(!?)\[([^\]]+)\](?:\[([^\]]*)\])?""")
    private val bareUrlRegex = Regex("""(?<![=\"'>\w/])((?:https?://|www\.)[^\s<]+[^\s<.,;:!?)\]'\"])""")
    private val placeholderRegex = Regex("""\uE000(\d+)\uE001""")
    /**
     * Matches a whole tag even when a quoted attribute value contains ">".
     */
    private val generatedTagRegex = Regex("""<[^>"]*(?:"[^"]*"[^>"]*)*>""")

    private val emphasisRules: List<Pair<Regex, String>> = listOf(
        Regex("""\*\*\*([^*]+)\*\*\*""") to "<strong><em>$1</em></strong>",
        Regex("""\*\*([^*]+)\*\*""") to "<strong>$1</strong>",
        Regex("""(?<![A-Za-z0-9])__([^_]+)__(?![A-Za-z0-9])""") to "<strong>$1</strong>",
        Regex("""\*([^*\s][^*]*)\*""") to "<em>$1</em>",
        Regex("""(?<![A-Za-z0-9])_([^_\s][^_]*)_(?![A-Za-z0-9])""") to "<em>$1</em>",
        Regex("""~~([^~]+)~~""") to "<s>$1</s>",
        Regex("""==([^=]+)==""") to "<mark>$1</mark>",
    )

    // Raw HTML sanitizing rules
    private val scriptRegex = Regex("""<script\b[\s\S]*?</script\s*>""", RegexOption.IGNORE_CASE)
    private val scriptOpenRegex = Regex("""<script\b[^>]*>""", RegexOption.IGNORE_CASE)
    private val onHandlerRegex = Regex("""\son\w+\s*=\s*("[^"]*"|'[^']*'|[^\s>]+)""", RegexOption.IGNORE_CASE)
    /**
     * Matches unquoted, double-quoted and single-quoted javascript: values of href and src. Each
     * match is replaced with the attribute name and "#".
     */
    private val jsUrlRegex =
        Regex("""(href|src)\s*=\s*(?:"\s*javascript:[^"]*"|'\s*javascript:[^']*'|javascript:[^\s>]*)""", RegexOption.IGNORE_CASE)
}
