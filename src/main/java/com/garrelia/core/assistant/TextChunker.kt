package com.garrelia.core.assistant

import com.garrelia.core.reader.ParallelText
import com.garrelia.core.reader.TextRange
import java.text.BreakIterator
import java.util.Locale

/**
 * Weights are rough model-input costs: a wide character counts as one, and any other character
 * counts as a third.
 */
object TextChunker {
    /**
     * What a piece of text weighs: each wide character counts one, the rest
     * a third apiece, rounded up.
     */
    fun estimateWeight(text: String): Int {
        var cjk = 0
        var other = 0
        val len = text.length
        // Outside plain text, a grapheme of several chars counts once, by its first code point, so
        // combining marks add no weight.
        if (GraphemeCounter.isPlainRange(text, 0, len)) {
            // Plain text: every char is its own grapheme.
            var i = 0
            while (i < len) {
                val cp = Character.codePointAt(text, i)
                if (isWide(cp)) cjk++ else other++
                i++
            }
        } else {
            val it = BreakIterator.getCharacterInstance(Locale.ROOT)
            it.setText(text.substring(0, len))
            var a = it.first()
            var b = it.next()
            while (b != BreakIterator.DONE) {
                if (isWide(text.codePointAt(a))) cjk++ else other++
                a = b
                b = it.next()
            }
        }
        // For example, 2 wide and 4 other characters weigh 2 + (4 + 2) / 3 = 4.
        return cjk + (other + 2) / 3
    }

    /** Whether a code point lies in the wide Hangul, CJK or full-width ranges. */
    fun isWide(codePoint: Int): Boolean =
        codePoint in 0x1100 until 0x1200 ||
            codePoint in 0x2E80 until 0xA000 ||
            codePoint in 0xAC00 until 0xD7B0 ||
            codePoint in 0xF900 until 0xFB00 ||
            codePoint in 0xFF00 until 0xFFF0 ||
            codePoint in 0x20000 until 0x30000

    /**
     * Puts the separator at each break, shifted back by [offset], that falls
     * inside the text and has no whitespace on either side of it.
     */
    fun insertBreaks(
        text: String,
        breaks: List<Int>,
        offset: Int = 0,
        separator: String = "\n",
    ): String {
        // Breaks at either end are dropped. Duplicates are dropped so each position gets one
        // separator. Sorting lets the builder walk forward once.
        val cuts = breaks.map { it - offset }
            .filter { it > 0 && it < text.length && !isSpace(text[it - 1]) && !isSpace(text[it]) }
            .distinct()
            .sorted()
        if (cuts.isEmpty()) return text
        val builder = StringBuilder(text.length + cuts.size * separator.length)
        var last = 0
        for (cut in cuts) {
            builder.append(text, last, cut).append(separator)
            last = cut
        }
        return builder.append(text, last, text.length).toString()
    }

    /** Whitespace next to which no separator is put. */
    private fun isSpace(c: Char): Boolean = when (c) {
        in '\u0009'..'\u000D', ' ', '\u0085', '\u00A0', '\u1680', in '\u2000'..'\u200A',
        '\u2028', '\u2029', '\u202F', '\u205F', '\u3000' -> true

        else -> false
    }

