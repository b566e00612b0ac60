package com.garrelia.core.reader

import java.text.BreakIterator
import java.util.Locale

/**
 * Sentence segmentation, offset mapping and language detection for read-aloud.
 */
object TextSegmenter {

    /** How newlines split text: paragraphs at every newline, lines only at likely paragraph ends, spaces never. */
    enum class SegmentMode { paragraphs, spaces, lines }

    /**
     * Removes each [ranges] entry from [s], high to low so earlier offsets stay valid;
     * out-of-range entries are ignored.
     */
    fun removeRanges(s: String, ranges: List<TextRange>): String {
        if (ranges.isEmpty()) return s
        val b = StringBuilder(s)
        for (r in ranges.asReversed()) {
            if (r.end <= b.length && r.start >= 0) b.delete(r.start, r.end)
        }
        return b.toString()
    }

    /** Maps an offset in the text after [removeRanges] back to the source text; clamps to [filteredLength]. */
    fun adjustOffset(offset: Int, ranges: List<TextRange>, filteredLength: Int): Int {
        var o = maxOf(offset, 0)
        // Ranges must be ascending by start. Each removed range at or before the running offset
        // pushes it forward, e.g. range 2..5 and offset 4 give 7.
        for (r in ranges) if (r.start <= o) o += r.length
        return o.coerceAtMost(filteredLength)
    }

    /**
     * Splits [text] into speakable segments, then stores the parts of [ranges] that fall inside
     * each segment as segment-local [SpokenPiece.readings].
     */
    fun segment(
        text: String,
        breaks: List<Int> = emptyList(),
        languageCode: String? = null,
        inferScripts: Boolean = false,
        ranges: List<TextRange> = emptyList(),
        mode: SegmentMode = SegmentMode.spaces,
    ): List<SpokenPiece> {
        val pieces = splitSentences(text, breaks, languageCode, inferScripts, mode)
        if (ranges.isEmpty()) return pieces
        return pieces.map { p ->
            val readings = ArrayList<TextRange>()
            for (r in ranges) {
                // Intersection of the range with the piece, stored relative to the piece's offset.
                // For example, range 10..20 and a piece at 15..30 give start 0, length 5.
                val a = maxOf(r.start, p.offset)
                val b = minOf(r.end, p.end)
                if (b > a) readings.add(TextRange(a - p.offset, b - p.offset))
            }
            if (readings.isEmpty()) p else p.copy(readings = readings)
        }
    }

    private fun splitSentences(
        text: String, breaks: List<Int>, languageCode: String?, inferScripts: Boolean, mode: SegmentMode,
    ): List<SpokenPiece> {
        if (text.isEmpty()) return emptyList()
        val pieces = mutableListOf<SpokenPiece>()
        val resolver = if (inferScripts) BookLanguageResolver(languageCode) else null
        val locale = languageCode?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()
        val it = BreakIterator.getSentenceInstance(locale)
        for ((paraStart, paraEnd) in splitRanges(text, breaks, mode)) {
            val firstPiece = pieces.size
            // Each newline-like character becomes one space, so the paragraph keeps its length and
            // indices in it plus paraStart are source offsets. This set must match
            // isSegmentNewline.
            val para = text.substring(paraStart, paraEnd).map { if (it in "\n\u000B\u000C\r\u0085\u2028\u2029") ' ' else it }.joinToString("")
            it.setText(para)
            var s = it.first()
            var e = it.next()
            while (e != BreakIterator.DONE) {
                // A break after an abbreviation does not end the sentence.
                if (isAbbreviation(para, s, e)) {
                    val ne = it.next()
                    e = if (ne == BreakIterator.DONE) para.length else ne
                    if (e < para.length) continue
                }
                appendScriptRuns(resolver, text, pieces, paraStart + s, paraStart + e)
                s = e
                e = it.next()
            }
            // Only the first piece of each paragraph is flagged, whatever flags appendSegments
            // set.
            if (pieces.size > firstPiece) pieces[firstPiece] = pieces[firstPiece].copy(opensParagraph = true)
        }
        return pieces
    }

