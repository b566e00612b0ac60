/*
 * Finds spans of a book's text to leave out (Project Gutenberg boilerplate, runs of contents and
 * chapter-heading lines, plus ranges the caller already has), merges them, and rebuilds slices of
 * text without them. detectSections gathers the spans. insertBreaks and cutAfterMatch then copy
 * text around the spans. The title helpers compare lines through normalizeKey, so titles,
 * TitleIndex keys and line keys must all go through it before they are compared.
 */
package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange
import java.text.Normalizer

internal object ChapterDetector {

    /**
     * One trimmed, non-empty line; known marks a contents title, and heading is set only when
     * known is not.
     */
    private class SectionCandidate(val start: Int, val end: Int, val known: Boolean, val heading: Boolean)

    /**
     * Orders by start alone; mergeRanges depends on this order.
     */
    private class RangeStartOrder : Comparator<TextRange> {
        override fun compare(a: TextRange, b: TextRange): Int = a.start.compareTo(b.start)
    }

    /**
     * A part under 40 weighted letters always passes; longer ones must have a line matching the
     * title, checked in matchedText when given.
     */
    fun matchesTitle(part: String, title: String, matchedText: String?): Boolean {
        return partWeightIsSmall(part) || containsTitleLine(matchedText ?: part, title)
    }

    /**
     * Keys shorter than 4 characters go only into titleSet, so they match only exactly.
     */
    class TitleIndex(titles: List<String>) {
        private val titleSet: HashSet<String> = titles
            .map { normalizeKey(it) }
            .filter { it.isNotEmpty() }
            .toHashSet()
        /**
         * Maps every 4-character slice of a title to the titles containing it.
         */
        private val ngramIndex = HashMap<String, MutableList<String>>()
        private val prefixIndex = HashMap<String, MutableList<String>>()

        init {
            for (title in titleSet) {
                if (title.length < 4) continue
                prefixIndex.getOrPut(title.substring(0, 4)) { mutableListOf() }.add(title)
                for (i in 0..title.length - 4) {
                    val slice = ngramIndex.getOrPut(title.substring(i, i + 4)) { mutableListOf() }
                    // A title is added whole before the next one starts, so checking the last
                    // entry stops a slice that repeats inside one title from listing it twice.
                    if (slice.lastOrNull() !== title) slice.add(title)
                }
            }
        }

        fun matchesKnownTitle(key: String): Boolean {
            if (key in titleSet) return true
            if (key.length < 4) return false
            // A title containing key must contain key's first 4 characters, so only that slice's
            // titles are checked; key must be at least half the title's length.
            if (ngramIndex[key.substring(0, 4)]
                    ?.any { it.contains(key) && key.length * 2 >= it.length } == true
            ) {
                return true
            }
            // For a title inside key, the title's first 4 characters appear at some offset of key;
            // the title must be at least half key's length.
            return (0..key.length - 4).any {
                prefixIndex[key.substring(it, it + 4)]
                    ?.any { t -> t.length * 2 >= key.length && key.contains(t) } == true
            }
        }
    }

    fun detectSections(
        text: String,
        lineStarts: List<Int>,
        existing: List<TextRange>,
        titles: TitleIndex,
    ): List<TextRange> = buildList {
        // Caller ranges outside the text or empty are dropped before merging.
        addAll(existing.filter { it.start >= 0 && it.end <= text.length && it.length > 0 })
        addAll(findBoilerplateRanges(text, lineStarts))
        addAll(findHeadingRanges(text, lineStarts, titles))
    }.mergeRanges()

    fun insertBreaks(
        text: String,
        lineStarts: List<Int>,
        from: Int,
        to: Int,
        ranges: List<TextRange>,
        separator: String = "\n",
    ): String {
        // Ranges that overlap [from, to) at all.
        val covering = ranges.filter { it.end > from && it.start < to }
        if (covering.isEmpty()) {
            return TextChunker.insertBreaks(text.slice(from until to), lineStarts, from, separator)
        }
        // Index i - from marks text position i; ranges are clipped to the slice.
        val excluded = BooleanArray(to - from)
        for (it in covering) {
            val start = maxOf(it.start, from)
            val end = minOf(it.end, to)
            for (i in start until end) excluded[i - from] = true
        }
        val breakAt = lineStarts.filterTo(HashSet()) { it > from && it < to }
        val out = StringBuilder(to - from)
        for (i in from until to) {
            if (excluded[i - from]) continue
            val c = text[i]
            // out.last() is the last kept character, so a separator can join text across a removed
            // range, and only between two non-whitespace characters.
            if (i in breakAt && out.isNotEmpty() && !out.last().isWhitespace() && !c.isWhitespace()) {
                out.append(separator)
            }
            out.append(c)
        }
        return out.toString()
    }

