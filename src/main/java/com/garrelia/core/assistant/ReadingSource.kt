/*
 * Exposes a PageTextCache through a small page-text interface: create wraps the cache in a private
 * adapter, and every member forwards to the cache on each call, so nothing is stored. Nullable
 * strings from the cache become empty strings.
 */
package com.garrelia.core.assistant

import com.garrelia.core.media.PageTextCache
import com.garrelia.core.reader.TextRange

/** Read access to the page text of a book. */
interface ReadingSource {
    val length: Int
    val isVertical: Boolean

    val text: String

    /** One page's text with its break positions and readings. */
    fun segment(page: Int): ReadingSegment

    fun reading(page: Int): String
    fun rubyText(page: Int): String

    /**
     * Plain class rather than a data class, so two segments with equal contents are not equal.
     */
    class ReadingSegment(
        val text: String,
        val breaks: List<Int>,
        val readings: List<TextRange>,
    )

    companion object {
        fun create(pages: PageTextCache): ReadingSource = ReadingSourceAdapter(pages)

        private class ReadingSourceAdapter(
            private val source: PageTextCache,
        ) : ReadingSource {

            override val length: Int get() = source.pageCount
            // Taken from the cache's isPaged result.
            override val isVertical: Boolean get() = source.isPaged()
            // The cache's resolved key, or an empty string when that key is null.
            override val text: String get() = source.resolvedKey.orEmpty()

            override fun segment(page: Int): ReadingSegment {
                val text = source.loadPage(page)
                // Word start offsets become breaks, and each run's start and end are copied into a
                // new TextRange.
                return ReadingSegment(
                    text = text.text,
                    breaks = text.wordStarts,
                    readings = text.runs.map { TextRange(it.start, it.end) },
                )
            }

            override fun reading(page: Int): String = source.getPageText(page).orEmpty()
            // Both fall back to an empty string when the cache returns null for the page.
            override fun rubyText(page: Int): String = source.getPageKey(page).orEmpty()
        }
    }
}
