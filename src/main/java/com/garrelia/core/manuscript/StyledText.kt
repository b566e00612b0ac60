/*
 * Keeps a manuscript's text as a character buffer with a parallel list holding one ManuscriptMark
 * per character, and converts it to and from lists of Manuscript.Block. Characters change only
 * through replace and marks only through replace or updateMarks, both of which bump version, and
 * replace keeps the two lists the same length. A line runs up to and including its '\n', and its
 * block kind is read from the mark on its first character, so list markers, pictures and paragraph
 * kinds all live in marks. The Converter operations restructure lines, then call numberLists to
 * rewrite list markers and map caret or selection positions through the resulting shifts.
 */
package com.garrelia.core.manuscript

import com.garrelia.core.reader.TextRange

/**
 * By default every character gets a fresh ManuscriptMark; passing a marks list whose size differs
 * from string.length fails the require in init.
 */
class StyledText(string: String = "", marks: List<ManuscriptMark> = List(string.length) { ManuscriptMark() }) {
    private val builder = StringBuilder(string)
    // marks[i] styles builder[i]; every mutation edits both over the same range so this pairing
    // holds.
    private val marks = ArrayList<ManuscriptMark>(marks)
    // Cleared only by replace; updateMarks leaves it, since it changes no characters.
    private var cachedText: String? = null // Cache to avoid re-extracting on every read
    // Rises once per replace call and once per updateMarks call, so applyStyle raises it once for
    // each character it touches.
    var version = 0
        private set

    init {
        require(builder.length == this.marks.size)
    }

    val text: String
        get() {
            // Built lazily after the last replace; later reads reuse the same string until the
            // next replace.
            if (cachedText == null) cachedText = builder.toString()
            return cachedText ?: ""
        }

    val length: Int
        get() = builder.length

    operator fun get(charIndex: Int): Char = builder[charIndex]

    // Throws when the range lies outside the text, as StringBuilder.substring does.
    fun textIn(range: TextRange): String = builder.slice(range)

    fun markAt(charIndex: Int): ManuscriptMark = marks[charIndex]

    // The builder and the list are new, so edits to the copy leave this instance untouched; the
    // mark objects themselves are shared.
    fun copy(): StyledText = StyledText(builder.toString(), ArrayList(marks))

    fun slice(range: TextRange): StyledText =
        StyledText(builder.slice(range), ArrayList(marks.subList(range.start, range.end)))

    override fun toString(): String = text

    // Uses only text while equals also compares marks, so equal instances still share a hash.
    override fun hashCode(): Int = text.hashCode()

    override fun equals(other: Any?): Boolean =
        other is StyledText && other.text == text && other.marks == marks

    // Example: replacing (1,3) of "abcd" with a one-character text yields "aXd" with three marks,
    // the middle one taken from the replacement.
    fun replace(range: TextRange, replacement: StyledText) {
        cachedText = null // Invalidate cache
        version++
        builder.replace(range.start, range.end, replacement.text)
        marks.subList(range.start, range.end).clear()
        marks.addAll(range.start, replacement.marks)
    }

    // Every inserted character gets the same mark; a non-empty range is overwritten rather than
    // kept.
    fun insert(range: TextRange, string: String, mark: ManuscriptMark) =
        replace(range, StyledText(string, List(string.length) { mark }))

    fun insert(index: Int, string: StyledText) =
        replace(TextRange(index, index), string)

    fun delete(range: TextRange) =
        replace(range, StyledText())

    // Applies update to each mark in [start, end); an empty range changes nothing but still bumps
    // version.
    fun updateMarks(range: TextRange, update: ManuscriptMark.() -> ManuscriptMark) {
        version++
        for (i in range.start until range.end) {
            marks[i] = marks[i].update()
        }
    }

