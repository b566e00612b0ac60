package com.garrelia.core.reader

/** Access to books and their text. */
interface ReaderSource {
    /** Loads a book's chapters, keyed by index. */
    suspend fun loadChapters(book: BookInfo, indices: List<Int>?): Map<Int, ChapterText>
    /**
     * Suspends like loadChapters, so it can only be called from a coroutine.
     */
    suspend fun matchStrings(kinds: List<String>, a: String, b: String): List<String>
}
