package com.garrelia.desktop

import com.garrelia.core.epub.Book
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that loads the blocks of [book] at index [i] through
 * [HtmlTextParser.parseBlockAt]; returns an empty list when the call throws.
 */
internal suspend fun CoroutineScope.suspendListLoader(book: Book, i: Int): List<AnnotationItem> = runCatching {
    // Any failure yields an empty list, so callers cannot tell failure from empty content.
    HtmlTextParser.parseBlockAt(book, i)
}.getOrDefault(emptyList())