    // Example: in "ab\ncd", range (1,3) has its last char at 2, the '\n', so the result is (0,3)
    // and the second line is not pulled in. A caret at 3 in "ab\n" gives (3,3), the empty line
    // after the final break.
    fun lineRange(range: TextRange): TextRange {
        val start = range.start.coerceIn(0, this.length)
        // Last character inside the selection, so a selection ending at a line break stays on its line
        val end = if (range.length > 0) (range.end - 1).coerceIn(start, (this.length - 1).coerceAtLeast(start)) else start
        var newStart = start
        // Walks back until the previous character is a line break or the text start.
        while (newStart > 0 && this[newStart - 1] != '\n') newStart--
        var newEnd = end
        while (newEnd < this.length && this[newEnd] != '\n') newEnd++
        if (newEnd < this.length) newEnd++ // Line breaks are part of the line
        return TextRange(newStart, newEnd.coerceAtLeast(newStart)) // It can be 0 long, but never reverse
    }

    // A caret's line; for an index equal to length this is the last line, possibly empty.
    fun lineRangeAt(charIndex: Int): TextRange = lineRange(TextRange(charIndex, charIndex))

    // Walks lines from 0, stepping to each line's end, so spans cover the text without gaps.
    // Example: "a\n" gives (0,2) plus the empty (2,2) added below.
    fun paragraphs(defaultIfEmpty: ManuscriptMark? = null): List<Paragraph> {
        val result = ArrayList<Paragraph>()
        var i = 0
        while (i < text.length) {
            val paragraph = lineRangeAt(i)
            result.add(Paragraph(paragraph, Converter.kindIn(this, paragraph), Converter.markerRange(this, paragraph)))
            i = paragraph.end
        }
        // An empty text or one ending in '\n' has a final empty line with no character to carry
        // its kind, so defaultIfEmpty or Body supplies it.
        if (text.isEmpty() || this[text.length - 1] == '\n') // Add empty line at end
            result.add(
                Paragraph(TextRange(text.length, text.length), defaultIfEmpty?.blockKind ?: BlockKind.Body,
                TextRange(text.length, text.length))
            )
        return result
    }

    // Maps editor-only characters to their plain-text equivalents
    fun normalizedText(): String {
        val builder = StringBuilder(text.length)
        for (c in text)
            // Each character maps to exactly one character, so indices into the result match
            // indices into text.
            builder.append(
                when (c) {
                    '\u2028' -> '\n'
                    '\t' -> '\u2003'
                    '\uFFFC' -> '\u00A0'
                    else -> c
                },
            )
        return builder.toString()
    }

    // Splits each paragraph into maximal runs of equal bold, italic, font and marker; runs never
    // cross a line, and a line's '\n' joins its last run. The empty trailing paragraph adds no
    // Look.
    fun looks(): List<Look> {
        val result = ArrayList<Look>()
        for (paragraph in paragraphs()) {
            val isHeading = paragraph.kind is BlockKind.Heading
            var start = paragraph.span.start
            while (start < paragraph.span.end) {
                val mark = marks[start]
                var end = start + 1
                // Extend the run while the styling stays the same
                while (end < paragraph.span.end) {
                    val next = marks[end]
                    // Block kind and picture are not compared; they are constant per paragraph or
                    // ignored here.
                    if (next.bold != mark.bold || next.italic != mark.italic || next.font != mark.font || next.marker != mark.marker)
                        break
                    end++
                }
                // Heading text is always reported bold, whatever its mark says.
                result.add(Look(TextRange(start, end), paragraph.kind, mark.bold || isHeading, mark.italic, mark.font, mark.marker))
                start = end
            }
        }
        return result
    }

    // Includes marks whose picture is an empty string, unlike blocksIn, which skips those.
    fun pictures(): List<Pair<Int, String>> =
        marks.indices.mapNotNull { i -> marks[i].picture?.let { i to it } }

    // marker is an empty range at span.start when the line has no list marker.
    data class Paragraph(val span: TextRange, val kind: BlockKind, val marker: TextRange)
    data class Look(val span: TextRange, val kind: BlockKind, val bold: Boolean, val italic: Boolean, val font: String?, val marker: Boolean)