    /**
     * Break score after the segment at [index]: 2.0 after the last segment, 1.0 when a short
     * title-like first segment is followed by a paragraph, 0.7 before a paragraph, 0.2 before a
     * sentence, else 0.0 (also for an index outside [segments]).
     */
    fun boundaryScore(index: Int, segments: List<SpokenPiece>): Double {
        if (index !in segments.indices) return 0.0
        if (index + 1 >= segments.size) return 2.0
        val next = segments[index + 1]
        // A short first segment without sentence-final punctuation that precedes a paragraph
        // scores 1.0.
        if (index == 0 && endsSentence(segments[0]) && next.opensParagraph) return 1.0
        if (next.opensParagraph) return 0.7
        if (next.opensSentence) return 0.2
        return 0.0
    }

    /** A title-like opener heuristic: short and not terminated by sentence-final punctuation. */
    private fun endsSentence(segment: SpokenPiece): Boolean {
        if (!segment.opensParagraph || segment.length > 100) return false
        val last = segment.text.lastOrNull() ?: return false
        return last !in ".!?。！？…"
    }

    /**
     * Source offset of the word start found by [findWordBoundary] for the fraction [charIdx]
     * (clamped to 0..1) of [segment]'s displayed text.
     */
    fun offsetAt(segment: SpokenPiece, charIdx: Double): Int {
        return segment.offset + segment.mapOffset(findWordBoundary(charIdx.coerceIn(0.0, 1.0), segment.displayText))
    }

    /**
     * Maps a fraction of the word characters in [displayText] to a position, then moves back over
     * letters, digits, apostrophes and hyphens to the word start; CJK characters stop the walk.
     * Returns 0 when the text has no letter or digit.
     */
    fun findWordBoundary(charIdx: Double, displayText: String): Int {
        // Low-surrogate positions are skipped, so a supplementary letter counts once. For "Hi
        // there", charIdx 0.5 gives 3.5 → starts[3] = 4, then the walk back gives 3.
        val starts = displayText.indices.filter {
            !displayText[it].isLowSurrogate() && Character.isLetterOrDigit(displayText.codePointAt(it))
        }
        if (starts.isEmpty()) return 0
        // Clamped so charIdx 1.0 maps to the last letter, not past it.
        val fraction = (charIdx * starts.size).toInt().coerceIn(0, starts.size - 1)
        var wordIdx = starts[fraction]
        // A CJK character is taken as a word by itself, so the walk does not extend through it.
        while (!isCjk(displayText.codePointAt(wordIdx)) && wordIdx > 0) {
            var prev = wordIdx - 1
            if (prev > 0 && displayText[prev].isLowSurrogate()) prev--
            val ch = displayText[prev]
            if ((ch.isLetterOrDigit() || ch == '\'' || ch == '’' || ch == '-') && !isCjk(displayText.codePointAt(prev))) wordIdx = prev else break
        }
        return wordIdx
    }

    private fun isCjk(cp: Int): Boolean =
        cp in 0x3040..0x30FF || cp in 0x3400..0x9FFF || cp in 0xF900..0xFAFF || cp in 0x20000..0x2FA1F

