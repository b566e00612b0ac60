package com.garrelia.core.notes

import com.garrelia.core.markup.LabelLayout
import com.garrelia.core.markup.PageRect
import com.garrelia.core.model.ReadingNote
import kotlin.math.abs

/** Text paired with a bounding box (or none) per UTF-16 unit, enabling point-to-range selection
 *  (a drag → the character range between two points). Built by [fromPairs]. */
class BoxedText(val text: String, val boxes: List<PageRect?>) {
    /**
     * Index i of boxes belongs to text[i]; fromPairs keeps this by repeating each piece's box once
     * per unit.
     */
    init { require(text.length == boxes.size) { "a box (or none) for each unit of the text" } }

    /** [boxes] with the unboxed units given an empty box, so every index has a box to lay out
     *  over. Computed once. */
    val filledBoxes: List<PageRect> by lazy {
        boxes.map { it ?: EMPTY_BOX }
    }

    val isBlank: Boolean get() = text.isBlank()

    /** The contiguous range between two page points: snap each to its nearest glyph and take from
     *  the earlier to the later (min→max so drag direction doesn't invert it), kept whole across
     *  surrogate pairs. Leading and trailing whitespace is trimmed unless nothing else is left. */
    fun rangeBetweenPoints(x1: Double, y1: Double, x2: Double, y2: Double): IntRange? {
        val i1 = LabelLayout.nearestIndex(x1, y1, filledBoxes) ?: return null
        val i2 = LabelLayout.nearestIndex(x2, y2, filledBoxes) ?: return null
        var s = minOf(i1, i2)
        // Exclusive end, so the later glyph is included: i1=7, i2=3 gives 3 until 8.
        var e = maxOf(i1, i2) + 1
        // A low surrogate at the end or start means the span cuts a pair, so widen it to take the
        // whole pair.
        if (e < text.length && text[e].isLowSurrogate()) e++
        if (s > 0 && text[s].isLowSurrogate()) s--
        var trimmedStart = s
        var trimmedEnd = e
        while (trimmedStart < trimmedEnd && text[trimmedStart].isWhitespace()) trimmedStart++
        while (trimmedEnd > trimmedStart && text[trimmedEnd - 1].isWhitespace()) trimmedEnd--
        // An all-whitespace pick falls back to the untrimmed span.
        return if (trimmedStart < trimmedEnd) trimmedStart until trimmedEnd else s until e
    }

    /** The word the pointer sits on, apostrophes included. On a unit that is not a letter or
     *  digit, the range covering just that unit. */
    fun wordRangeAt(x: Double, y: Double): IntRange? {
        val i = LabelLayout.nearestIndex(x, y, filledBoxes) ?: return null
        // Inclusive range: exactly one unit, unlike the exclusive ranges returned elsewhere.
        if (!text[i].isLetterOrDigit()) return IntRange(i, i)
        var s = i
        var e = i + 1
        // Straight and typographic apostrophes both join, so "don't" and "don’t" select as one
        // word.
        while (s > 0 && (text[s - 1].isLetterOrDigit() || text[s - 1] == '\'' || text[s - 1] == '\u2019')) s--
        while (e < text.length && (text[e].isLetterOrDigit() || text[e] == '\'' || text[e] == '\u2019')) e++
        return s until e
    }

    /** The laid-out lines for a range plus each line's count of boxed units from the range whose
     *  centre falls on that line, for the selection highlight. */
    fun boxesAndCounts(from: Int, to: Int): Pair<List<PageRect>, List<Int>> {
        // An empty or out-of-bounds range gives two empty lists rather than throwing.
        if (to <= from || from < 0 || to > text.length) return emptyList<PageRect>() to emptyList<Int>()
        val lines = LabelLayout.layoutInRange(filledBoxes, from until to)
        val counts = lines.map { band ->
            (from until to).count { g ->
                val b = boxes[g]
                // Reads raw boxes, so unboxed and zero-width units never count; the half-unit x
                // slack absorbs rounding at line edges.
                b != null && b.width > 0 && b.centerY >= band.minY && b.centerY <= band.maxY &&
                    b.centerX in (band.minX - 0.5)..(band.maxX + 0.5)
            }
        }
        return lines to counts
    }

    /** The rendered range of a stored note: its stored range when in bounds and matching its quote,
     *  else the quote occurrence nearest the stored start, else a whitespace-tolerant match of the
     *  quote in the text. Null when none of these applies. */
    fun rangeOfNote(note: ReadingNote): IntRange? {
        val quote = note.quote?.ifEmpty { null }
        val s = note.rangeStart
        val e = note.rangeEnd
        // The stored range is used only when in bounds and, given a quote, the text at s starts
        // with it.
        if (s != null && e != null && s >= 0 && e <= text.length && e > s &&
            (quote == null || text.regionMatches(s, quote, 0, quote.length))
        ) {
            return s until e
        }
        if (quote == null) return null
        // Without a stored start the anchor is 0, so the first occurrence wins.
        val anchor = s ?: 0
        var best = -1
        var i = text.indexOf(quote)
        while (i >= 0) {
            // Strict comparison keeps the earlier occurrence on equal distance.
            if (best < 0 || abs(i - anchor) < abs(best - anchor)) best = i
            // Searching from i + 1 also finds overlapping occurrences.
            i = text.indexOf(quote, i + 1)
        }
        if (best >= 0) return best until best + quote.length
        // The passage is the whole text at offset 0, so the returned offsets are already positions
        // in text.
        val found = PassageMatcher
            .findInPassage(quote, PassageContext(text, 0), anchor, e ?: 0, 536_870_911)
            ?: return null
        return found.start until found.end
    }

    companion object {
        private val EMPTY_BOX = PageRect(0.0, 0.0, 0.0, 0.0)

        /** Joins (string, box) pieces — each piece's box may be null (unanchored) — into one stream. */
        fun fromPairs(pieces: List<Pair<String, PageRect?>>): BoxedText {
            val text = StringBuilder(); val boxes = mutableListOf<PageRect?>()
            pieces.forEach { (s, box) -> text.append(s); repeat(s.length) { boxes += box } }
            return BoxedText(text.toString(), boxes)
        }

        /** Drops the entries whose key lies more than [radius] from [around], keeping cached
         *  per-index positions bounded near the on-screen window. */
        fun <V> removeFarEntries(map: MutableMap<Int, V>, around: Int, radius: Int = 12) {
            // A map no larger than the survivor window is left as it is.
            if (map.size <= 2 * radius + 1) return
            // Keys are collected before removing, so the map is not changed while its key set is
            // iterated. around=50 keeps keys 38..62.
            map.keys.filter { kotlin.math.abs(it - around) > radius }.forEach { map.remove(it) }
        }
    }
}
