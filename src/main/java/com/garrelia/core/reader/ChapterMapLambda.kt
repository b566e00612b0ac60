/*
 * Binds a loader to one book so that its index-keyed chapter map loads on demand.
 */
package com.garrelia.core.reader

import kotlinx.coroutines.CoroutineScope

class ChapterMapLambda(
    private val loader: ParallelTextLoader,
    private val book: BookInfo,
) {
    suspend fun invokeWith(scope: CoroutineScope): Map<Int, ChapterText> = loader.loadPages(book, null)
}