    private fun splitRanges(text: String, breaks: List<Int>, mode: SegmentMode): List<Pair<Int, Int>> {
        val requested = breaks.toHashSet()
        val out = mutableListOf<Pair<Int, Int>>()
        var lineStart = 0
        var i = 0
        fun add(end: Int) {
            if (end > lineStart) out.add(lineStart to end)
        }
        while (i < text.length) {
            // A requested break starts a new range unless it would make an empty one.
            if (i in requested && i > lineStart) { add(i); lineStart = i }
            val c = text[i]
            if (c.isSegmentNewline()) {
                // The CR of a CRLF pair is skipped, so the pair ends a range once, at the LF.
                if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') { i++; continue }
                var end = i
                if (c == '\n' && end > lineStart && text[end - 1] == '\r') end--
                when (mode) {
                    SegmentMode.paragraphs -> Unit
                    // Newlines never split here; splitSentences turns them into spaces.
                    SegmentMode.spaces -> { i++; continue }
                    SegmentMode.lines -> {
                        var last = end - 1
                        while (last >= lineStart && text[last].isSpaceChar()) last--
                        val sentenceEnd = last >= lineStart && text[last] in ".!?:。！？：…\"'”’)」』"
                        // Also true for CRLF, since the next char after LF is then CR.
                        val twoNewlines = i + 1 < text.length && text[i + 1].isSegmentNewline()
                        // A single newline inside a sentence is a wrapped line and is joined.
                        // Sentence-final punctuation, a blank line or an empty line keeps the break.
                        val continues = last >= lineStart && !text[last].isSegmentNewline()
                        if (!sentenceEnd && !twoNewlines && continues) { i++; continue }
                    }
                }
                add(i)
                // The newline itself is in neither range.
                lineStart = i + 1
            }
            i++
        }
        add(text.length)
        return out
    }

    private fun Char.isSegmentNewline(): Boolean =
        this in '\n'..'\r' || this == '\u0085' || this == '\u2028' || this == '\u2029'

    private fun Char.isSpaceChar(): Boolean = this == '\t' || Character.getType(this).toByte() == Character.SPACE_SEPARATOR

    /** True when the span ends in a period after a known abbreviation or a single letter. */
    private fun isAbbreviation(text: String, start: Int, end: Int): Boolean {
        val tail = text.substring(start, end).trimEnd()
        if (!tail.endsWith('.')) return false
        val body = tail.dropLast(1)
        // For "e.g." the word is "e.g", because the inner period is kept. Leading opening brackets
        // and quotes are stripped.
        val word = body.takeLastWhile { !it.isWhitespace() }.lowercase().trimStart('(', '"', '“', '\'')
        return word in ABBREVIATIONS || (word.length == 1 && word[0].isLetter())
    }

    private fun appendScriptRuns(
        resolver: BookLanguageResolver?, text: String, out: MutableList<SpokenPiece>, start: Int, end: Int,
    ) {
        if (resolver == null) return appendSegments(text, start, end, out, true, null)
        val firstPiece = out.size
        for (r in resolver.detectRuns(start, end, text)) {
            // Only the first script run of a span gets the flag; later runs continue it.
            appendSegments(text, r.start, r.end, out, out.size == firstPiece, r.language)
        }
    }

    /**
     * Appends the whitespace-trimmed span [start, end) of [text] as pieces of at most [MAX_TTS]
     * characters, split at soft breaks and never inside a surrogate pair; only the first appended
     * piece gets the [startsParagraph] flag.
     */
    private fun appendSegments(
        text: String, start: Int, end: Int, out: MutableList<SpokenPiece>, startsParagraph: Boolean, language: String?,
    ) {
        var lo = start
        var hi = end
        while (lo < hi && text[lo].isWhitespace()) lo++
        while (hi > lo && text[hi - 1].isWhitespace()) hi--
        var first = true
        while (lo < hi) {
            var to = hi
            if (to - lo > MAX_TTS) {
                // Cut at a soft break within the cap, else at the cap itself.
                to = findSoftBreak(text, lo, lo + MAX_TTS) ?: (lo + MAX_TTS)
                // A cut on a low surrogate moves one past it, so a surrogate pair is never split.
                if (to < hi && text[to].isLowSurrogate()) to++
            }
            val s = text.substring(lo, to)
            // Slices without a letter or digit are not spoken.
            if (s.any { it.isLetterOrDigit() }) {
                out.add(SpokenPiece(lo, s, first && startsParagraph, language)); first = false
            }
            // Skipping whitespace keeps each piece's offset on its first visible character.
            lo = to
            while (lo < hi && text[lo].isWhitespace()) lo++
        }
    }