    /**
     * Uses the first occurrence of part and only ranges wholly inside it; with no line starts, the
     * separator is never added on this path.
     */
    fun cutAfterMatch(part: String, text: String, ranges: List<TextRange>): String {
        if (ranges.isEmpty()) return part
        val start = text.indexOf(part)
        if (start < 0) return part
        val contained = ranges.filter { it.start >= start && it.end <= start + part.length }
        return insertBreaks(text, emptyList(), start, start + part.length, contained, "\n")
    }

    /**
     * The same whitespace set as the lookahead in sentenceEndPattern.
     */
    private fun Char.isWhitespace(): Boolean =
        this.code in 0x09..0x0D || this == ' ' || this == '\u0085' || this == '\u00A0'
                || this == '\u1680' || this.code in 0x2000..0x200A
                || this == '\u2028' || this == '\u2029' || this == '\u202F'
                || this == '\u205F' || this == '\u3000'

    // 汉字、平假名、片假名、韩文与注音字母按 2 计，其他字母按 1 计
    private val cjkScripts = setOf(
        Character.UnicodeScript.HAN,
        Character.UnicodeScript.HIRAGANA,
        Character.UnicodeScript.KATAKANA,
        Character.UnicodeScript.HANGUL,
        Character.UnicodeScript.BOPOMOFO,
    )

