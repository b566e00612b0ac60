/*
 * Book lookup contract: searchBooks returns ClubCopyKey values, which suspending fetchDetails
 * (nullable result) and loadNotes both accept.
 */
package com.garrelia.core.readers

import com.garrelia.core.model.ReadingNote

interface ReaderRepository {

    fun searchBooks(query: String): List<ClubCopyKey>

    suspend fun fetchDetails(book: ClubCopyKey): ChapterIndex?

    fun loadNotes(book: ClubCopyKey): List<ReadingNote>
}
