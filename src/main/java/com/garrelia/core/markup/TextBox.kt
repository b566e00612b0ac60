/*
 * Models a box mark positioned on a page, holding text, and the editing of that text. The
 * box-level fields hold the default text style. `runs` hold character ranges whose style differs
 * from it, and `paragraphs` hold per-line settings indexed by the lines split at '\n'. Every
 * editing method returns a new copy and ends with mergeRuns and/or trimTrailingParagraphs, so
 * stored runs stay sorted, non-overlapping and free of values that repeat the box style. fromJson
 * applies the same normalisation after parsing, and toJson omits most fields left at their
 * defaults. Unknown JSON keys are carried through in `extra`.
 */
package com.garrelia.core.markup

import com.garrelia.core.model.FontFace as FontFamily
import com.garrelia.core.model.MarkAuthor
import com.garrelia.core.model.MarkLink
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.PaperStyle
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * A positioned box mark with text.
 *
 * Geometry (x, y, width, height) is normalised to 0–1; bold/italic/underline/
 * strikethrough are whole-box toggles applied on top of `words`, and `runs`
 * style ranges of the text.
 */
data class TextBox(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val x: Double, val y: Double, val width: Double, val height: Double,
    val text: String = "",
    val shape: BoxShape = BoxShape.rounded,
    val line: LineStyle = LineStyle.solid,
    val lineWidth: Double = 2.0,
    val lineColor: String = "#1C1C1E",
    val fillColor: String? = "#FFFFFF",
    val fillOpacity: Double = .85,
    val words: NoteStyle = NoteStyle(NoteColor.gray),
    val alignment: TextAlignment = TextAlignment.center,
    val vertical: Boolean = false,
    val kind: Positioning = Positioning.text,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    val highlight: String? = null,
    val paper: PaperStyle? = null,
    val collapsed: Boolean = false,
    val opacity: Double? = null,
    val rotation: Double = 0.0,
    val locked: Boolean = false,
    val z: Double? = null,
    /** Whole-box weight adjustment, read within -1…1. */
    val boldness: Double = 0.0,
    val letterSpacing: Double = 0.0,
    val wordSpacing: Double = 0.0,
    val verticalAlignment: VerticalAlignment = VerticalAlignment.middle,
    val autoWidth: Boolean = false,
    val group: String? = null,
    val audio: JsonElement? = null,
    val link: MarkLink? = null,
    val runs: List<WordsRun> = emptyList(),
    val paragraphs: List<BoxParagraph> = emptyList(),
    /** Null when unset; read within 0.8…3.0. */
    val lineHeight: Double? = null,
    /** Space between paragraphs, read within 0…3. */
    val paragraphSpacing: Double = 0.0,
    val author: MarkAuthor? = null,
    val extra: Map<String, JsonElement> = emptyMap()
) {
    enum class Corner { topLeft, topRight, bottomLeft, bottomRight }

    // ---- Word-range styling ----

    /** Length of the text. */
    val textLength: Int get() = text.length

    /** Font size of the box relative to a base size of 22 for the default words style. */
    val fontSize: Double get() = 22.0 * words.sizeScale / NoteStyle(NoteColor.gray).sizeScale

    /** The words color, falling back to the line color. */
    val textColor: String get() = words.wordsColor ?: lineColor.take(7).uppercase()

    /** The current effective style of the box, as one style value. */
    fun currentStyle(): WordsStyle = WordsStyle(
        font = words.font,
        writing = words.writing,
        sizePercent = words.sizePercent ?: -15,
        color = words.wordsColor ?: lineColor.take(7).uppercase(),
        highlight = highlight ?: "",
        bold = bold,
        italic = italic,
        underline = underline,
        strikethrough = strikethrough,
        baseline = Baseline.normal,
    )

    /** Applies the set fields of a style to the box-level fields. */
    fun withStyle(s: WordsStyle): TextBox {
        // Only the non-null fields of `s` are applied, so null means "leave unchanged"; each one
        // lands in `words` or in a box flag.
        var b = this
        var nw = words
        s.font?.let { nw = nw.copy(font = it) }
        s.writing?.let { nw = nw.copy(writing = it) }
        s.sizePercent?.let { nw = nw.copy(sizePercent = it) }
        // The color is stored only when it differs from the effective color, which already falls
        // back to the line color. Example: with lineColor "#112233" and no wordsColor, a requested
        // "#112233" leaves wordsColor null, so the text keeps following the line color.
        if (s.color != null && s.color != currentStyle().color) nw = nw.copy(wordsColor = s.color)
        b = b.copy(words = nw)
        // An empty highlight clears it to null. This mirrors currentStyle, which reports a null
        // highlight as an empty string.
        s.highlight?.let { b = b.copy(highlight = it.ifEmpty { null }) }
        s.bold?.let { b = b.copy(bold = it) }
        s.italic?.let { b = b.copy(italic = it) }
        s.underline?.let { b = b.copy(underline = it) }
        s.strikethrough?.let { b = b.copy(strikethrough = it) }
        return b
    }

    /** Takes the style of another box, keeping this box's text, geometry and identity. */
    fun withStyleOf(s: TextBox): TextBox = s.copy(
        id = id,
        x = x, y = y, width = width, height = height,
        text = text,
        kind = kind,
        collapsed = collapsed,
        opacity = opacity,
        rotation = rotation,
        locked = locked,
        z = z,
        autoWidth = autoWidth,
        group = group,
        audio = audio,
        link = link,
        runs = runs,
        paragraphs = paragraphs,
        author = author,
        paper = paper,
        extra = extra
    )

    /** Moves by (dx, dy), keeping the box inside the page. */
    fun moveBy(dx: Double, dy: Double): TextBox = copy(
        x = min(max(x + dx, 0.0), maxOf(1 - width, 0.0)),
        y = min(max(y + dy, 0.0), maxOf(1 - height, 0.0))
    )

    /** The box style with the run covering index `i` laid over it. */
    fun styleAt(i: Int): WordsStyle {
        val base = this.currentStyle()
        // The match is the run whose half-open range [start, end) holds i. mergeRuns keeps runs
        // from overlapping, so the first match is the only one. With no match the plain box style
        // is returned.
        val run = runs.firstOrNull { it.start <= i && i < it.end } ?: return base
        return run.style.overlay(base)
    }

    /** The run style at a caret position, with `fallback` laid over it when given. */
    fun styleAtOrDefault(i: Int, fallback: WordsStyle? = null): WordsStyle {
        // A caret lands on exactly one line, because a line's end position is the index of its
        // '\n' and the next line starts one past it.
        val lines = lineIndexesIn(i, i)
        val line = lines.first()
        val ranges = lineRanges()
        val anchor = if (line in ranges.indices && ranges[line].first == i &&
            !ranges[line].isEmpty()) i else maxOf(i - 1, 0)
        // Unlike styleAt, only the run's own style is returned, without the box style, and a
        // position covered by no run yields an empty WordsStyle.
        val runStyle = runs.firstOrNull { it.start <= anchor && anchor < it.end }?.style ?: WordsStyle()
        return fallback?.overlay(runStyle) ?: runStyle
    }

    /** The style a selection will take, intersecting attributes. */
    fun styleBetween(iFrom: Int, iTo: Int): WordsStyle {
        val len = textLength
        val from = iFrom.coerceIn(0, len)
        // `to` is clamped to at least `from`, so a reversed range collapses to a caret at `from`.
        val to = iTo.coerceIn(from, len)
        // A caret reports the style of the character before it, or of index 0 at the very start.
        if (from == to) return styleAt(maxOf(from - 1, 0))
        var result = styleAt(from)
        // These are the positions where the style can change inside the selection: its start, plus
        // every run start or end that falls before `to`. Each one opens a uniform stretch, so one
        // styleAt per boundary covers the whole selection.
        val boundaries = sortedSetOf(from)
        for (run in runs) {
            if (from <= run.start && run.start < to) boundaries.add(run.start)
            if (from <= run.end && run.end < to) boundaries.add(run.end)
        }
        // Example: with a bold run [2,5) and the selection [0,4), the boundaries are {0, 2}. The
        // result folds the box style at 0 and the bold style at 2 together with diff.
        for (p in boundaries) result = result.diff(styleAt(p))
        return result
    }

    /** Style of a selection; at a caret, `pendingStyle` laid over it. */
    fun styleBetweenOr(iFrom: Int, iTo: Int, pendingStyle: WordsStyle?): WordsStyle {
        val sel = styleBetween(iFrom, iTo)
        // The caret test uses the unclamped arguments. For a non-empty range any pending style is
        // ignored.
        return if (iFrom == iTo) (pendingStyle ?: WordsStyle()).overlay(sel) else sel
    }

    /** Replaces the range [iFrom, iTo) with `text` (keyboard input). */
    fun replaceText(
        iFrom: Int, iTo: Int, text: String, insertionStyle: WordsStyle? = null
    ): TextBox {
        val len = textLength
        val from = iFrom.coerceIn(0, len)
        val to = iTo.coerceIn(from, len)
        // Example: "hello" with [1,3) replaced by "X" gives "hXlo", and delta = 1 - 2 = -1.
        val newText = this.text.take(from) + text + this.text.drop(to)
        val delta = text.length - (to - from)
        // Re-map existing runs around the replaced range.
        var newRuns = mutableListOf<WordsRun>()
        for (run in runs) {
            // Each run is split into its part before the replaced range and its part after it;
            // whatever lay inside [from, to) is dropped. Example: in "hello" → "hXlo", a run [0,5)
            // becomes (0,1) over "h" and (3-1, 2) over "lo".
            val before = run.start until minOf(run.end, from)
            val after = maxOf(run.start, to) until run.end
            if (!before.isEmpty()) newRuns.add(WordsRun(before.first, before.last + 1 - before.first, run.style))
            // The after part moves by delta, so it starts at or beyond from + text.length.
            if (!after.isEmpty()) newRuns.add(
                WordsRun(after.first + delta, after.last + 1 - after.first, run.style)
            )
        }
        // The style is taken from the old text, which is identical to the new text up to `from`.
        val insert = insertionStyle ?: styleAtOrDefault(from)
        // The inserted run fits exactly in the gap between the before parts, which end by `from`,
        // and the shifted after parts, which start at or beyond from + text.length. An empty
        // insertion or an empty style adds no run.
        if (text.isNotEmpty() && !insert.isEmpty) newRuns.add(WordsRun(from, text.length, insert))
        // Paragraphs: inserted lines inherit the paragraph they land in.
        val ranges = lineRanges()
        // lineIdx and lastIdx are the old lines holding `from` and `to`. The lines lineIdx through
        // lastIdx are the ones the edit replaces.
        val lineIdx = lineIndexesIn(from, from).first()
        val lastIdx = lineIndexesIn(to, to).first()
        // Paragraphs are expanded to one per old line, with defaults filling the gaps, so indexing
        // by line cannot miss even when the stored list is shorter.
        val paras = (0 until ranges.size).map { getParagraph(it) }
        val styleFor = if (lineIdx in paras.indices) paras[lineIdx] else BoxParagraph.default
        val insertedLines = text.count { it == '\n' }
        // Paragraphs before lineIdx are kept, and the first resulting line keeps lineIdx's
        // paragraph. Each new line gets a copy of it with `checked` cleared, and the paragraphs
        // after lastIdx follow. Example: typing "a\nb" in a checked checklist line yields that
        // line plus an unchecked checklist line.
        val newParas = paras.take(lineIdx) +
                List(insertedLines + 1) { if (it == 0) paras.getOrNull(lineIdx) ?: BoxParagraph.default else styleFor.copy(checked = false) } +
                paras.drop(lastIdx + 1)
        val b = copy(text = newText, runs = newRuns, paragraphs = newParas)
        // mergeRuns joins the inserted run with equal neighbours. The trim drops paragraphs past
        // the new last line and any trailing defaults.
        return b.mergeRuns().trimTrailingParagraphs()
    }

    /** Applies a text style to [iFrom, iTo), or to the whole box when no range is given. */
    fun applyStyle(style: TextStyleChange, iFrom: Int? = null, iTo: Int? = null): TextBox {
        // The ranged form rewrites only the runs inside the range; the box-level fields stay as
        // they are.
        if (iFrom != null && iTo != null) {
            val len = textLength
            val from = iFrom.coerceIn(0, len)
            val to = iTo.coerceIn(from, len)
            // An empty or reversed range, after clamping, changes nothing.
            if (from >= to) return this
            // Fill gaps between runs with empty-style runs.
            val filled = mutableListOf<WordsRun>()
            var cursor = 0
            // Runs are walked in start order, and every stretch they leave uncovered gets an
            // empty-style run, so the whole text is covered. Example: length 10 with one run [3,6)
            // gives [0,3) empty, [3,6) and [6,10) empty.
            for (run in runs.sortedBy { it.start }) {
                if (run.length <= 0) continue
                if (run.start > cursor) filled.add(WordsRun(cursor, run.start - cursor, WordsStyle()))
                // `cursor` only moves forward, so a run that overlaps the one before it produces
                // no negative gap.
                filled.add(run); cursor = maxOf(cursor, run.end)
            }
            if (cursor < len) filled.add(WordsRun(cursor, len - cursor, WordsStyle()))

            val kept = mutableListOf<WordsRun>()
            for (run in filled) {
                // Each run is cut into its part before `from`, its part inside [from, to) and its
                // part after `to`. Pieces with no length are skipped.
                val pieces = listOf(
                    run.start to minOf(run.end, from),
                    maxOf(run.start, from) to minOf(run.end, to),
                    maxOf(run.start, to) to run.end
                )
                for ((s, e) in pieces) {
                    if (e <= s) continue
                    var sub = WordsRun(s, e - s, run.style)
                    if (s >= from && e <= to) {
                        // Plain clears every attribute of the pieces inside the range. Any other
                        // change is applied to the piece's own style.
                        val newStyle = if (style == TextStyleChange.Plain) WordsStyle() else sub.style.applyChange(style)
                        sub = sub.copy(style = newStyle)
                    }
                    kept.add(sub)
                }
            }
            val simplified = copy(runs = kept)
            // mergeRuns drops the empty filler runs, strips values equal to the box style and
            // joins neighbours that became equal.
            return simplified.mergeRuns()
        }

        // The unranged Plain drops every run, leaving only the box-level style.
        if (style == TextStyleChange.Plain) {
            return copy(runs = emptyList())
        }

        // The change is applied to the current box style, and withStyle writes the result into the
        // box fields.
        val base = currentStyle().applyChange(style)
        val boxForm = withStyle(base)
        val newRuns = boxForm.runs.map { run ->
            var s = run.style
            // The changed properties are removed from every run, so no run overrides the new
            // whole-box value.
            for (prop in style.affectedProperties()) s = s.without(prop)
            run.copy(style = s)
        }
        return boxForm.copy(runs = newRuns).mergeRuns()
    }

    /** Applies a paragraph style to the lines touched by [iFrom, iTo), or to all lines. */
    fun applyChange(style: ParagraphChange, iFrom: Int? = null, iTo: Int? = null): TextBox {
        val nLines = lineRanges().size

        // Align is the only change with an unranged box-level form. Any other unranged change
        // falls through and is applied to every line.
        if ((iFrom == null || iTo == null) && style is ParagraphChange.Align) {
            // Unranged alignment sets the box alignment and clears per-paragraph overrides.
            return copy(alignment = style.alignment, paragraphs = paragraphs.map({ it.copy(alignment = null) })).trimTrailingParagraphs()
        }

        val lines = if (iFrom != null && iTo != null) lineIndexesIn(iFrom, iTo) else (0 until nLines).toList()
        val paras = paragraphs.toMutableList()
        // Paragraphs are padded with defaults up to the line count, so every touched line has an
        // entry; trimTrailingParagraphs later removes any padding that stayed default.
        while (paras.size < nLines) paras.add(BoxParagraph.default)
        for (i in lines) {
            if (i !in paras.indices) continue
            var p = paras[i].applying(style)
            // An alignment equal to the box alignment is stored as null rather than as an
            // override.
            if (style is ParagraphChange.Align && style.alignment == alignment) p = p.copy(alignment = null)
            paras[i] = p
        }
        return copy(paragraphs = paras).trimTrailingParagraphs()
    }

    /**
     * Normalises runs: clamps them to the text, drops properties equal to the box
     * style, merges touching equal runs and lifts properties shared by runs that
     * cover the whole text into the box style.
     */
    fun mergeRuns(): TextBox {
        val len = textLength
        val base = currentStyle()
        // Sort and drop degenerate runs.
        val sorted = runs.sortedBy { it.start }
        val result = mutableListOf<WordsRun>()
        for (run in sorted) {
            // The start is clamped into the text and the length clamped so the run ends by len. A
            // run starting past the text gets length 0 and is dropped.
            var s = run.start.coerceIn(0, len)
            var l = run.length.coerceIn(0, len - s)
            var styleRun = run.style
            // Clear properties already matching the box style.
            for (prop in WordsStyle.StyleProperty.entries) {
                // A property equal to the box style adds nothing over the box, so it is removed
                // from the run.
                if (styleRun.isSet(prop) && styleRun.sameProperty(prop, base)) styleRun = styleRun.without(prop)
            }
            // Runs with no length, or with nothing set after stripping, are dropped.
            if (l <= 0 || styleRun.isEmpty) continue
            // Runs are in start order, so only the last kept run can touch or overlap this one.
            if (result.isNotEmpty() && result.last().end >= s) {
                val last = result.last()
                // Touching runs with equal styles are joined. Example: (0,3) and (3,2), both bold,
                // become (0,5).
                if (last.end == s && last.style == styleRun) {
                    result[result.size - 1] = last.copy(length = last.length + l)
                    continue
                } else {
                    // Otherwise the earlier run wins the overlap: this run is cut to start at
                    // last.end, or skipped if it lies wholly inside. Example: a last run (0,5) and
                    // a run (3,4) give overlap 2, so the run becomes (5,2).
                    val overlap = last.end - s
                    if (overlap >= l) continue
                    s += overlap; l -= overlap
                }
            }
            result.add(WordsRun(s, l, styleRun))
        }
        val simplified = copy(runs = result)

        // Runs covering the whole text: properties they all share move to the box style.
        if (len > 0 && result.isNotEmpty()) {
            val total = result.sumOf { it.length }
            // The kept runs do not overlap, so lengths that sum to len mean every character is
            // covered.
            if (total == len) {
                var m = simplified
                for (prop in WordsStyle.StyleProperty.entries) {
                    // A property set to the same value in every run moves to the box. The first
                    // run's value is taken into the box style via takeProperty and withStyle, and
                    // the property is then removed from all runs. Example: runs covering all of
                    // "hello", all bold, leave the box bold and the runs without bold.
                    if (m.runs.isNotEmpty() && m.runs.all { it.style.isSet(prop) && it.style.sameProperty(prop, m.runs[0].style) }) {
                        m = m.withStyle(m.currentStyle().takeProperty(prop, m.runs[0].style))
                        m = m.copy(runs = m.runs.map { it.copy(style = it.style.without(prop)) })
                    }
                }
                // Runs that lifting left empty are dropped.
                m = m.copy(runs = m.runs.filter { !it.style.isEmpty })
                return m
            }
        }
        return simplified
    }

    // ---- Paragraphs, lines & lists ----

    /** Line ranges (split at `\n`). */
    fun lineRanges(): List<IntRange> {
        // Always returns at least one range. Empty text, or text ending in '\n', yields a final
        // empty range. Example: "ab\n" gives 0 until 2 and 3 until 3, so n newlines give n + 1
        // lines.
        var result = mutableListOf<IntRange>()
        var start = 0
        for (i in text.indices) {
            if (text[i] == '\n') { result.add(start until i); start = i + 1 }
        }
        result.add(start until text.length)
        return result
    }

    /** Indices of the lines a caret range falls on. */
    fun lineIndexesIn(iFrom: Int, iTo: Int): List<Int> {
        val ranges = lineRanges()
        val hits = ranges.indices.filter { i ->
            val first = ranges[i].first; val end = ranges[i].last + 1
            if (iFrom == iTo) first <= iFrom && iFrom <= end else first < iTo && iFrom <= end
        }
        // When nothing is hit, as with positions past the text, the result falls back to the last
        // line, so callers can always take first().
        return if (hits.isEmpty()) listOf(maxOf(ranges.size - 1, 0)) else hits
    }

    /** Paragraph at a line index, or the default paragraph. */
    fun getParagraph(i: Int): BoxParagraph =
        if (i in paragraphs.indices) paragraphs[i] else BoxParagraph.default

    /** Drops paragraphs beyond the last line and trailing default paragraphs. */
    fun trimTrailingParagraphs(): TextBox {
        val n = lineRanges().size
        // Paragraphs beyond the current line count are cut first, and then trailing default
        // entries are removed.
        val list = paragraphs.take(n).toMutableList()
        while (list.isNotEmpty() && list.last().isDefault) list.removeAt(list.size - 1)
        // When nothing changed, the same instance is returned instead of a copy.
        return if (list == paragraphs) this else copy(paragraphs = list)
    }

    /** List markers per line, with numbered lists counted per nesting level. */
    fun listMarkers(): List<Segment?> {
        val nLines = lineRanges().size
        var counts = IntArray(6)
        // Counters and list kinds for up to six nesting levels.
        val parents = arrayOfNulls<ListStyle>(6)
        var out= mutableListOf<Segment?>()
        for (i in 0 until nLines) {
            val p = getParagraph(i)
            val ls = p.list
            val marker: Segment? = if (ls == null) {
                // A line with no list resets every level, so numbering restarts after any plain
                // paragraph.
                counts.fill(0); parents.fill(null)
                null
            } else {
                val level = p.level
                // Moving to a shallower level resets all deeper levels, so a later nested block
                // counts from 1 again. Example: 1., a., b., 2., and then a new nested line gets
                // "a.".
                for (l in counts.indices) if (l > level) { counts[l] = 0; parents[l] = null }
                // Changing the list kind at the same level restarts its count.
                if (parents[level] != ls) counts[level] = 0
                parents[level] = ls; counts[level] += 1
                when (ls) {
                    // Bullets cycle through three glyphs by depth, repeating from level 3.
                    ListStyle.bullet -> Segment.Text(
                        listOf("•", "◦", "▪")[level % 3]
                    )
                    ListStyle.dash -> Segment.Text("–")
                    ListStyle.checklist -> Segment.Check(p.checked)
                    ListStyle.numbered -> {
                        val n = counts[level]
                        // Numbered labels cycle by depth through digits, letters and Roman
                        // numerals. Example: level 4 with count 3 has 4 % 3 = 1 and gives "c.".
                        val label = when (level % 3) {
                            0 -> "$n."
                            1 -> "${columnLetters(n)}."
                            else -> "${toRoman(n)}."
                        }
                        Segment.Text(label)
                    }
                }
            }
            out.add(marker)
        }
        return out
    }

    // ---- Format paint ----

    /** Copies word-level and paragraph formatting from `s`, keeping this box's text,
     *  shape and geometry. */
    fun copyFormatting(s: TextBox): TextBox = copy(
        words = s.words,
        alignment = s.alignment,
        bold = s.bold, italic = s.italic, underline = s.underline, strikethrough = s.strikethrough,
        highlight = s.highlight,
        boldness = s.boldness, letterSpacing = s.letterSpacing, wordSpacing = s.wordSpacing,
        runs = emptyList(), paragraphs = paragraphs.map({ it.copy(alignment = null) }),
        lineHeight = s.lineHeight, paragraphSpacing = s.paragraphSpacing
    ).let { b -> if (b.text.isEmpty()) b.copy(paragraphs = s.paragraphs) else b }
        .trimTrailingParagraphs()

    /** Like copyFormatting, plus the fill and paper of `s`. */
    fun copyStyleFrom(s: TextBox): TextBox = copyFormatting(s).copy(
        fillColor = s.fillColor, fillOpacity = s.fillOpacity, paper = s.paper
    )

    /** Takes the style of `s` (see withStyleOf) without word runs or paragraph
     *  alignment overrides. */
    fun withoutParagraphs(s: TextBox): TextBox = withStyleOf(s).copy(
        runs = emptyList(), paragraphs = paragraphs.map({ it.copy(alignment = null) })
    ).trimTrailingParagraphs()

    /** Serialises the box; optional fields are written only when set, and extra keys pass through. */
    fun toJson(): JsonObject = JsonObject(buildMap<String, JsonElement> {
        // Geometry, text and the main appearance fields are always written. Flags and values at
        // their defaults are left out, and fromJson reads a missing key back as that same default.
        put("id", JsonPrimitive(id))
        put("x", JsonPrimitive(x))
        put("y", JsonPrimitive(y))
        put("width", JsonPrimitive(width))
        put("height", JsonPrimitive(height))
        put("text", JsonPrimitive(text))
        put("shape", JsonPrimitive(shape.name))
        put("line", JsonPrimitive(line.name))
        put("lineWidth", JsonPrimitive(lineWidth))
        put("lineColor", JsonPrimitive(lineColor))
        // A null fill is omitted. fromJson reads a missing fillColor as null rather than as the
        // constructor default, so "no fill" round-trips.
        fillColor?.let { put("fillColor", JsonPrimitive(it)) }
        put("fillOpacity", JsonPrimitive(fillOpacity))
        put("words", words.toJson())
        put("alignment", JsonPrimitive(alignment.name))
        put("vertical", JsonPrimitive(vertical))
        if (kind != Positioning.text) put("kind", JsonPrimitive(kind.name))
        if (bold) put("bold", JsonPrimitive(true))
        if (italic) put("italic", JsonPrimitive(true))
        if (underline) put("underline", JsonPrimitive(true))
        if (strikethrough) put("strikethrough", JsonPrimitive(true))
        highlight?.let { put("highlight", JsonPrimitive(it)) }
        // Tuning values are rounded to three decimal places on write, and rotation to four.
        if (boldness != 0.0) put("boldness", JsonPrimitive(DecimalRounder.roundTo(boldness, 3)))
        if (letterSpacing != 0.0) put("letterSpacing", JsonPrimitive(DecimalRounder.roundTo(letterSpacing, 3)))
        if (wordSpacing != 0.0) put("wordSpacing", JsonPrimitive(DecimalRounder.roundTo(wordSpacing, 3)))
        if (verticalAlignment != VerticalAlignment.middle) put("verticalAlignment", JsonPrimitive(verticalAlignment.name))
        if (autoWidth) put("autoWidth", JsonPrimitive(true))
        paper?.let { put("paper", JsonPrimitive(it.name)) }
        if (collapsed) put("collapsed", JsonPrimitive(true))
        opacity?.let { put("opacity", JsonPrimitive(it)) }
        if (rotation != 0.0) put("rotation", JsonPrimitive(DecimalRounder.roundTo(rotation, 4)))
        if (locked) put("locked", JsonPrimitive(true))
        z?.let { put("z", JsonPrimitive(it)) }
        group?.let { put("group", JsonPrimitive(it)) }
        audio?.let { put("audio", it) }
        link?.let { put("link", it.toJson()) }
        if (runs.isNotEmpty()) put("runs", JsonArray(runs.map { it.toJson() }))
        // Once any paragraph is not default, the whole list is written, defaults included, so each
        // entry keeps its line position.
        if (paragraphs.any { !it.isDefault }) put("paragraphs", JsonArray(paragraphs.map { it.toJson() }))
        lineHeight?.let { put("lineHeight", JsonPrimitive(DecimalRounder.roundTo(it, 3))) }
        if (paragraphSpacing != 0.0) put("paragraphSpacing", JsonPrimitive(DecimalRounder.roundTo(paragraphSpacing, 3)))
        author?.let { put("author", it.toJson()) }
        // Only keys outside jsonKeys are copied from extra, so an extra entry never overwrites a
        // field written above.
        for ((k, v) in extra) if (k !in jsonKeys) put(k, v)
    })

    companion object {
        val lineHeightSteps = listOf(1.0, 1.15, 1.3, 1.5, 2.0)
        val spacingSteps = listOf(0.0, 0.5, 1.0, 2.0, 3.0, 4.0, 6.0, 8.0, 12.0)

        /** Keys written by toJson; other keys are kept in `extra`. */
        val jsonKeys: Set<String> = setOf(
            "id", "x", "y", "width", "height", "text", "shape", "line", "lineWidth", "lineColor",
            "fillColor", "fillOpacity", "words", "alignment", "vertical", "kind", "bold", "italic",
            "underline", "strikethrough", "highlight", "paper", "collapsed", "rotation", "locked",
            "z", "group", "audio", "opacity", "boldness", "letterSpacing", "wordSpacing",
            "verticalAlignment", "autoWidth", "link", "runs", "paragraphs",
            "lineHeight", "paragraphSpacing", "author",
        )

        /** Parses a box, skipping invalid runs, then normalises runs and trailing paragraphs. */
        fun fromJson(obj: JsonObject): TextBox {
            // A string field must hold a JSON string, and number and boolean fields must not. A
            // numeric value stored as the string "1.5" therefore reads as absent.
            fun JsonObject.stringField(key: String): String? =
                (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
            fun JsonObject.doubleField(key: String): Double? =
                (get(key) as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
            // Missing or mistyped flags read as false.
            fun JsonObject.booleanField(key: String): Boolean =
                (get(key) as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: false

            // Several fallbacks differ from the constructor defaults: shape falls back to
            // rectangle, width and height to 0.3 and 0.1, and fillColor to null. Tuning fields are
            // clamped; for example a letterSpacing of 0.5 becomes 0.3.
            val b = TextBox(
                id = obj.stringField("id") ?: UUID.randomUUID().toString().uppercase(),
                x = obj.doubleField("x") ?: 0.0,
                y = obj.doubleField("y") ?: 0.0,
                width = obj.doubleField("width") ?: .3,
                height = obj.doubleField("height") ?: .1,
                text = obj.stringField("text") ?: "",
                shape = BoxShape.fromName(obj.stringField("shape")) ?: BoxShape.rectangle,
                line = LineStyle.fromName(obj.stringField("line")) ?: LineStyle.solid,
                lineWidth = obj.doubleField("lineWidth") ?: 2.0,
                lineColor = obj.stringField("lineColor") ?: "#1C1C1E",
                fillColor = obj.stringField("fillColor"),
                fillOpacity = obj.doubleField("fillOpacity") ?: .85,
                words = obj["words"]?.let { NoteStyle.fromJson(it) } ?: NoteStyle(NoteColor.gray),
                alignment = TextAlignment.fromName(obj.stringField("alignment")) ?: TextAlignment.center,
                vertical = obj.booleanField("vertical"),
                kind = Positioning.fromName(obj.stringField("kind")) ?: Positioning.text,
                bold = obj.booleanField("bold"),
                italic = obj.booleanField("italic"),
                underline = obj.booleanField("underline"),
                strikethrough = obj.booleanField("strikethrough"),
                highlight = obj.stringField("highlight"),
                paper = PaperStyle.fromName(obj.stringField("paper")),
                collapsed = obj.booleanField("collapsed"),
                opacity = obj.doubleField("opacity"),
                rotation = obj.doubleField("rotation") ?: 0.0,
                locked = obj.booleanField("locked"),
                z = obj.doubleField("z"),
                boldness = (obj.doubleField("boldness") ?: 0.0).coerceIn(-1.0, 1.0),
                letterSpacing = (obj.doubleField("letterSpacing") ?: 0.0).coerceIn(0.0, .3),
                wordSpacing = (obj.doubleField("wordSpacing") ?: 0.0).coerceIn(0.0, 1.0),
                verticalAlignment = VerticalAlignment.fromName(obj.stringField("verticalAlignment")) ?: VerticalAlignment.middle,
                autoWidth = obj.booleanField("autoWidth"),
                group = obj.stringField("group"),
                audio = (obj["audio"])?.takeIf { it !is JsonNull },
                link = MarkLink.fromJson((obj["link"]))?.takeIf { it.isUsable() },
                runs = (obj["runs"] as? JsonArray)?.mapNotNull { WordsRun.fromJson(it) } ?: emptyList(),
                paragraphs = (obj["paragraphs"] as? JsonArray)?.map { BoxParagraph.fromJson(it) } ?: emptyList(),
                lineHeight = obj.doubleField("lineHeight")?.coerceIn(0.8, 3.0),
                paragraphSpacing = (obj.doubleField("paragraphSpacing") ?: 0.0).coerceIn(0.0, 3.0),
                author = MarkAuthor.parse(obj["author"]),
                extra = obj.filterKeys { it !in jsonKeys }
            )
            // Runs from the stored data that overlap, run past the text or repeat the box style
            // are cleaned here, and trailing default paragraphs are dropped.
            return b.mergeRuns().trimTrailingParagraphs()
        }

        // ---- Factories ----

        /** A sticky note centred at (cx, cy): a filled rectangle in handwriting;
         *  `stickyHeight` is its height relative to its width. */
        fun createSticky(cx: Double, cy: Double, stickyHeight: Double, color: String, p: PaperStyle): TextBox {
            // The width is fixed at 0.26, and the height scales with it, kept to at least 0.01 of
            // the width. Example: stickyHeight 1.0 gives a 0.26 × 0.26 square centred on (cx, cy).
            val w = .26
            val h = w * maxOf(stickyHeight, 0.01)
            // The centred position can fall off the page. Example: cx = 0.05 gives x = -0.08,
            // which moveBy clamps to 0.
            return TextBox(
                x = cx - w / 2, y = cy - h / 2, width = w, height = h,
                shape = BoxShape.rectangle, line = LineStyle.solid, lineWidth = 0.0,
                lineColor = "#1C1C1E", fillColor = color, fillOpacity = 1.0,
                words = NoteStyle(NoteColor.gray, writing = FontFamily.handwriting, sizePercent = 0),
                alignment = TextAlignment.leading, kind = Positioning.sticky, paper = p
            ).moveBy(0.0, 0.0) // bounds-clamp
        }

        /** bijective base-26 letters: 1→a … 26→z, 27→aa … */
        fun columnLetters(n: Int): String {
            // Values below 1 are treated as 1.
            var v = maxOf(n, 1)
            val b = StringBuilder()
            // Subtracting 1 before each digit makes base 26 have no zero digit. Example: 28 → 27
            // gives 'b' and leaves 1, then 1 → 0 gives 'a', so the result is "ab".
            while (v > 0) { v -= 1; b.insert(0, ('a' + v % 26)); v /= 26 }
            return b.toString()
        }

        /** Lower-case Roman numerals for 1…3999. */
        fun toRoman(n: Int): String {
            // Out-of-range values are clamped: 0 gives "i", and 5000 gives "mmmcmxcix".
            var v = n.coerceIn(1, 3999)
            val b = StringBuilder()
            val table = listOf(
                1000 to "m", 900 to "cm", 500 to "d", 400 to "cd", 100 to "c", 90 to "xc",
                50 to "l", 40 to "xl", 10 to "x", 9 to "ix", 5 to "v", 4 to "iv", 1 to "i"
            )
            // Greedy subtraction over the table, which includes the subtractive pairs, builds the
            // numeral from the largest value down. Example: 14 takes "x" and then "iv", giving
            // "xiv".
            for ((val_, roman) in table) while (v >= val_) { b.append(roman); v -= val_ }
            return b.toString()
        }
    }
}
