/*
 * Serializable wrapper for a list of books, where a missing list decodes as empty.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class ListedBooks(val books: List<ReadersBook> = emptyList())
