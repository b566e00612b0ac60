package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

/** Width-to-height ratio of a page. */
internal suspend fun CoroutineScope.runAsync(pageSource: PageSource, page: Int): Float =
    try {
        // Any failure reading the size yields the fixed fallback ratio instead of throwing.
        val size = pageSource.getPageSize(page)
        (size.first / size.second).toFloat()
    } catch (_: Throwable) {
        0.7071f // Fallback when the page size can't be read.
    }
