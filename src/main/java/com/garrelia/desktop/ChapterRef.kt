/*
 * Translates between positions in a laid-out chapter: page indexes, block and line pairs, and text
 * offsets. Each page lists slices that name a block and a span of its lines, and `lines` supplies
 * each block's line layout. `findPageForOffset` chains `findBlockOffset` into `findPageIndex`, and
 * `getRangeForPage` turns a page back into an offset span through each Words block's `places`.
 */
package com.garrelia.desktop

class ChapterRef(
    val chapter: Int,
    val blocks: List<AnnotationItem>,
    val pages: List<List<PageSlice>>,
    private val lines: Map<Int, LineLayoutInfo>,
    val key: Any?
) {
    val pageCount get() = pages.size

    fun locatePage(index: Int): Pair<Int, Int> {
        // The index is clamped to the page range, so with no pages `getOrNull(0)` gives null and
        // the result is 0 to 0.
        val page = pages.getOrNull(index.coerceIn(0, maxOf(pageCount - 1, 0)))
        val first = page?.firstOrNull() ?: return 0 to 0
        // Uses the `starts` entry at the slice's first line, or 0 when the block has no layout or
        // that entry is missing.
        val line = if (first.hasFirstLine) lines[first.block]?.starts?.getOrElse(first.firstLine) { 0 } ?: 0 else 0
        return first.block to line
    }

    fun findPageIndex(block: Int, line: Int = 0): Int {
        pages.forEachIndexed { idx, page ->
            for (item in page) {
                if (item.block < block) continue
                // A slice of a later block means the wanted block ends before this page, so this
                // page is the answer.
                if (item.block > block) return idx
                if (!item.hasFirstLine) return idx
                val range = lines[block]?.lineRange(item.firstLine, item.lastLine) ?: return idx
                // The line lies past this item and the block goes on beyond it: keep searching.
                if (line >= range.last + 1 && item.lastLine != (lines[block]?.lineCount ?: 0) - 1) continue
                return idx
            }
        }
        // Reached only when nothing matches, and then it falls back to the last page.
        return maxOf(pageCount - 1, 0)
    }

    fun getLineRange(block: Int): IntRange {
        val first = pages.indexOfFirst { p -> p.any { it.block == block } }
        // A block on no page collapses to the single page that `findPageIndex` picks.
        if (first < 0) return findPageIndex(block).let { IntRange(it, it) }
        val last = (pages.size - 1 downTo 0).firstOrNull { idx -> pages[idx].any { it.block == block } } ?: first
        return IntRange(first, last)
    }

    fun findBlockOffset(offset: Int): Pair<Int, Int> {
        for ((index, item) in blocks.withIndex()) {
            val tb = item as? TextBlock.Words ?: continue
            val places = tb.places ?: continue
            if (places.isNotEmpty() && places.last() >= offset) {
                val line = places.indexOfFirst { it >= offset }
                return index to maxOf(line, 0)
            }
        }
        return maxOf(blocks.size - 1, 0) to 0
    }

    fun findPageForOffset(offset: Int): Int {
        val (block, line) = findBlockOffset(offset)
        return findPageIndex(block, line)
    }

    fun getRangeForPage(page: Int): IntRange? {
        var start: Int? = null
        var end: Int? = null
        val items = pages.getOrNull(page) ?: return null
        for (item in items) {
            if (!item.hasFirstLine) continue
            val tb = blocks.getOrNull(item.block) as? TextBlock.Words ?: continue
            val places = tb.places ?: continue
            val range = lines[item.block]?.lineRange(item.firstLine, item.lastLine) ?: continue
            for (line in range) {
                val value = places.getOrNull(line) ?: continue
                // Negative places are skipped, so the span runs from the first to the last
                // non-negative place on the page.
                if (value < 0) continue
                if (start == null) start = value
                end = value
            }
        }
        return if (start != null && end != null) IntRange(start, end) else null
    }
}

/** A chapter laid out on pages. */
typealias ChapterLayout = ChapterRef
