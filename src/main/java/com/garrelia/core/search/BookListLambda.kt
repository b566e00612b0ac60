/*
 * Hands back the book list it was built with, unchanged, on each call.
 */
package com.garrelia.core.search

import com.garrelia.core.model.BookRecord

internal class BookListLambda(private val books: List<BookRecord>) {
    suspend fun invokeWith(): List<BookRecord> {
        return books
    }
}
