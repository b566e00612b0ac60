/*
 * Checks how ReadersSync.applyChanges merges incoming place and note changes into a book's local
 * state. Library is an in-memory repository whose progress, notes and deletion timestamps the
 * tests read back after each call. Every call passes a map from the book's work key to the held
 * copies, so a change for any other key finds no book. Each applyChanges result is the number of
 * changes it applied. A last test checks the JSON form of a change.
 */
package com.garrelia.core.readers

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ReadingProgress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The sync decisions: which incoming place or note wins over the local one.
 */
class ReadersSyncTest {
    private val ref = BookRef("Books", "hash-1", "A Book")
    private val held = SyncHeld("book-1", BookFormat.epub, "EPUB", ref)
    private val sync = ReadersSync(ReadersClient(), "This Device")

    /** One book's place and notes, kept in memory. */
    private class Library(var progress: ReadingProgress?, notes: List<ReadingNote> = emptyList()) : ProgressRepository {
        val notes = notes.toMutableList()
        val timestamps = mutableMapOf<String, Long>()
        override suspend fun getBooks(): List<SyncHeld> = emptyList()
        // With no saved place, a zero-time progress is returned, so any incoming place is newer.
        override fun getProgress(held: SyncHeld): ReadingProgress = progress ?: ReadingProgress(updatedAt = 0)
        override fun saveProgress(held: SyncHeld, progress: ReadingProgress) { this.progress = progress }
        override fun getNotes(held: SyncHeld): List<ReadingNote> = notes
        override fun getTimestamps(held: SyncHeld): Map<String, Long> = timestamps
        // A note is replaced by removing any note with the same id before adding it, so ids stay
        // unique.
        override fun addNote(held: SyncHeld, note: ReadingNote) { notes.removeAll { it.id == note.id }; notes += note }
        override fun removeNote(held: SyncHeld, key: String) { notes.removeAll { it.id == key } }
    }

    /**
     * Each place change has scroll 0.25 and a chosen page and time.
     */
    private fun placeChange(page: Int, at: Long) = SyncChange.fromProgress(ref, ReadingProgress(page = page, scroll = 0.25, updatedAt = at))

    private fun note(id: String, text: String, at: Long) =
        ReadingNote(id = id, bookId = "book-1", format = BookFormat.epub, text = text, createdAt = at, updatedAt = at)

    @Test
    fun `an incoming place wins only when it is newer than the local one`() {
        val library = Library(ReadingProgress(page = 3, updatedAt = 2_000_000))
        val books = mapOf(ref.workKey to listOf(held))
        // An incoming place with the same time as the local one (2_000_000) is not applied, and
        // page 3 stays.
        assertEquals(0, sync.applyChanges(listOf(placeChange(9, 2_000_000)), library, books))
        assertEquals(3, library.progress?.page)
        // The newer time wins, and both its page and its time are stored.
        assertEquals(1, sync.applyChanges(listOf(placeChange(9, 3_000_000)), library, books))
        assertEquals(9, library.progress?.page)
        assertEquals(3_000_000, library.progress?.updatedAt)
        // A change for a book not held here applies nothing.
        assertEquals(0, sync.applyChanges(listOf(SyncChange.fromProgress(BookRef("Books", "other", ""), ReadingProgress(page = 1, updatedAt = 9_000_000))), library, books))
    }

    @Test
    fun `notes are added, replaced and deleted newest first`() {
        val library = Library(null, listOf(note("n1", "old", 1_000_000)))
        val books = mapOf(ref.workKey to listOf(held))
        val newer = SyncChange.fromNote(ref, note("n1", "new", 2_000_000))
        // The incoming note replaces the local one with the same id because its time, 2_000_000,
        // is later than 1_000_000.
        assertEquals(1, sync.applyChanges(listOf(newer), library, books))
        assertEquals("new", library.notes.single().text)
        // A tombstone older than the local note leaves it; a newer one deletes it.
        assertEquals(0, sync.applyChanges(listOf(SyncChange.fromNoteRef(ref, "n1", 1_500_000)), library, books))
        assertEquals(1, sync.applyChanges(listOf(SyncChange.fromNoteRef(ref, "n1", 2_500_000)), library, books))
        assertEquals(emptyList(), library.notes)
        // A local deletion mark at or after the change keeps a deleted note from coming back.
        library.timestamps["n2"] = 3_000_000
        // The deletion mark equals the change's time of 3_000_000, and that is enough to refuse
        // n2. n3 has no mark and is added.
        assertEquals(0, sync.applyChanges(listOf(SyncChange.fromNote(ref, note("n2", "back", 3_000_000))), library, books))
        assertEquals(1, sync.applyChanges(listOf(SyncChange.fromNote(ref, note("n3", "fresh", 3_000_000))), library, books))
        assertEquals(listOf("n3"), library.notes.map { it.id })
    }

    @Test
    fun `changes travel without their sequence and device`() {
        // Sequence and device are set so the test can show that the JSON leaves them out.
        val change = placeChange(2, 1_000).copy(seq = 9, device = "d")
        val json = change.toJsonObject()
        assertNull(json["seq"])
        assertNull(json["device"])
        assertTrue(json.keys.containsAll(listOf("library", "hash", "title", "kind", "id", "changedAt", "body")))
        // The change time comes from the progress's updatedAt of 1000.
        assertEquals(1_000, change.changedAtMillis())
    }
}
