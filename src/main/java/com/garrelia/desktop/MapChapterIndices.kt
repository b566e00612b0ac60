/*
 * Builds a page position map from word counts, with one count per spine chapter in spine order.
 */
package com.garrelia.desktop

import com.garrelia.core.epub.Book
import com.garrelia.core.epub.PagePositionMap
import kotlinx.coroutines.CoroutineScope

class MapChapterIndices(private val book: Book) {
    suspend fun runSuspend(scope: CoroutineScope): PagePositionMap {
        val counts = book.spine.map { chapter ->
            runCatching {
                // A missing resource or a count that throws gives 0, so the counts stay aligned
                // with the spine.
                book.getResource(chapter.path)?.let { PagePositionMap.WordCounter.countWords(it.data) }
            }.getOrNull() ?: 0
        }
        return PagePositionMap(counts)
    }
}