    /**
     * Splits the text into contiguous ranges that cover it whole, cut first at
     * the given breaks, then at sentences, then at characters, and packed
     * while their weight allows. Breaks outside the text are ignored.
     */
    fun splitRanges(
        text: String,
        breaks: List<Int>,
        maxWeight: Int,
    ): List<TextRange> {
        if (text.isEmpty()) return emptyList()
        val chunks = ArrayList<Chunk>()
        // The breaks 0 and text.length are always added, so the pieces cover the whole text.
        val cuts = (listOf(0) + breaks.filter { it in 1 until text.length } + text.length)
            .sorted()
        for ((start, end) in cuts.zipWithNext()) {
            // A repeated break gives an empty piece, which is skipped.
            if (end <= start) continue
            val piece = text.substring(start, end)
            // Too heavy: split by sentences, and sentences still too heavy by characters.
            val weight = estimateWeight(piece)
            if (weight <= maxWeight) {
                chunks.add(Chunk(TextRange(start, end), weight))
            } else {
                // Segment offsets are relative to the piece, so they are shifted by start. Any
                // text between segments is left to the tiling below.
                for (segment in ParallelText.splitSentences(piece, null)) {
                    val from = start + segment.offset
                    val w = estimateWeight(segment.text)
                    if (w <= maxWeight) {
                        chunks.add(Chunk(TextRange(from, from + segment.text.length), w))
                    } else {
                        chunks.addAll(chunkSegments(segment.text, from, maxWeight))
                    }
                }
            }
        }

        // Contiguity: each gap goes to the chunk before it, and the first and
        // last chunks reach the ends of the text.
        val tiled = ArrayList<Chunk>()
        var lastEnd = 0
        for (chunk in chunks.sortedBy { it.range.start }) {
            // A widened range keeps its measured weight, so gap text is never weighed.
            if (chunk.range.start > lastEnd && tiled.isNotEmpty()) {
                val previous = tiled.last()
                previous.range = TextRange(previous.range.start, chunk.range.start)
            }
            tiled.add(
                Chunk(
                    TextRange(if (tiled.isEmpty()) 0 else chunk.range.start, chunk.range.end),
                    chunk.weight,
                )
            )
            lastEnd = chunk.range.end
        }
        // The last chunk is stretched to text.length to cover any trailing gap.
        tiled.lastOrNull()?.let { it.range = TextRange(it.range.start, text.length) }

        // Greedy packing: successive chunks share a range while the weight
        // allows, in start order, so neighbours stay neighbours.
        val packed = ArrayList<TextRange>()
        var current: TextRange? = null
        var currentWeight = 0
        for (chunk in tiled) {
            val cur = current
            // A chunk heavier than maxWeight on its own is still emitted, alone in its range.
            if (cur != null && currentWeight + chunk.weight <= maxWeight) {
                current = TextRange(cur.start, chunk.range.end)
                currentWeight += chunk.weight
                continue
            }
            if (cur != null) packed.add(cur)
            current = chunk.range
            currentWeight = chunk.weight
        }
        current?.let(packed::add)
        return packed
    }

    /**
     * This is the same rounding as estimateWeight, so run weights match piece weights.
     */
    private fun weightOf(cjk: Int, other: Int): Int = cjk + (other + 2) / 3

    private class Chunk(var range: TextRange, val weight: Int)

    /**
     * Cuts the text by characters into runs of at most [maxWeight], with
     * ranges shifted by [offset].
     */
    private fun chunkSegments(text: String, offset: Int, maxWeight: Int): List<Chunk> {
        val chunks = ArrayList<Chunk>()
        var start = offset
        var runLen = 0
        var cjk = 0
        var other = 0
        fun feed(wide: Boolean, len: Int) {
            val c = cjk + if (wide) 1 else 0
            val o = other + if (wide) 0 else 1
            // The runLen > 0 check means one grapheme always joins a run, even if it alone exceeds
            // maxWeight, so a run is never empty and the loop always moves on. For example, with
            // maxWeight 2, "abcdefg" gives "abcdef" (weight 2) and "g".
            if (weightOf(c, o) > maxWeight && runLen > 0) {
                chunks.add(Chunk(TextRange(start, start + runLen), weightOf(cjk, other)))
                // The grapheme that overflowed starts the next run with its own counts.
                start += runLen; cjk = if (wide) 1 else 0; other = if (wide) 0 else 1; runLen = len
            } else {
                cjk = c; other = o; runLen += len
            }
        }

        var i = 0
        val len = text.length
        if (GraphemeCounter.isPlainRange(text, 0, len)) {
            while (i < len) {
                val cp = Character.codePointAt(text, i)
                feed(isWide(cp), 1); i++
            }
        } else {
            val it = java.text.BreakIterator.getCharacterInstance(Locale.ROOT)
            it.setText(text.substring(0, len))
            var a = it.first()
            var b = it.next()
            while (b != java.text.BreakIterator.DONE) {
                // b - a is the grapheme's length in chars, so runs end on grapheme boundaries.
                feed(isWide(text.codePointAt(a)), b - a); a = b; b = it.next()
            }
        }
        if (runLen > 0) chunks.add(Chunk(TextRange(start, start + runLen), weightOf(cjk, other)))
        return chunks
    }

}