    /**
     * Counts letters only, CJK letters double: "第1章 Intro" gives 2+2+5 = 9.
     */
    fun weightedLength(text: String): Int {
        var length = 0
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            i += Character.charCount(cp)
            if (!Character.isLetter(cp)) continue
            length += if (Character.UnicodeScript.of(cp) in cjkScripts) 2 else 1
        }
        return length
    }

    /**
     * Same count as weightedLength, but stops once it reaches 40.
     */
    fun partWeightIsSmall(part: String): Boolean {
        var length = 0
        var i = 0
        while (i < part.length) {
            val cp = Character.codePointAt(part, i)
            i += Character.charCount(cp)
            if (!Character.isLetter(cp)) continue
            length += if (Character.UnicodeScript.of(cp) in cjkScripts) 2 else 1
            if (length >= 40) return false    // 统计到 40 即可，无需遍历完整段落
        }
        return true
    }

    /**
     * Script full stops match anywhere; "!", "?", "…" and "." must come before whitespace, the end
     * or a closing quote or bracket, so "3.14" does not match. A period after a one-letter word
     * ("J.") does not match, but "Dr." does.
     */
    private val sentenceEndPattern = Regex(
        "[。！？｡‼⁇⁈⁉।॥۔؟։\u1362\u1367\u104b\u17d4\u0f0d]" +
            "|(?:[!?…]|(?<!^\\p{L})(?<![^\\p{L}]\\p{L})\\.)" +
            "(?=$|[\\t\\n\\u000B\\f\\r \\u0085\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\"'”’»)\\]）」』])",
    )

    fun containsTitleLine(part: String, title: String): Boolean {
        val expected = normalizeKey(title)
        if (expected.isEmpty() || weightedLength(part) >= 200) return false
        var found = false
        for (line in part.split("\n")) {
            val text = line.trim { it.isWhitespace() }
            val key = normalizeKey(text)
            if (key.isEmpty()) continue
            if (text.contains(copyrightPattern)) continue
            if (sentenceEndPattern.containsMatchIn(text)) return false
            if (titleKeyMatches(key, expected)) {
                found = true
            }
        }
        return found
    }

    /**
     * Example: expected "thehobbit" (9) and key "hobbit" (6): 6 ≥ 4 and 12 ≥ 9, so they match.
     */
    fun titleKeyMatches(key: String, expected: String): Boolean =
        key == expected || (expected.length >= 2 && key.contains(expected)) ||
            (key.length >= 4 && key.length * 2 >= expected.length && expected.contains(key))

    private val copyrightPattern = Regex(
        "(?i:©|copyright|all rights reserved|isbn|版权所有|版權所有|著作権|저작권)",
    )

    // Project Gutenberg 样板的起止标记
    private val gutenbergStartPattern = Regex(
        """\*{3}\s*START OF (?:THE|THIS) PROJECT GUTENBERG|\*END\*\s*THE SMALL PRINT""",
        RegexOption.IGNORE_CASE,
    )
    private val gutenbergEndPattern = Regex(
        """\*{3}\s*END OF (?:THE|THIS) PROJECT GUTENBERG|End of (?:the )?Project Gutenberg|START: FULL LICEN[CS]E""",
        RegexOption.IGNORE_CASE,
    )
    private val gutenbergNamePattern = Regex("""Project Gutenberg""", RegexOption.IGNORE_CASE)
    private val gutenbergTrademarkPattern = Regex(
        """Project Gutenberg(?:™|-tm\b|\(tm\))""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Each span runs from a line start to a line end, so surrounding text stays whole.
     */
    private fun findBoilerplateRanges(text: String, lineStarts: List<Int>): List<TextRange> {
        val ranges = mutableListOf<TextRange>()
        var end = text.length
        var transcriptionStart = 0

        gutenbergStartPattern.find(text)?.let { match ->
            val nameMatch = gutenbergNamePattern.find(text)
            // The first "Project Gutenberg" anywhere pulls the start back over the header above
            // the marker; minOf keeps the marker when the name appears only later.
            val start = minOf(nameMatch?.range?.first ?: match.range.first, match.range.first)
            transcriptionStart = lineEndAfter(text, lineStarts, match.range.last + 1)
            ranges += TextRange(lineStartBefore(text, lineStarts, start), transcriptionStart)
        }
        if (transcriptionStart < text.length) {
            gutenbergEndPattern.find(text, transcriptionStart)?.let { match ->
                val start = maxOf(transcriptionStart, lineStartBefore(text, lineStarts, match.range.first))
                end = start
                ranges += TextRange(start, text.length)
            }
        }

        // 剩余正文中成片出现的 ™ 标记视为样板，整块切除
        if (transcriptionStart < end) {
            // Only marks that end before the end span.
            val marks = gutenbergTrademarkPattern.findAll(text, transcriptionStart)
                .takeWhile { it.range.last < end }
                .toList()
            if (marks.size >= 3) {
                var start = maxOf(transcriptionStart, lineStartBefore(text, lineStarts, marks.first().range.first))
                // 离起点不足 1000 字符时从起点开始切除
                if (start - transcriptionStart < 1000) start = transcriptionStart
                // Cut only at one mark or more per 1000 characters: 3 marks over 2500 characters
                // are cut, over 4000 are not. toLong keeps the product from overflowing.
                if (marks.size.toLong() * 1000 >= end - start) {
                    ranges += TextRange(start, end)
                }
            }
        }
        return ranges
    }

    /**
     * The later of the newline-based start and the largest given line start at or before index; 0
     * when neither exists.
     */
    private fun lineStartBefore(text: String, lineStarts: List<Int>, index: Int): Int {
        val prev = if (index <= 0) 0 else text.lastIndexOf('\n', index - 1) + 1
        return maxOf(prev, lineStarts.filter { it <= index }.maxOrNull() ?: 0)
    }

    /**
     * The earlier of the next newline and the next given line start; the newline itself stays
     * outside the span.
     */
    private fun lineEndAfter(text: String, lineStarts: List<Int>, index: Int): Int {
        val next = text.indexOf('\n', index).let { if (it < 0) text.length else it }
        return minOf(next, lineStarts.filter { it > index }.minOrNull() ?: text.length)
    }

    /**
     * NFKC folds compatibility forms, then NFD splits off accents, which are dropped as
     * non-letters. "Chapter Ⅳ: Café" becomes "chapterivcafe".
     */
    fun normalizeKey(text: String): String {
        val nfkc = Normalizer.normalize(text, Normalizer.Form.NFKC)
        val decomposed = Normalizer.normalize(nfkc.lowercase(), Normalizer.Form.NFD)
        val out = StringBuilder(decomposed.length)
        var i = 0
        while (i < decomposed.length) {
            val cp = Character.codePointAt(decomposed, i)
            i += Character.charCount(cp)
            val type = Character.getType(cp)
            if (Character.isLetter(cp) || type == Character.DECIMAL_DIGIT_NUMBER.toInt()) {
                out.appendCodePoint(cp)
            }
        }
        return out.toString()
    }

    /**
     * Normalized once so they compare directly with line keys.
     */
    private val tocTitles = listOf(
        "Contents", "Table of Contents",
        "Content", "目录", "目錄", "目次", "もくじ", "차례", "목차",
        "Inhalt", "Inhaltsverzeichnis", "Table des matières", "Sommaire", "Índice",
        "Contenido", "Contenidos", "Sumário", "Sommario", "Inhoud",
        "Innehåll", "Indholdsfortegnelse", "Innhold", "Sisällys", "Sisällysluettelo",
        "Spis treści", "Obsah", "Содержание", "Оглавление",
        "Περιεχόμενα", "İçindekiler", "Mục lục", "สารบัญ",
        "Fihrist", "فهرس", "المحتويات", "תוכן העניינים",
    ).map { normalizeKey(it) }.toSet()

    /**
     * Keywords need whitespace and a following token. Roman numerals are case-sensitive so
     * ordinary words like "mix." do not match.
     */
    private val chapterHeadingPattern = Regex(
        "^(" +
            "(?:" +
                "(?:chapter|chap\\.|part|book|volume|vol\\.|section|canto|letter|stave|act|scene|" +
                    "chapitre|partie|livre|kapitel|teil|buch|capítulo|capitulo|capitolo|parte|libro|" +
                    "hoofdstuk|deel|rozdział|część|bölüm|chương|глава|часть|книга|том)\\s+\\S+" +
                "|第\\s*[0-9０-９一二三四五六七八九十百千〇零两]+\\s*[章回节節部篇卷巻話话幕集]" +
            ")" +
            "|[一二三四五六七八九十百]+[、．.]\\s*\\S" +  // 汉字数字序号标题，如“一、”
            "|(?-i:[IVXLCDM]+[.:)]\\s+\\S)" +  // 罗马数字章号
        ")",
        RegexOption.IGNORE_CASE,
    )

    // 独占一行的编号（阿拉伯或罗马数字）
    private val numberedHeadingPattern = Regex("^(?:[0-9０-９]+|[IVXLCDM]+)[.)．]?$")

    // 识别目录与章节标题成片出现的区域
    private fun findHeadingRanges(
        text: String,
        lineStarts: List<Int>,
        titles: TitleIndex,
    ): List<TextRange> {
        // 候选行边界：给定的行首与文本中的换行位置
        val boundaries = (lineStarts.filter { it in 1 until text.length } +
            text.indices.filter { text[it] == '\n' }.map { it + 1 }).toSortedSet()
        // 候选行 = 边界之间的文本（trim 两端空白）
        val segments = mutableListOf<SectionCandidate>()
        // Start of the line being cut; each boundary ends one line and starts the next.
        var segStart = 0
        (boundaries + text.length).forEach { boundary ->
            var start = segStart
            var end = boundary
            while (start < end && text[start].isWhitespace()) start++
            while (end > start && text[end - 1].isWhitespace()) end--
            segStart = boundary
            if (start >= end) return@forEach
            val token = text.substring(start, end)
            val key = normalizeKey(token)
            if (key.isEmpty()) return@forEach
            // Contents titles are never counted as headings.
            val isKnown = key in tocTitles
            val heading = !isKnown && token.length <= 80 && (
                chapterHeadingPattern.containsMatchIn(token) ||
                    numberedHeadingPattern.matches(token) ||
                    titles.matchesKnownTitle(key)
                )
            segments.add(SectionCandidate(start, end, isKnown, heading))
        }
        // 连续的候选行成组：标题行至少 5 个，或目录标题之后至少 2 个标题行
        val ranges = mutableListOf<TextRange>()
        // Blank lines were never added, so they do not split a group; any plain text line does.
        var g = 0
        while (g < segments.size) {
            if (!segments[g].known && !segments[g].heading) { g++; continue }
            val groupStart = g
            while (g < segments.size && (segments[g].known || segments[g].heading)) g++
            val group = segments.subList(groupStart, g)
            val firstKnown = group.indexOfFirst { it.known }
            val headingsAfterKnown =
                if (firstKnown >= 0) group.drop(firstKnown + 1).count { it.heading } else 0
            val headings = group.count { it.heading }
            // Example: "Contents", "Chapter 1", "Chapter 2" gives two headings after the title and
            // is cut from "Contents" to the end of "Chapter 2".
            if (headings >= 5 || headingsAfterKnown >= 2) {
                ranges.add(TextRange(group.first().start, group.last().end))
            }
        }
        return ranges
    }

    private fun List<TextRange>.mergeRanges(): List<TextRange> {
        val out = mutableListOf<TextRange>()
        for (r in sortedWith(RangeStartOrder())) {
            val last = out.lastOrNull()
            // A range starting exactly at the last end merges too: [0,10), [10,15), [12,30) become
            // [0,30).
            if (last == null || r.start > last.end) out.add(r)
            else out[out.lastIndex] = TextRange(last.start, maxOf(last.end, r.end))
        }
        return out
    }
}
