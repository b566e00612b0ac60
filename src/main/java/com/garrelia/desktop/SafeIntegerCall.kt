package com.garrelia.desktop

import com.garrelia.core.epub.Book
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that returns the value of [HtmlTextParser.findTextOffset] for the given book,
 * index and name, or null when the call throws.
 */
internal suspend fun CoroutineScope.safeIntegerCall(book: Book, i: Int, s1: String): Int? =
    runCatching { HtmlTextParser.findTextOffset(book, i, s1) }.getOrNull()