    companion object Converter {
        /**
         * Each picture block becomes one object character whose mark carries the picture id. Text
         * blocks become their runs, preceded by a placeholder bullet for list items. One '\n'
         * separates consecutive blocks, so n blocks give n-1 breaks.
         */
        fun fromBlocks(blocks: List<Manuscript.Block>): StyledText {
            val file = StyledText()
            for ((i, block) in blocks.withIndex()) {
                val kind = kindFromBlock(block)
                if (block is Manuscript.Block.Picture) {
                    file.insert(
                        file.length,
                        StyledText("\uFFFC", listOf(newMark(BlockKind.Picture).copy(picture = block.id))),
                    )
                } else {
                    if (kind is BlockKind.ListItem)
                        // Placeholder only; normalize below rewrites it into the proper bullet or
                        // number for the item's level.
                        file.insert(file.length, bulletPrefix(kind))
                    // Line breaks inside a run become the line separator so they stay within this
                    // block instead of starting a new line.
                    for (run in RunExtractor.getRuns(block))
                        file.insert(
                            TextRange(file.length, file.length),
                            run.text.replace('\n', '\u2028'),
                            newMark(kind, run.bold, run.italic, run.font),
                        )
                }
                if (i < blocks.size - 1)
                    // The break takes this block's kind, so it belongs to the line it ends.
                    file.insert(TextRange(file.length, file.length), "\n", newMark(kind))
            }
            normalize(file)
            return file
        }

        /**
         * An empty text gives no blocks; otherwise each line yields one or more blocks via
         * blocksIn.
         */
        fun toBlocks(file: StyledText): List<Manuscript.Block> {
            if (file.length == 0)
                return emptyList()
            val result = mutableListOf<Manuscript.Block>()
            var i = 0
            while (i < file.length) {
                val paragraph = file.lineRangeAt(i)
                result += blocksIn(file, paragraph)
                i = paragraph.end
            }
            // A final '\n' means an empty last line, which becomes an empty paragraph.
            if (file[file.length - 1] == '\n')
                result.add(Manuscript.Block.Paragraph(emptyList()))
            return result
        }

        // Split a paragraph that might have inline objects (including multiple) into
        // multiple blocks, preserving ordering
        private fun blocksIn(file: StyledText, line: TextRange): List<Manuscript.Block> {
            // Only pictures with a non-empty id split the line; others are dropped later by
            // runBlock, which skips any char carrying a picture.
            val paragraphKind = kindIn(file, line)
            val lineWithoutNewline = trimNewline(file, line)
            val pictureMarks = buildList {
                for (i in lineWithoutNewline.start until lineWithoutNewline.end)
                    file.markAt(i).picture?.let { if (it.isNotEmpty()) add(i to it) }
            }
            if (pictureMarks.isEmpty())
                return listOf(runBlock(file, paragraphKind, lineWithoutNewline))
            // Text beside a picture on a Picture-kind line is written as body text.
            val pictureKind = paragraphKind.takeUnless { it == BlockKind.Picture } ?: BlockKind.Body
            return buildList {
                var index = lineWithoutNewline.start
                // Each picture becomes its own block; the text around it forms separate blocks
                for ((location, picture) in pictureMarks) {
                    // Built as Body only to test emptiness through the Paragraph cast; the block
                    // added takes pictureKind. Example: "ab" object "cd" gives a text block, a
                    // Picture block and a text block, while text-free sides are skipped.
                    val text = runBlock(file, BlockKind.Body, TextRange(index, location))
                    if ((text as Manuscript.Block.Paragraph).runs.isNotEmpty())
                        add(runBlock(file, pictureKind, TextRange(index, location)))
                    add(Manuscript.Block.Picture(picture))
                    index = location + 1
                }
                val text = runBlock(file, BlockKind.Body, TextRange(index, lineWithoutNewline.end))
                if ((text as Manuscript.Block.Paragraph).runs.isNotEmpty())
                    add(runBlock(file, pictureKind, TextRange(index, lineWithoutNewline.end)))
            }
        }

        /**
         * Builds one Run per kept character and passes the list to Manuscript.Run.mergeAdjacent
         * before wrapping it in the block type for the kind.
         */
        private fun runBlock(file: StyledText, paragraphKind: BlockKind, lineWithoutNewline: TextRange): Manuscript.Block {
            return Manuscript.Run.mergeAdjacent(
                buildList {
                    for (i in lineWithoutNewline.start until lineWithoutNewline.end) {
                        val mark = file.markAt(i)
                        // Markers, pictures and object characters carry no text of their own.
                        if (mark.marker || mark.picture != null || file[i] == '\uFFFC')
                            continue
                        add(
                            Manuscript.Run(
                                text = (if (file[i] == '\u2028') '\n' else file[i]).toString(),
                                bold = mark.isEmphasized && paragraphKind !is BlockKind.Heading,
                                italic = mark.italic,
                                font = mark.font,
                            ),
                        )
                    }
                },
            ).let { when (paragraphKind) {
                // A Picture-kind line that reaches here holds no picture with an id, so it is
                // written as a plain paragraph.
                BlockKind.Body, BlockKind.Picture -> Manuscript.Block.Paragraph(it)
                is BlockKind.Heading -> Manuscript.Block.Heading(paragraphKind.level, it)
                is BlockKind.ListItem -> Manuscript.Block.ListItem(paragraphKind.kind, paragraphKind.level, it)
            } }
        }

        /**
         * Heading levels above 1 all become 2, and list levels are clamped to 0..2, the range
         * numberLists tracks.
         */
        fun kindFromBlock(block: Manuscript.Block): BlockKind = when (block) {
            is Manuscript.Block.Paragraph -> BlockKind.Body
            is Manuscript.Block.Heading -> BlockKind.Heading(if (block.level > 1) 2 else 1)
            is Manuscript.Block.ListItem -> BlockKind.ListItem(block.kind, block.level.coerceIn(0, 2))
            is Manuscript.Block.Picture -> BlockKind.Picture
        }

        /**
         * A line starting at or past the end, the empty last line, counts as Body.
         */
        fun kindIn(file: StyledText, line: TextRange): BlockKind = // A line's kind is stored on its first character
            if (line.start < file.length) file.markAt(line.start).blockKind else BlockKind.Body

        /**
         * Uses defaultIfEmpty when the caret's line is the empty last line, which has no first
         * character to read.
         */
        fun kindAt(file: StyledText, index: Int, defaultIfEmpty: ManuscriptMark): BlockKind {
            val line = file.lineRangeAt(index.coerceAtMost(file.length))
            return if (line.start >= file.length) defaultIfEmpty.blockKind else kindIn(file, line)
        }

        /**
         * Builds the mark for text typed at index: the line's kind, plus bold, italic and font
         * taken from the previous character when it lies on the same line and is not a marker. At
         * a line start nothing is inherited.
         */
        fun markAt(file: StyledText, index: Int): ManuscriptMark {
            var index = index.coerceIn(0, file.length)
            val line = file.lineRangeAt(index)
            var kind = kindIn(file, line)
            var isBold = false
            var isItalic = false
            var font: String? = null
            if (index in (line.start + 1)..file.length && !file.markAt(index - 1).marker)
                file.markAt(index - 1).let {
                    isBold = it.isEmphasized
                    isItalic = it.italic
                    font = it.font
                }
            kind = if (kind == BlockKind.Picture) BlockKind.Body else kind // Pictures don't propagate styling
            return newMark(kind, isBold, isItalic, font)
        }

        /**
         * A character that carries text styling: not a line break, marker or picture.
         */
        private fun isPlainChar(file: StyledText, it: Int): Boolean =
            file[it] != '\n' && !file.markAt(it).marker && file.markAt(it).picture == null

        /**
         * False when the range holds no plain characters, so an all-marker selection never reports
         * a style as set.
         */
        fun allMarks(range: TextRange, file: StyledText, check: ManuscriptMark.() -> Boolean): Boolean {
            val span = (range.start until minOf(range.end, file.length)).filter { isPlainChar(file, it) } // Only check text chars
            return span.isNotEmpty() && span.all { file.markAt(it).check() }
        }

        /**
         * Toggles bold or italic over the plain characters: if all already have it, it is cleared,
         * otherwise set on all. Empty or text-free ranges are left alone.
         */
        fun applyStyle(bold: Boolean, range: TextRange, file: StyledText) {
            val span = (range.start until minOf(range.end, file.length)).filter { isPlainChar(file, it) } // Only text chars
            if (span.isEmpty())
                return
            // The style is removed only when every text char already has it
            val remove = span.all { if (bold) file.markAt(it).isEmphasized else file.markAt(it).italic }
            // One updateMarks call per character, since the filtered span may have gaps.
            for (location in span)
                file.updateMarks(TextRange(location, location + 1)) {
                    if (bold) copy(bold = !remove) else copy(italic = !remove)
                }
        }

        /**
         * Rebuilds each mark through newMark, so fields newMark does not set are reset; line
         * breaks are included, markers and pictures skipped.
         */
        fun applyFont(font: String?, range: TextRange, file: StyledText) {
            for (location in range.start until minOf(range.end, file.length)) {
                if (file.markAt(location).let { it.marker || it.picture != null })
                    continue // Don't set font on markers or pictures
                val currentKind = kindIn(file, file.lineRangeAt(location))
                // Bold on heading lines is not kept, since headings read as bold anyway.
                val currentIsBold = file.markAt(location).isEmphasized && currentKind !is BlockKind.Heading
                file.updateMarks(TextRange(location, location + 1)) {
                    withFontAndKind(currentKind, currentIsBold, file.markAt(location), font, this)
                }
            }
        }

        /**
         * The single-mark form of applyFont, taking the kind from the line holding index.
         */
        fun withFont(old: ManuscriptMark, font: String?, file: StyledText, index: Int): ManuscriptMark {
            val currentKind = kindIn(file, file.lineRangeAt(index.coerceAtMost(file.length)))
            val currentIsBold = old.isEmphasized && currentKind !is BlockKind.Heading
            return withFontAndKind(currentKind, currentIsBold, old, font, old)
        }

        private fun withFontAndKind(
            currentKind: BlockKind,
            currentIsBold: Boolean,
            old: ManuscriptMark,
            font: String?,
            mark: ManuscriptMark,
        ) =
            newMark(
                if (currentKind == BlockKind.Picture) BlockKind.Body else currentKind,
                currentIsBold,
                old.italic,
                font,
            )

        /**
         * Sets the kind on every mark in range, dropping bold on marks whose current kind is a
         * heading.
         */
        private fun applyKind(range: TextRange, kind: BlockKind, file: StyledText) {
            if (range.length <= 0)
                return
            file.updateMarks(range) {
                val currentIsBold = isEmphasized && blockKind !is BlockKind.Heading
                copy(paragraph = kind.toTag(), bold = currentIsBold)
            }
        }

        /**
         * A Body mark with no styling; the argument does not affect the result.
         */
        private fun plainMark(mark: ManuscriptMark) =
            newMark(BlockKind.Body)

        /**
         * Marks built here have marker false and no picture; callers copy those in when needed.
         */
        fun newMark(
            kind: BlockKind,
            bold: Boolean = false,
            italic: Boolean = false,
            font: String? = null,
        ): ManuscriptMark =
            ManuscriptMark(
                paragraph = kind.toTag(),
                bold = bold,
                italic = italic,
                font = font,
            )

        /**
         * Two marker characters, bullet then tab, so callers treat its length as 2.
         */
        private fun bulletPrefix(kind: BlockKind): StyledText =
            StyledText("•\t", List(2) { newMark(kind).copy(marker = true) })

        /**
         * Renumbers every list from the top, discarding the selection result.
         */
        fun normalize(file: StyledText) {
            numberLists(file, 0)
        }

        /**
         * Walks lines keeping a counter and list kind per level 0..2, and rewrites each list
         * item's marker when it differs from the expected one. Returns selectionStart moved by the
         * length changes before it, and whether any marker changed.
         */
        fun numberLists(file: StyledText, selectionStart: Int): Pair<Int, Boolean> {
            var selectionStart = selectionStart
            var hasChanged = false
            // Example: numbered items at levels 0, 1, 0 get "1.", "1.", "2."; the deeper level
            // restarts because its stored kind was cleared.
            val currentLevelIndex = IntArray(3) { 0 }
            val currentLevelKind = arrayOfNulls<Manuscript.ListKind>(3)
            var location = 0
            while (location < file.length) {
                val paragraph = file.lineRangeAt(location)
                var fullLength = paragraph.length
                val kind = kindIn(file, paragraph)
                if (kind is BlockKind.ListItem) {
                    val level = kind.level.coerceIn(0, 2)
                    // Reset everything after the current level
                    for (j in (level + 1) until 3) {
                        currentLevelIndex[j] = 0
                        currentLevelKind[j] = null
                    }
                    // Reset index on change without downscale
                    if (currentLevelKind[level] != kind.kind) {
                        currentLevelIndex[level] = 0
                        currentLevelKind[level] = kind.kind
                    }
                    // Any non-list line in between resets all counters, so a list split by body
                    // text starts again at 1.
                    currentLevelIndex[level]++
                    val newNumbering =
                        if (kind.kind == Manuscript.ListKind.bulleted) bullets[level] + "\t" else "${currentLevelIndex[level]}.\t"
                    val marker = markerRange(file, paragraph)
                    // An empty marker range, a list line with no marker, is filled by the insert.
                    if (file.textIn(marker) != newNumbering) {
                        file.insert(
                            marker,
                            newNumbering,
                            newMark(BlockKind.ListItem(kind.kind, level)).copy(marker = true),
                        )
                        // Example: replacing "9.\t" with "10.\t" gives a shift of 1, so a
                        // selection start at 5 moves to 6; a caret inside a shrinking marker is
                        // held at its start.
                        val paragraphShift = newNumbering.length - marker.length
                        fullLength += paragraphShift
                        if (marker.start < selectionStart)
                            selectionStart = marker.start.coerceAtLeast(selectionStart + paragraphShift)
                        hasChanged = true
                    }
                } else {
                    currentLevelIndex.fill(0)
                    currentLevelKind.fill(null)
                }
                // Steps past the line at its new length, since marks indices after the marker have
                // moved.
                location += fullLength
            }
            return Pair(selectionStart, hasChanged)
        }

        /**
         * Indexed by list level in numberLists, so it needs at least three entries.
         */
        @JvmStatic
        val bullets: List<String> = listOf("\u2022", "\u25E6", "\u25AA")

        /**
         * Walks backwards so deleting a character does not move the ones still to check.
         */
        fun removeEmptyObjects(file: StyledText) {
            for (i in file.length - 1 downTo 0) {
                if (file[i] == '\uFFFC' && file.markAt(i).picture.let { it == null || it.isEmpty() }) // Remove empty picture markers
                    file.delete(TextRange(i, i + 1))
            }
        }

        /**
         * Moves a caret that sits before the end of its line's list marker to just after it;
         * selections and positions past the text are returned unchanged. Example: caret 0 on
         * "•\tabc" becomes 2.
         */
        fun extendRange(range: TextRange, file: StyledText): TextRange {
            if (!range.isCaret || range.start > file.length)
                return range
            val marker = markerRange(file, file.lineRangeAt(range.start))
            if (marker.length == 0 || range.start >= marker.end)
                return range
            return TextRange(marker.end, marker.end)
        }

        /**
         * On an empty line the given kind wins; otherwise the mark comes from markAt, inheriting
         * style from the previous character.
         */
        fun markFor(kind: BlockKind, range: TextRange, file: StyledText): ManuscriptMark {
            val line = file.lineRangeAt(range.start.coerceAtMost(file.length))
            if (trimNewline(file, line).length == 0)
                return newMark(kind)
            return markAt(file, range.start)
        }

        // Range of the list marker at the start of a line, empty at the line start if there is none
        fun markerRange(file: StyledText, line: TextRange): TextRange {
            // Marker characters are only searched for from the line start and stop at the line
            // end.
            if (line.start >= file.length || line.length == 0 || !file.markAt(line.start).marker)
                return TextRange(line.start, line.start)
            var end = line.start
            while (end < line.end && file.markAt(end).marker)
                end++
            return TextRange(line.start, end)
        }

        // Trims a line's final linebreak from a line TextRange
        private fun trimNewline(file: StyledText, line: TextRange): TextRange {
            var end = line.end
            // Only one trailing break is removed; an empty range stays empty.
            if (line.length > 0 && file[end - 1] == '\n')
                end--
            return TextRange(line.start, end)
        }

        /**
         * Splits the line at range, repeating list or heading kind; returns the new caret, or null
         * for other kinds so nothing is changed.
         */
        fun toggleList(file: StyledText, range: TextRange): TextRange? {
            val line = file.lineRangeAt(range.start.coerceAtMost(file.length))
            val kind = kindIn(file, line)
            if (kind is BlockKind.ListItem) {
                val marker = markerRange(file, line)
                // A caret on an empty list item ends the list
                if (trimNewline(file, line).length == marker.length && range.isCaret) {
                    // Only the marker goes; the line's break, if any, stays and is reset below.
                    file.delete(marker)
                    // Range end is already clamped, so no negative length
                    val content = TextRange(line.start, line.end - marker.length)
                    if (content.length > 0) // Reset empty line (also removes marker properties)
                        file.updateMarks(content) { plainMark(this) }
                    normalize(file)
                    return TextRange(line.start, line.start)
                }
                // The break keeps the list kind, then the new line gets a placeholder bullet that
                // normalize renumbers. Example: caret 5 in "1.\tab\n" gives "1.\tab\n2.\t\n" and
                // caret 9.
                file.insert(range, "\n", newMark(kind)) // Repeat the list kind
                file.insert(range.start + 1, bulletPrefix(kind))
                normalize(file)
                // Read after normalize, because renumbering can change the new marker's length.
                return TextRange(markerRange(file, file.lineRangeAt(range.start + 1)).end, markerRange(file, file.lineRangeAt(range.start + 1)).end)
            } else if (kind is BlockKind.Heading) {
                file.insert(range, "\n", newMark(kind)) // Repeat the heading kind
                // Only the line after the break turns into Body; the heading line keeps its kind.
                applyKind(file.lineRangeAt(range.start + 1), BlockKind.Body, file) // Reset line to remove any heading leftovers
                return TextRange(range.start + 1, range.start + 1)
            }
            return null
        }

        /**
         * Removes the list marker when a caret sits exactly at its end, making the line Body;
         * otherwise returns null and changes nothing.
         */
        fun unlistRange(file: StyledText, range: TextRange): TextRange? {
            if (!range.isCaret)
                return null
            val line = file.lineRangeAt(range.start.coerceAtMost(file.length))
            val kind = kindIn(file, line)
            if (kind !is BlockKind.ListItem)
                return null
            val marker = markerRange(file, line)
            // Only when the caret sits right after the marker
            if (marker.length == 0 || range.start != marker.end)
                return null
            file.delete(marker)
            applyKind(TextRange(line.start, line.end - marker.length), BlockKind.Body, file)
            normalize(file)
            return TextRange(line.start, line.start)
        }

        /**
         * Sets toKind on every line touched by range, swapping list markers as needed, and returns
         * the selection mapped through all insertions and renumbering.
         */
        fun restyleRange(toKind: BlockKind, range: TextRange, file: StyledText): TextRange {
            val start = range.start.coerceAtMost(file.length)
            // The end is clamped to the text so a range past the end still covers the last line.
            val covered = file.lineRange(TextRange(start, start + minOf(range.length, file.length - start)))
            var firstShift = 0
            var totalShift = 0
            val lines = mutableListOf<TextRange>()
            var location = covered.start
            // do-while so an empty range, or a caret on the empty last line, still yields one
            // line.
            do {
                val line = file.lineRangeAt(location.coerceAtMost(file.length))
                lines.add(line)
                location = line.end
            } while (location < covered.end)
            // Work backwards so the positions of earlier lines stay valid
            for (index in lines.indices.reversed()) {
                val line = lines[index]
                if (kindIn(file, line) == BlockKind.Picture) // Picture lines keep their kind
                    continue
                val marker = markerRange(file, line)
                file.delete(marker)
                val content = TextRange(line.start, line.end - marker.length)
                applyKind(content, toKind, file)
                // Only list kinds get a new marker, which is always the two-character bullet
                // prefix.
                var prefixLength = 0
                if (toKind is BlockKind.ListItem) {
                    file.insert(line.start, bulletPrefix(toKind))
                    prefixLength = 2
                }
                // The first line's shift moves both ends of the selection; shifts of later lines
                // only stretch its length.
                if (index == 0)
                    firstShift = prefixLength - marker.length
                else
                    totalShift += prefixLength - marker.length
            }
            // All manipulation is at or after the start of the first selected line
            val newStart = maxOf(lines[0].start, minOf(range.start + firstShift, file.length))
            // Example: turning "a\nb", range (0,3), into a numbered list inserts two prefixes, so
            // start goes to 2 and length to 5; renumbering then gives (3,9) on "1.\ta\n2.\tb".
            val newLength = maxOf(0, minOf(range.length + totalShift, file.length - newStart))
            // Numbering can lengthen markers, so both ends pass through the same renumbering. The
            // end is mapped on a copy, since the text itself is numbered once.
            val newEnd = numberLists(file.copy(), newStart + newLength).first
            return TextRange(numberLists(file, newStart).first, newEnd)
        }

        /**
         * Replaces range with an object character carrying url, adding line breaks so it ends up
         * on a line of its own.
         */
        fun insertObject(url: String, range: TextRange, file: StyledText): TextRange {
            val inserted = range.start.coerceAtMost(file.length)
            file.delete(TextRange(inserted, minOf(range.end, file.length)))
            // A picture must sit on its own line
            var atLineStart = inserted == 0 || file[inserted - 1] == '\n'
            // Both tests run after the delete, so they look at the text around the insertion
            // point.
            var atLineEnd = inserted == file.length || file[inserted] == '\n'
            val inlineObject = StyledText()
            if (!atLineStart)
                // The added break continues the style of the line being split.
                inlineObject.insert(TextRange(0, 0), "\n", markAt(file, inserted))
            inlineObject.insert(
                inlineObject.length,
                StyledText("\uFFFC", listOf(newMark(BlockKind.Picture).copy(picture = url))),
            )
            // At the end of the text a break is added anyway, leaving an empty line after the
            // picture. Example: inserting into "ab" at 1 gives "a\n", object, "\nb" and caret 4.
            if (!atLineEnd || inserted == file.length)
                inlineObject.insert(TextRange(inlineObject.length, inlineObject.length), "\n", newMark(BlockKind.Picture))
            file.insert(inserted, inlineObject)
            return TextRange(inserted + inlineObject.length, inserted + inlineObject.length) // Caret at end of inserted object
        }
    }

}

/**
 * Throws for ranges outside the builder, as substring does.
 */
private fun StringBuilder.slice(range: TextRange): String =
    substring(range.start, range.end)
