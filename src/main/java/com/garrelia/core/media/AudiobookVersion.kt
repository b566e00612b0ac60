/*
 * Pairs each book record with one of its files under a titled version, and checks membership by
 * record id.
 */
package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord

data class AudiobookVersion(
    val id: String,
    val title: String,
    val members: List<Pair<BookRecord, BookFile>>,
) {
    fun containsBook(record: BookRecord): Boolean = members.any { it.first.id == record.id }
}