    private fun findSoftBreak(text: String, from: Int, to: Int): Int? {
        // Prefer a later comma/pause before resorting to the final whitespace in the long chunk.
        val minimum = from + (to - from) / 3
        var whitespace: Int? = null
        for (i in to - 1 downTo minimum + 1) {
            val c = text[i]
            // The latest punctuation wins over any whitespace. Cutting after it keeps the mark in
            // the earlier piece.
            if (c in ",;:、，；：—–)" ) return i + 1
            if (whitespace == null && c.isWhitespace()) whitespace = i + 1
        }
        return whitespace
    }

    /**
     * Language for a book: the first normalizable document language, else the script that
     * dominates the first 3000 classified code points; null when no script maps to a language.
     */
    fun detectLanguage(documentLanguages: List<String>, text: String): String? {
        // The first tag that normalizes wins; text is scanned only when none does.
        for (raw in documentLanguages) LanguageCodes.normalizeTag(raw)?.let { return it }
        val counts = HashMap<BookLanguageResolver.Script, Int>()
        var i = 0
        var sampled = 0
        while (i < text.length && sampled < 3000) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            // Unclassified code points do not count toward the 3000 sample.
            val script = BookLanguageResolver.scriptOfCodePoint(cp)
 ?: continue
            counts[script] = (counts[script] ?: 0) + 1
            sampled++
        }
        // Enough kana marks the text as Japanese; pure Han is read as Chinese.
        if ((counts[BookLanguageResolver.Script.kana] ?: 0) * 20 > sampled) return "ja"
        return when (counts.maxByOrNull { it.value }?.key) {
            BookLanguageResolver.Script.han -> "zh-Hans"
            BookLanguageResolver.Script.hangul -> "ko"
            BookLanguageResolver.Script.cyrillic -> "ru"
            BookLanguageResolver.Script.greek -> "el"
            BookLanguageResolver.Script.hebrew -> "he"
            BookLanguageResolver.Script.arabic -> "ar"
            BookLanguageResolver.Script.devanagari -> "hi"
            BookLanguageResolver.Script.thai -> "th"
            else -> null
        }
    }

    /**
     * Read-aloud language: [documentLanguage] when it normalizes, else the language detected from
     * the text of the first 40 [sections], else the default locale's language.
     */
    fun resolveLanguage(documentLanguage: String?, sections: List<SpokenPiece>): String {
        return detectLanguage(listOfNotNull(documentLanguage), sections.take(40).joinToString(" ") { it.text })
            ?: Locale.getDefault().language
    }

    /**
     * Index of the first segment whose end lies after [position], clamped to the last segment;
     * 0 for an empty list. Binary search over [SpokenPiece.end].
     */
    fun segmentIndexAt(position: Int, segments: List<SpokenPiece>): Int {
        if (segments.isEmpty()) return 0
        var low = 0
        var high = segments.size - 1
        while (low < high) {
            val middle = (low + high) ushr 1
            // Segments must be sorted by end. A position past the last end yields the last index.
            if (segments[middle].end <= position) low = middle + 1 else high = middle
        }
        return low
    }

    /**
     * From the segment containing [position], the first segment that opens a sentence: the
     * containing one when it starts at or after [position], else the next one forward whose offset
     * is below [searchLimit] when given; otherwise the containing segment.
     */
    fun findNextBreak(position: Int, searchLimit: Int?, segments: List<SpokenPiece>): Int {
        val start = segmentIndexAt(position, segments)
        // Only an empty list gets here, returning 0.
        if (start !in segments.indices) return start
        if (segments[start].offset >= position && segments[start].opensSentence) return start
        var j = start + 1
        while (j in segments.indices && (searchLimit == null || segments[j].offset < searchLimit)) {
            if (segments[j].opensSentence) return j
            j++
        }
        return start
    }

    // Maximum characters per spoken piece; longer spans are split at soft breaks.
    private const val MAX_TTS = 360

    /**
     * Entries are lowercase with no final period, matching the word built in isAbbreviation.
     */
    private val ABBREVIATIONS = setOf(
        "mr","mrs","ms","dr","st","jr","sr","prof","rev","gen","col","capt","lt","sgt",
        "hon","messrs","mme","mlle","vs","etc","e.g","i.e","cf","no","vol","ch","fig",
        "p","pp","ed","eds","approx",
    )
}
