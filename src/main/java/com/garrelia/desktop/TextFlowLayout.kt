package com.garrelia.desktop

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import kotlin.math.floor
import kotlin.math.min

/**
 * Lays a chapter's blocks onto discrete pages under a HEIGHT budget, splitting a text block across
 * a page
 * boundary at a LINE boundary (never mid-line).
 *
 * Word-blocks flow line-by-line through the measurer (breaking across pages). A heading is not
 * STRANDED at a page end: when the heading and the first line of the following text block would not
 * fit on the current page, but do fit on a fresh one, the heading moves to the next page. Rules, note
 * cards and book-images are indivisible; a book-image is scaled to its column and, when taller than a
 * page, shrunk to fit rather than split.
 */
object TextFlowLayout {
    /** Measure [block] wrapped to [width] px. */
    fun interface LineMeasurer {
        fun lines(block: TextBlock.Words, width: Int): LineLayoutInfo
    }

    /** The standard measurer: [TextStyleFactory.spanStyle]-styled text at [base]/[serif], wrapped to the
     *  given width (at least 1 px). */
    fun lineMeasurer(measurer: TextMeasurer, base: TextStyle, serif: Boolean): LineMeasurer =
        LineMeasurer { lineBlock, width ->
            val lr = measurer.measure(
                lineBlock.text,
                TextStyleFactory.styleFor(lineBlock, base, serif),
                constraints = Constraints(maxWidth = width.coerceAtLeast(1)),
            )
            // Line geometry is copied into plain arrays; text with no lines yields empty ones.
            val n = lr.lineCount
            val tops = FloatArray(n) { lr.getLineTop(it) }
            val bottoms = FloatArray(n) { lr.getLineBottom(it) }
            val starts = IntArray(n) { lr.getLineStart(it) }
            LineLayoutInfo(tops, bottoms, starts, lineBlock.text.length)
        }

