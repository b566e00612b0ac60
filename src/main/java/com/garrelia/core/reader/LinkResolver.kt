package com.garrelia.core.reader

import com.garrelia.core.markup.PageRect
import com.garrelia.core.search.FoldedTextIndex
import com.garrelia.core.search.SearchIndex
import com.garrelia.core.search.TextPassage
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.ensureActive

object LinkResolver {
    data class Link(
        val rect: PageRect,
        val page: Int? = null,
        val url: String? = null
    )

    /**
     * Rotates a link's bounding rectangle from the canonical (unrotated) coordinate
     * space into the coordinate space of one rotation of the page.
     */
    fun rotateRect(rect: PageRect, bounds: PageRect, rotation: Int): PageRect {
        /**
         * Height is passed as w and width as h. After a quarter turn these are the rotated page's
         * width and height, and cases 1-3 rely on that.
         */
        val p1 = rotatePoint(bounds, rotation, bounds.height, bounds.width, rect.minX, rect.minY)
        val p2 = rotatePoint(bounds, rotation, bounds.height, bounds.width, rect.maxX, rect.maxY)
        /**
         * Rotation can swap which corner is smaller, so both axes are re-sorted into min and max.
         */
        return PageRect(
            minX = min(p1.first, p2.first), minY = min(p1.second, p2.second),
            maxX = max(p1.first, p2.first), maxY = max(p1.second, p2.second)
        )
    }

    private fun rotatePoint(
        bounds: PageRect, rotation: Int, w: Double, h: Double, x: Double, y: Double
    ): Pair<Double, Double> {
        val dx = x - bounds.minX  // distance from the left edge
        // The output origin is the top-left with y growing downward.
        val dy = bounds.maxY - y  // distance from the top edge (y is inverted)
        return when (rotation.normalizeRotation()) {
            1 -> Pair(w - dy, dx)
            2 -> Pair(h - dx, w - dy)
            3 -> Pair(dy, h - dx)
            else -> Pair(dx, dy)
        }
    }

    /**
     * Degrees map to quarter turns 0..3: -90 gives 3 and 450 gives 1. Non-multiples truncate
     * toward zero, so 100 gives 1.
     */
    private fun Int.normalizeRotation(): Int = (((this / 90) % 4) + 4) % 4

    /**
     * Builds a [Link] from a raw anchor: a target page inside the document becomes a
     * page link, an outside href becomes a URL link; anything else yields null.
     */
    fun createLink(rect: PageRect, targetPage: Int?, href: String?, pageCount: Int): Link? {
        // A target page outside 0 until pageCount returns null without falling back to href.
        targetPage?.let { page ->
            if (page < 0 || page >= pageCount) return null
            return Link(rect = rect, page = page)
        }

        val raw = href?.trim()
        // A blank or whitespace-only href gives no link.
        if (raw.isNullOrEmpty()) return null

        // Let the EPUB-side resolver classify same-document vs outside targets; outside
        // targets become openable URLs, anything else is not a resolvable link here.
        return when (val target = com.garrelia.core.epub.LinkResolver.resolve(raw, "")) {
            is com.garrelia.core.epub.Link.Outside ->
                Link(rect = rect, url = target.url)
            else -> null
        }
    }

    /** Finds the topmost link whose rect, grown by the tolerance, contains the tap point. */
    fun findLinkAt(links: List<Link>, tapX: Double, tapY: Double, tolerance: Double = 0.0): Link? {
        // Later annotations paint above earlier ones.
        return links.lastOrNull { it.rect.inset(-tolerance).contains(tapX, tapY) }
    }

    /**
     * Finds the range of a match in a text. Selects the match occurrence nearest
     * to the expected index.
     */
    fun findMatchRange(text: String, query: String, nearIndex: Int): IntRange? {
        // An empty query never matches.
        val length = query.length
        if (length == 0) return null

        // Fast path: the expected index is on a case-insensitive match.
        if (
            nearIndex >= 0 &&
            nearIndex + length <= text.length &&
            text.regionMatches(nearIndex, query, 0, length, ignoreCase = true)
        ) {
            return nearIndex until (nearIndex + length)
        }

        // Slow path: scan the text, preferring the match nearest the expected index
        val index = FoldedTextIndex(text)
        // The comparison is strict, so on a tie the earlier match stays. With nearIndex 10 and
        // matches at 5 and 15, 5 wins.
        var best: TextRange? = null
        var searchStart = 0
        while (searchStart < text.length) {
            val range = index.find(query, startOffset = searchStart) ?: break

            val candidate = best
            if (
                candidate == null ||
                kotlin.math.abs(candidate.start - nearIndex) >
                kotlin.math.abs(range.start - nearIndex)
            ) {
                best = range
            }
            // The scan resumes after the match, or one past its start if the match is empty, so
            // the loop always advances.
            searchStart = maxOf(range.end, range.start + 1)
        }
        // The exclusive end becomes the last index of the IntRange.
        return best?.let { it.start until it.end }
    }

    /** Computes a target scroll offset that puts a y point a third of the way down the viewport */
    fun computeScrollOffset(pointY: Double, contentHeight: Double, viewportHeight: Double): Double =
        if (contentHeight <= viewportHeight) 0.0
        else maxOf(0.0, pointY - viewportHeight / 3.0)

    /** Splits every page's text into passages, checking for cancellation before each page. */
    suspend fun searchPages(
        pageCount: Int,
        pageText: (Int) -> String
    ): List<TextPassage> {
        val passages = mutableListOf<TextPassage>()
        for (pageIndex in 0 until pageCount) {
            // ensureActive throws on cancellation before the next page's text is read, so partial
            // passages are never returned.
            coroutineContext.ensureActive()
            val text = pageText(pageIndex)
            passages += SearchIndex.splitPassages(
                text,
                pageIndex,
                null,
                null,
            )
        }
        return passages
    }
}
