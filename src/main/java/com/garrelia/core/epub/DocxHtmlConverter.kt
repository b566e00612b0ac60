/*
 * Turns a stream of WordprocessingML element, text and close events into HTML fragments. Opening
 * events record paragraph, run, hyperlink and table state, and character data goes into the
 * current run. Close events then fold runs into paragraphs and paragraphs into headings, list
 * items or plain paragraphs, which go to whichever BlockFrame is on top. The bottom frame writes
 * to segments, and nested frames buffer their output until their close tag hands it to the cell,
 * paragraph or noteHtml entry it belongs to. flush() must be called after the last event, or a
 * list still open at the end of the body is never emitted.
 */
package com.garrelia.core.epub

import java.util.Locale

/**
 * Converts WordprocessingML body XML to HTML, walking the XML token stream with
 * the SAX-style [XmlElementHandler] contract. Top-level blocks (paragraphs,
 * headings, lists, tables) become segments; content inside table cells, text
 * boxes and footnote/endnote bodies is buffered and emitted when those
 * containers close.
 *
 * Note references in the main text become links to notes.html; when a note
 * context is given, note bodies are collected into [noteHtml].
 */
class DocxHtmlConverter(
    private val styles: StyleSheetReader,
    private val numbering: NumberingXmlHandler,
    private val relationshipMap: Map<String, ZipPackage.Relationship>,
    private val charCounter: SizeBudget,
    private val noteContext: Pair<String, Map<String, Int>>?,
) : XmlElementHandler() {

    /** Completed main-text block segments: (html, plain text of a level-1 heading or null). */
    val segments = ArrayList<Pair<String, String?>>()

    /**
     * Per note type ("fn" or "en"), maps note id to its number, given in order of first reference
     * and starting at 1; a LinkedHashMap keeps that first-seen order.
     */
    val noteCounters = HashMap<String, LinkedHashMap<String, Int>>()
    val noteHtml = HashMap<String, String>()

    /**
     * Element names handed to the base handler: alternate-content fallbacks, deleted and
     * moved-from content, tracked property changes, and field instruction text.
     */
    override val ignoredNames: Set<String> = setOf(
        "Fallback", "del", "moveFrom", "rPrChange", "pPrChange", "sectPrChange",
        "tblPrChange", "trPrChange", "tcPrChange", "instrText", "delText",
    )

    /**
     * Frame kinds are 0 for the main body, 1 for a table cell, 2 for text-box content and 3 for a
     * note body; the close methods and flush() never pop the bottom frame.
     */
    private val frames = arrayListOf(BlockFrame(0))
    private val currentFrame: BlockFrame get() = frames.last()
    /**
     * Only the top frame's open paragraph is consulted, so a run inside a cell or text box never
     * sees an outer paragraph's run.
     */
    private val currentRun: Run? get() = currentFrame.paragraph?.run

    /**
     * Stack for nested tables; tc, gridSpan and vMerge always act on the innermost, last table.
     */
    private val tables = mutableListOf<Table>()
    /**
     * Per numId, per level, the count of items already written; it is shared by all frames and
     * outlives each list, so a later list with the same numId continues its numbering through the
     * start attribute.
     */
    private val listCounters = HashMap<String, HashMap<Int, Int>>()

    /** Drops unclosed scopes and flushes any open list of the main body. */
    fun flush() {
        // Nested frames are popped without flushing, so the content of any unclosed cell, text box
        // or note is dropped.
        while (frames.size > 1) frames.removeAt(frames.lastIndex)
        // Any exception thrown while writing the pending list is discarded.
        runCatching { currentFrame.flushList() }
    }

    override fun onElement(name: String, attrs: Map<String, String>) {
        val attr = attrs["val"]
        val parent = ancestorName()
        when (name) {
            "p" -> {
                val frame = currentFrame
                // A new paragraph takes over the bookmark anchors collected in noteBuffer while no
                // paragraph was open, so those anchors land at its start.
                frame.paragraph = Paragraph().apply { html.append(frame.noteBuffer) }
                frame.noteBuffer.setLength(0)
            }
            "pStyle" -> if (parent == "pPr") currentFrame.paragraph?.styleId = attr
            "outlineLvl" -> if (parent == "pPr") currentFrame.paragraph?.outlineLevel = attr?.toIntOrNull()
            "numId" -> if (parent == "numPr" && ancestorName(2) == "pPr") {
                currentFrame.paragraph?.numId = attr
            }
            "ilvl" -> if (parent == "numPr" && ancestorName(2) == "pPr") {
                currentFrame.paragraph?.ilvl = attr?.toIntOrNull()
            }
            "jc" -> if (parent == "pPr") {
                // Any other justification value, including left and both, gives null, and the
                // paragraph gets no style attribute.
                currentFrame.paragraph?.alignment = when (attr) {
                    "center" -> "center"
                    "right", "end" -> "right"
                    else -> null
                }
            }
            "r" -> currentFrame.paragraph?.run = Run()
            "rStyle" -> applyRunProperty(name, attr)
            "b", "i", "u", "dstrike", "strike", "vertAlign" -> applyRunProperty(name, attr)
            "br", "cr" -> if (parent == "r") {
                // Page and column breaks are dropped; only plain line breaks become <br/>.
                val type = attrs["type"]
                if (type == null || type == "textWrapping") currentRun?.text?.append("<br/>")
            }
            "noBreakHyphen" -> if (parent == "r") appendText("-")
            "tab" -> if (parent == "r") currentRun?.text?.append("&#160;&#160;&#160;&#160;")
            "blip" -> attrs["r:embed"]?.let { embedImage(it) }
            "imagedata" -> attrs["r:id"]?.let { embedImage(it) }
            "extent" -> currentRun?.width = attrs["cx"]?.toLongOrNull()?.div(9525)   // EMU -> px
            "docPr", "cNvPr" -> attrs["descr"]?.let { currentRun?.altText = it }
            "drawing" -> currentRun?.apply {
                width = null
                altText = ""
            }
            "hyperlink" -> {
                // A hyperlink outside a paragraph returns from onElement entirely and pushes no
                // linkStack entry.
                val paragraph = currentFrame.paragraph ?: return
                val target = attrs["r:id"]?.let { relationshipMap[it] }
                // Only external relationships yield an href. If the target is missing or
                // sanitizeLink returns null, the anchor attribute is used instead as a "#name"
                // fragment.
                val href = if (target?.external == true) {
                    target.target?.let { HtmlUtils.sanitizeLink(it) }
                } else null
                val internal = href ?: (attrs["anchor"]?.let { "#$it" })
                if (internal != null) {
                    paragraph.html.append("<a href=\"${HtmlUtils.escapeAttribute(internal)}\">")
                }
                // Records whether an <a> was actually opened, so the matching close writes </a>
                // only for links that produced one, even when links are nested.
                paragraph.linkStack += internal != null
            }
            "bookmarkStart" -> {
                val anchorName = attrs["name"]
                if (anchorName != null && anchorName != "_GoBack") {
                    val anchor = "<a id=\"${HtmlUtils.escapeAttribute(anchorName)}\"></a>"
                    (currentFrame.paragraph?.html ?: currentFrame.noteBuffer).append(anchor)
                }
            }
            "txbxContent" -> frames += BlockFrame(2)   // text-box text is buffered into the paragraph until its flush
            "tbl" -> tables += Table()
            "tr" -> tables.lastOrNull()?.rows?.add(mutableListOf())
            "tc" -> {
                // A cell that arrives before any row creates its own row. A tc outside any table
                // pushes no frame, which keeps closeCell's kind check balanced.
                tables.lastOrNull()?.let { table ->
                    (table.rows.lastOrNull() ?: mutableListOf<TableCell>()
                        .also { table.rows += it }).add(TableCell())
                    frames += BlockFrame(1)
                }
            }
            "gridSpan" -> if (parent == "tcPr" && attr != null) {
                // A non-numeric span is ignored; a numeric one is clamped to 1..64.
                attr.toIntOrNull()?.let { tables.lastOrNull()?.lastCell?.colSpan = it.coerceIn(1, 64) }
            }
            "vMerge" -> if (parent == "tcPr" && attr != "restart") tables.lastOrNull()?.lastCell?.merged = true
            "footnote", "endnote" -> addNoteFrame(attrs)
            "footnoteRef", "endnoteRef" -> appendNoteRefLink()
            "footnoteReference", "endnoteReference" ->
                appendNoteReference(if (name == "footnoteReference") "fn" else "en", attrs["id"])
            else -> Unit
        }
    }

    override fun onText(text: String) {
        // Accepts only character data whose element is t directly inside a run, so text in other
        // elements is not appended.
        if (elementStack.lastOrNull() == "t" && ancestorName() == "r") appendText(text)
    }

    override fun onElementClosed(name: String) {
        when (name) {
            "r" -> closeRun()
            "hyperlink" -> closeHyperlink()
            "p" -> flushParagraph()
            "tc" -> closeCell()
            "tbl" -> closeTable()
            "txbxContent" -> closeTextBox()
            "footnote", "endnote" -> closeNote()
            else -> Unit
        }
    }

    private fun appendText(text: String) {
        val paragraph = currentFrame.paragraph ?: return
        val run = paragraph.run ?: return
        // The budget is charged the raw text length; the HTML is escaped, but plainText keeps the
        // unescaped text for the blank check and heading titles.
        charCounter.consume(text.length)
        run.text.append(XmlUtils.escapeXml(text))
        paragraph.plainText.append(text)
    }

    private fun embedImage(relationshipId: String) {
        val run = currentRun ?: return
        // Only internal package targets are embedded; external image links are ignored.
        val target = relationshipMap[relationshipId]?.takeIf { !it.external }?.target ?: return
        // Metafile images are not rendered.
        if (target.substringAfterLast('.').lowercase(Locale.ROOT) in setOf("emf", "wmf")) return
        // The tag goes into the run text, so closeRun wraps the image in the run's formatting. The
        // alt text comes from a docPr or cNvPr element seen earlier in the drawing.
        run.text.append(
            "<img src=\"${HtmlUtils.escapeAttribute(target)}\" alt=\"${HtmlUtils.escapeAttribute(run.altText)}\""
        )
        // Width is written only when it is positive.
        run.width?.takeIf { it > 0 }?.let { run.text.append(" width=\"$it\"") }
        run.text.append("/>")
    }

    /** Endnotes are numbered in lowercase Roman numerals, footnotes in digits. */
    private fun formatNoteNumber(type: String, number: Int): String =
        if (type == "en") toRoman(number) else number.toString()

    /**
     * Greedy subtraction over descending values: 14 takes "x" and then "iv" to give "xiv", while
     * zero or a negative number gives "".
     */
    private fun toRoman(number: Int): String {
        var remaining = number
        val builder = StringBuilder()
        val numerals = listOf(
            1000 to "m", 900 to "cm", 500 to "d", 400 to "cd", 100 to "c", 90 to "xc",
            50 to "l", 40 to "xl", 10 to "x", 9 to "ix", 5 to "v", 4 to "iv", 1 to "i",
        )
        for ((value, numeral) in numerals) {
            while (remaining >= value) {
                builder.append(numeral)
                remaining -= value
            }
        }
        return builder.toString()
    }

    private fun appendNoteReference(type: String, id: String?) {
        if (id == null || noteContext != null) return     // references inside notes are not linked
        val run = currentRun ?: return
        val counters = noteCounters.getOrPut(type) { LinkedHashMap() }
        // Numbers follow the order of first reference, so ids "5", "2", "5" are numbered 1, 2, 1.
        val n = counters.getOrPut(id) { counters.size + 1 }
        val escapedId = HtmlUtils.escapeAttribute(id)
        val marker = "<a id=\"${type}ref$escapedId\" href=\"notes.html#$type$escapedId\">${formatNoteNumber(type, n)}</a>"
        // A run that is already superscript gets wrapped in <sup> by closeRun, so the extra <sup>
        // is left out here.
        run.text.append(if (run.superscript) marker else "<sup>$marker</sup>")
    }

    private fun appendNoteRefLink() {
        val ctx = noteContext ?: return
        val (type, numbers) = ctx
        // Uses the innermost note frame. The link points back to the reference anchor written in
        // the main text, and the label is empty when the id is missing from the context map.
        val noteId = frames.lastOrNull { it.noteId != null }?.noteId ?: return
        val run = currentRun ?: return
        val n = numbers[noteId]
        val label = n?.let { formatNoteNumber(type, it) } ?: ""
        run.text.append("<a href=\"#${type}ref${HtmlUtils.escapeAttribute(noteId)}\">$label</a>")
    }

    private fun addNoteFrame(attrs: Map<String, String?>) {
        val ctx = noteContext ?: return     // note bodies are only collected with a note context
        // An id missing from the context map becomes "". The frame is still pushed so the body
        // stays buffered, but closeNote then discards it.
        val id = attrs["id"]?.takeIf(ctx.second::containsKey)
        frames += BlockFrame(3, id ?: "")
    }

    /** Closes a note body; its HTML goes to [noteHtml] keyed by note id. */
    private fun closeNote() {
        // Guard against a stray close tag in malformed input.
        if (currentFrame.kind != 3 || frames.size <= 1) return
        val frame = frames.removeAt(frames.lastIndex)
        frame.flushList()
        val noteId = frame.noteId
        val ctx = noteContext
        if (!noteId.isNullOrEmpty() && ctx != null) {
            // ctx.first is the type prefix, so note 5 with prefix "fn" gets id "fn5", matching the
            // notes.html#fn5 link written from the main text.
            noteHtml[noteId] = "<div class=\"note\" id=\"${ctx.first}${HtmlUtils.escapeAttribute(noteId)}\">${frame.text}</div>"
        }
    }

    private fun applyRunProperty(name: String, attr: String?) {
        // Run properties on the paragraph mark (pPr/rPr) are not applied to any run.
        if (ancestorName() != "rPr" || ancestorName(2) != "r") return    // only direct run props
        val run = currentRun ?: return
        when (name) {
            "rStyle" -> run.styleId = attr
            "b" -> run.bold = HtmlUtils.isEnabled(attr)
            "i" -> run.italic = HtmlUtils.isEnabled(attr)
            "u" -> run.underline = HtmlUtils.isEnabled(attr)
            "strike", "dstrike" -> run.strike = HtmlUtils.isEnabled(attr)
            "vertAlign" -> run.apply {
                // Any other vertAlign value clears both flags.
                superscript = attr == "superscript"
                subscript = attr == "subscript"
            }
        }
    }

    private fun closeRun() {
        val paragraph = currentFrame.paragraph ?: return
        val run = paragraph.run ?: return
        paragraph.run = null
        if (run.text.isEmpty()) return    // empty runs emit nothing

        // Bold and italic use the explicit run value, then the character style, then false;
        // underline and strike only use direct formatting.
        val bold = run.bold ?: styles.findBold(run.styleId) ?: false
        val italic = run.italic ?: styles.findItalic(run.styleId) ?: false
        var html = run.text.toString()
        // Wrapping goes from the inside out, so a bold, italic run "x" becomes
        // <strong><em>x</em></strong>, with sup or sub outermost.
        if (run.strike) html = "<s>$html</s>"
        if (run.underline) html = "<u>$html</u>"
        if (italic) html = "<em>$html</em>"
        if (bold) html = "<strong>$html</strong>"
        if (run.superscript) html = "<sup>$html</sup>"
        else if (run.subscript) html = "<sub>$html</sub>"
        paragraph.html.append(html)
    }

    private fun closeHyperlink() {
        val paragraph = currentFrame.paragraph ?: return
        // Pops only when an entry exists, so a stray close tag cannot throw.
        if (paragraph.linkStack.isNotEmpty() && paragraph.linkStack.removeAt(paragraph.linkStack.lastIndex)) {
            paragraph.html.append("</a>")
        }
    }

    private fun closeCell() {
        // Guard against a stray close tag in malformed input.
        if (currentFrame.kind != 1 || frames.size <= 1) return
        val frame = frames.removeAt(frames.lastIndex)
        // Flushing first keeps a list that is still open inside the cell within the cell's
        // content.
        frame.flushList()
        tables.lastOrNull()?.lastCell?.content = frame.text.toString()
    }

    private fun closeTable() {
        if (tables.isEmpty()) return
        // The table is written as a block of the current frame, so a table inside a cell becomes
        // part of that cell's content, and any open list there is closed first.
        currentFrame.appendBlock(tables.removeAt(tables.lastIndex).toHtml())
    }

    private fun closeTextBox() {
        if (currentFrame.kind != 2 || frames.size <= 1) return
        val frame = frames.removeAt(frames.lastIndex)
        frame.flushList()
        // Held by the enclosing paragraph, if there is one, and emitted after it.
        val paragraph = currentFrame.paragraph
        if (paragraph != null) {
            // After the pop, currentFrame is the enclosing scope.
            paragraph.textBoxBuffer.append(frame.text)
        } else {
            currentFrame.appendBlock(frame.text.toString())
        }
    }

    private fun flushParagraph() {
        val paragraph = currentFrame.paragraph ?: return
        currentFrame.paragraph = null
        val html = paragraph.html.toString()
        val textBoxHtml = paragraph.textBoxBuffer.toString()

        // Paragraphs without text, images or anchors are not emitted.
        val skip = paragraph.plainText.isBlank() && !html.contains("<img") && !html.contains(" id=\"")

        // outlineLvl 0..8 maps to levels 1..9; any other value falls back to the paragraph style's
        // heading level.
        val headingLevel = paragraph.outlineLevel?.takeIf { it in 0..8 }?.plus(1)
            ?: styles.headingLevel(paragraph.styleId)
        // A numId of "0" turns off numbering, including numbering inherited from the style. A
        // paragraph numId without ilvl takes the style's level or 0, and style numbering still
        // accepts a paragraph ilvl.
        val listSource = if (headingLevel == null && paragraph.numId != "0") {
            paragraph.numId?.let { it to (paragraph.ilvl ?: styles.findNumbering(paragraph.styleId)?.second ?: 0) }
                ?: styles.findNumbering(paragraph.styleId)?.let { it.first to (paragraph.ilvl ?: it.second ?: 0) }
        } else {
            null
        }
        // A level whose format is "none" drops the list, and the paragraph is emitted as a plain
        // paragraph.
        val list = listSource?.takeIf { (numId, level) ->
            numId != "0" && numbering.findLevel(numId, level).format != "none"
        }

        // The skip applies only to the paragraph itself; its text-box content below is still
        // emitted.
        if (!skip) {
            when {
                headingLevel != null -> {
                    // The tag is one deeper than the level and capped at 6: outline 0 gives level
                    // 1 and h2, and level 5 or more gives h6.
                    val tag = "h${minOf(headingLevel + 1, 6)}"
                    currentFrame.appendBlock(
                        "<$tag>$html</$tag>",
                        // Plain text is kept only for level-1 headings of the main body.
                        plainText = if (headingLevel == 1 && currentFrame.kind == 0) {
                            // An empty collapsed title becomes null.
                            XmlUtils.collapseWhitespace(paragraph.plainText.toString()).ifEmpty { null }
                        } else {
                            null
                        },
                    )
                }
                list != null -> currentFrame.appendListItem(html, list.first, list.second.coerceIn(0, 8))
                else -> {
                    val style = paragraph.alignment?.let { """ style="text-align:$it"""" } ?: ""
                    currentFrame.appendBlock("<p$style>$html</p>")
                }
            }
        }

        // Append text-box content after the paragraph.
        if (textBoxHtml.isNotEmpty()) {
            currentFrame.appendBlock(textBoxHtml)
        }
    }

    /**
     * Block scopes. The bottom frame is always the main body; table cells,
     * text-box content and note bodies get their own frame so their output is
     * buffered until the close tag instead of leaking into the enclosing scope.
     */
    private inner class BlockFrame(val kind: Int, val noteId: String? = null) {
        /**
         * Buffered output of a nested frame; the main-body frame emits to segments instead.
         */
        val text = StringBuilder()
        var paragraph: Paragraph? = null
        /**
         * Non-null only while a list is open. listLevels holds the open list elements from the
         * outermost inward.
         */
        var listBuffer: StringBuilder? = null
        val listLevels = mutableListOf<ListLevel>()
        /**
         * Holds bookmark anchors seen while no paragraph is open.
         */
        val noteBuffer = StringBuilder()

        fun appendBlock(html: String, plainText: String? = null) {
            // Any non-list block first closes the open list, so a list ends at the first block
            // that is not a list item.
            flushList()
            emit(html, plainText)
        }

        fun appendListItem(html: String, numId: String, level: Int) {
            val buffer = listBuffer ?: StringBuilder().also { listBuffer = it }
            // Closes deeper levels. For items at levels 0, 1, 0, the second item's <ol> follows
            // the first item's closed </li> as a sibling and is closed again before the third
            // item.
            while (listLevels.size > level + 1) buffer.append(listLevels.removeAt(listLevels.lastIndex).closeTag)
            // The same depth with a different numId closes the old list and reopens a new one.
            if (listLevels.size == level + 1 && listLevels.last().numId != numId) {
                buffer.append(listLevels.removeAt(listLevels.lastIndex).closeTag)
            }
            val counters = listCounters.getOrPut(numId) { HashMap() }
            while (listLevels.size < level + 1) {
                val depth = listLevels.size
                val format = numbering.findLevel(numId, depth)
                val tag = if (format.format == "bullet" || format.format == "none") "ul" else "ol"
                val type = when (format.format) {
                    "lowerLetter" -> " type=\"a\""
                    "upperLetter" -> " type=\"A\""
                    "lowerRoman" -> " type=\"i\""
                    "upperRoman" -> " type=\"I\""
                    else -> ""
                }
                // A stored start of 1 with three items already written at this depth gives
                // start="4".
                val start = format.start + (counters[depth] ?: 0)
                buffer.append("<$tag$type").append(if (tag == "ol" && start != 1) """ start="$start"""" else "").append(">")
                listLevels += ListLevel(numId, "</$tag>")
            }
            buffer.append("<li>").append(html).append("</li>")
            counters[level] = (counters[level] ?: 0) + 1
            // Counters of deeper levels are reset, so a sublist restarts after each new parent
            // item.
            counters.keys.filter { it > level }.forEach { counters.remove(it) }
        }

        fun flushList() {
            val buffer = listBuffer ?: return
            while (listLevels.isNotEmpty()) buffer.append(listLevels.removeAt(listLevels.lastIndex).closeTag)
            listBuffer = null
            // All open levels are closed and the whole list is emitted as one block.
            emit(buffer.toString(), null)
        }

        private fun emit(html: String, plainText: String?) {
            // The budget is charged the full HTML length, separately from the text length charged
            // in appendText.
            charCounter.consume(html.length)
            if (kind == 0) segments += html to plainText else text.append(html)
        }
    }

    /**
     * Keeps the numId so that a different list at the same depth can be detected.
     */
    private class ListLevel(val numId: String, val closeTag: String)

    private class Paragraph {
        val html = StringBuilder()
        val plainText = StringBuilder()
        var styleId: String? = null
        var numId: String? = null
        var ilvl: Int? = null
        var outlineLevel: Int? = null
        var alignment: String? = null
        var run: Run? = null
        val textBoxBuffer = StringBuilder()
        /**
         * One entry per open hyperlink, true when an <a> tag was written.
         */
        val linkStack = mutableListOf<Boolean>()
    }

    private class Run {
        val text = StringBuilder()
        /**
         * Nullable so that the style fallback in closeRun applies only when the run leaves bold or
         * italic unset.
         */
        var bold: Boolean? = null
        var italic: Boolean? = null
        var underline = false
        var strike = false
        var superscript = false
        var subscript = false
        var styleId: String? = null
        var width: Long? = null
        var altText = ""
    }

    private class Table {
        val rows = mutableListOf<MutableList<TableCell>>()
        val lastCell: TableCell? get() = rows.lastOrNull()?.lastOrNull()

        fun toHtml(): String {
            // Maps each grid column to the cell that currently occupies it.
            val resolved = HashMap<Int, TableCell>()
            for (row in rows) {
                var column = 0
                for (cell in row) {
                    // A vMerge continuation whose column holds a cell with the same colSpan
                    // extends that cell. For rows A(restart), B(merged), C(merged) in one column,
                    // A gets rowspan 3, and B and C are skipped when writing. Covered cells leave
                    // resolved unchanged, so later rows still point at A.
                    val active = resolved[column]?.takeIf { cell.merged && it.colSpan == cell.colSpan }
                    if (active != null) {
                        active.rowSpan++
                        cell.covered = true
                    } else {
                        for (i in column until column + cell.colSpan) resolved[i] = cell
                    }
                    column += cell.colSpan
                }
            }
            return buildString {
                append("<table>")
                for (row in rows) {
                    append("<tr>")
                    for (cell in row) {
                        if (cell.covered) continue
                        append("<td")
                        if (cell.colSpan > 1) append(""" colspan="${cell.colSpan}"""")
                        if (cell.rowSpan > 1) append(""" rowspan="${cell.rowSpan}"""")
                        append(">").append(cell.content).append("</td>")
                    }
                    append("</tr>")
                }
                append("</table>")
            }
        }
    }

    private class TableCell {
        var colSpan = 1
        var rowSpan = 1
        /**
         * True for any vMerge other than "restart", including one with no val.
         */
        var merged = false
        var covered = false
        var content = ""
    }

}
