/*
 * Parses one book block into annotation items; any throwable from parsing yields an empty list.
 */
package com.garrelia.desktop

import com.garrelia.core.epub.Book
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.runSuspend(book: Book, index: Int): List<AnnotationItem> =
    try { HtmlTextParser.parseBlockAt(book, index) } catch (e: Throwable) { emptyList() }
