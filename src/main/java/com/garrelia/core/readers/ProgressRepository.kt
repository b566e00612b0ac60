package com.garrelia.core.readers

import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ReadingProgress

/**
 * Stores where the reader is in a book, and the notes kept for it.
 */
interface ProgressRepository {
    /**
     * Of these members, only the book list suspends.
     */
    suspend fun getBooks(): List<SyncHeld>
    /**
     * Null when the book has no saved place yet.
     */
    fun getProgress(held: SyncHeld): ReadingProgress?
    fun saveProgress(held: SyncHeld, progress: ReadingProgress)

    /**
     * The word sync this repository offers, if any; null by default.
     */
    val wordSync: VocabularySync? get() = null
    /**
     * The notes held for a book.
     */
    fun getNotes(held: SyncHeld): List<ReadingNote>
    fun getTimestamps(held: SyncHeld): Map<String, Long>
    fun addNote(held: SyncHeld, note: ReadingNote)
    fun removeNote(held: SyncHeld, key: String)
}