    /** Lay [chapterBlocks] onto pages [pageHeight] px tall in a column [blockWidth] px wide (see the
     *  object doc for the flow rules). [gap] separates blocks on a page (half of it before a note card).
     *  [maxScale] caps the enlargement of a picture that declares no width; a declared width (a share of
     *  the column, or CSS px × [cssBase]) is used as is and only shrunk to fit the column and the page.
     *  [chapter] and [chapterTag] are carried into the returned [ChapterLayout]. [noteHeight] sizes a
     *  note card at the given width; null leaves the card out. */
    fun layout(
        chapter: Int,
        chapterBlocks: List<TextBlock>,
        blockWidth: Int,
        pageHeight: Int,
        gap: Float,
        measurer: LineMeasurer,
        listIndentPx: (TextBlock.Words) -> Int,
        pictureSize: (TextBlock.Picture) -> Pair<Int, Int>?,
        maxScale: Float,
        ruleHeight: Float,
        chapterTag: Any?,
        cssBase: Float,
        noteHeight: (NoteCardBlock, Int) -> Float?,
    ): ChapterLayout {
        // Clamp to 1 px so a zero or negative size still gives a valid measuring width and finite
        // picture factors.
        val blockWidth = blockWidth.coerceAtLeast(1)
        val pageHeight = pageHeight.coerceAtLeast(1).toFloat()
        // [gap] separates blocks on a page; the lines of one block are packed tightly, and every page
        // starts flush at the top.
        val pages = mutableListOf<List<PageSlice>>()
        // Keyed by block index; the heading lookahead shares it, so no text block is measured
        // twice.
        val memo = HashMap<Int, LineLayoutInfo>()
        var cur = mutableListOf<PageSlice>()
        var used = 0f

        /** Close the open page; an empty page is dropped. */
        fun flushPage() {
            if (cur.isNotEmpty()) pages.add(cur)
            cur = mutableListOf()
            used = 0f
        }

        /** The lines of the word-block at [at], measured once at the column width less its list indent. */
        fun measured(at: Int, words: TextBlock.Words): LineLayoutInfo =
            memo.getOrPut(at) { measurer.lines(words, blockWidth - listIndentPx(words)) }

        for (index in chapterBlocks.indices) {
            when (val block = chapterBlocks[index]) {
            is TextBlock.Picture -> {
                // A picture with no known size is skipped; one with a zero or negative side also
                // gets no slice.
                val (naturalWidth, naturalHeight) = pictureSize(block) ?: continue
                if (naturalWidth > 0 && naturalHeight > 0) {
                    val declared = when (val extent = block.width) {
                        is Extent.Share -> extent.of * blockWidth
                        is Extent.Css -> extent.pixels * cssBase
                        null -> null
                    }
                    val factor = if (declared != null) {
                        // A declared width is only shrunk: e.g. natural 800×600, column 400, page
                        // 500, share 0.5 gives min(0.25, 0.5, 0.83) = 0.25, so 200×150.
                        min(declared / naturalWidth, min(blockWidth.toFloat() / naturalWidth, pageHeight / naturalHeight))
                    } else {
                        // Without one the picture fills the column, bounded by the page and
                        // maxScale: 100×50, column 400, page 600, maxScale 2 gives 200×100.
                        min(blockWidth.toFloat() / naturalWidth, min(pageHeight / naturalHeight, maxScale))
                    }
                    val lineWidth = floor(naturalWidth * factor)
                    val sliceHeight = floor(naturalHeight * factor)
                    var top = if (cur.isEmpty()) 0f else used + gap
                    // The 0.5 px slack absorbs float rounding; an item that opens a page is placed
                    // there even when too tall.
                    if (top + sliceHeight > pageHeight + 0.5f && cur.isNotEmpty()) { flushPage(); top = 0f }
                    cur.add(PageSlice(index, -1, -1, top, sliceHeight, width = lineWidth))
                    used = top + sliceHeight
                }
            }
            is NoteCardBlock -> {
                noteHeight(block, blockWidth)?.let { natural ->
                    val cardHeight = min(natural, pageHeight)
                    var top = if (cur.isEmpty()) 0f else used + gap * 0.5f
                    if (top + cardHeight > pageHeight + 0.5f && cur.isNotEmpty()) { flushPage(); top = 0f }
                    cur.add(PageSlice(index, -1, -1, top, cardHeight))
                    used = top + cardHeight
                }
            }
            TextBlock.Rule -> {
                var top = if (cur.isEmpty()) 0f else used + gap
                if (top + ruleHeight > pageHeight + 0.5f && cur.isNotEmpty()) { flushPage(); top = 0f }
                cur.add(PageSlice(index, -1, -1, top, ruleHeight))
                used = top + ruleHeight
            }
            is TextBlock.Words -> {
                val ilines = measured(index, block)
                if (ilines.lineCount == 0) continue
                // Keep-with-next: a heading that, together with the first line of a following text
                // block, would overflow the current page but fits on a fresh one starts a new page.
                val level = block.level
                if (level in 1..6 && cur.isNotEmpty()) {
                    val headerH = ilines.bottoms.last() - ilines.tops.first()
                    // Only a directly following text block counts; otherwise the heading is tested
                    // alone.
                    val next = chapterBlocks.getOrNull(index + 1) as? TextBlock.Words
                    val nextLayout = next?.let { measured(index + 1, it) }
                    val nextH = if (nextLayout != null && nextLayout.lineCount > 0) gap + nextLayout.bottoms[0] - nextLayout.tops[0] else 0f
                    // The second test keeps a heading in place when even a fresh page could not
                    // hold it with the next line; there is no 0.5 px slack here.
                    if (used + gap + headerH + nextH > pageHeight && headerH + nextH <= pageHeight) flushPage()
                }
                // Lay the block's lines onto pages; its first line is preceded by [gap] unless it opens a
                // page, and after a page break the rest continues at the top of the next page.
                var i = 0
                while (i < ilines.lineCount) {
                    val offset = if (cur.isEmpty()) 0f else used + (if (i == 0) gap else 0f)
                    val top = ilines.tops[i]
                    // When not even one line fits, close the page and retry; on an empty page the line
                    // is taken anyway, clipped to the page height.
                    var last = i - 1
                    // Greedy: grow the run while the span from line i's top to the next line's
                    // bottom still fits.
                    while (last + 1 < ilines.lineCount && offset + (ilines.bottoms[last + 1] - top) <= pageHeight + 0.5f) last++
                    if (last < i) { if (cur.isNotEmpty()) { flushPage(); continue }; last = i }
                    val sliceHeight = min(ilines.bottoms[last] - top, pageHeight - offset)
                    cur.add(PageSlice(index, i, last, offset, sliceHeight, top))
                    used = offset + sliceHeight
                    i = last + 1
                    if (i < ilines.lineCount) flushPage()
                }
            }
            }
        }
        flushPage()
        // A chapter with nothing to show still has one empty page.
        if (pages.isEmpty()) pages.add(emptyList())
        return ChapterLayout(chapter, chapterBlocks, pages, memo, chapterTag)
    }
}
