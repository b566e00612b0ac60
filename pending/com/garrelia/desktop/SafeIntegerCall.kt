package com.garrelia.desktop

import com.garrelia.core.epub.Book
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that returns the value of [ContentLoader.loadText] for the given book,
 * index and name, or null when the call throws.
 */
internal suspend fun CoroutineScope.safeIntegerCall(book: Book, i: Int, s1: String): Int? =
    runCatching { ContentLoader.loadText(book, i, s1) }.getOrNull()
