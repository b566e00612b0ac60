package com.garrelia.desktop

import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.epub.PagePositionMap
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgress
import com.garrelia.core.reader.PageLabelFormatter
import com.garrelia.core.readers.ProgressRecorder
import com.garrelia.core.readers.ProgressSyncState
import com.garrelia.core.readers.ReaderType
import com.garrelia.core.readers.ReadersLibrary
import com.garrelia.core.readers.ReadingPositionTracker
import kotlinx.coroutines.runBlocking
import kotlin.jvm.internal.Ref
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Where the reader is in a reflowable book, and when its place is written back. */
class ReflowPlaceTest {
    @Test
    fun `the page bar counts pages through the whole book once a chapter is laid out`() = runBlocking {
        // Chapters of 1000 and 3000 characters and an empty one.
        val map = PagePositionMap(listOf(1000, 3000, 0))
        val counted = mutableStateOf(0)
        val collector = ReadingProgressCollector(Ref.ObjectRef(), map, counted)
        assertEquals("Page 1 of 6 in this chapter", PageLabelFormatter.chapterLabel(1, 0, 6, map, { null }))
        // The first chapter laid out in 2 pages: the second chapter counts as 6, the empty one as 1.
        collector.emit(Triple(0, Pair<Any?, Int>("look", 1), 2))
        assertEquals("Page 3 of 9", PageLabelFormatter.chapterLabel(1, 0, 6, map, { null }))
        // Time left in the chapter from the reading pace: half of 3000 characters at 10 a second.
        assertEquals("Page 6 of 9, 3 min left in chapter", PageLabelFormatter.chapterLabel(1, 3, 6, map, { it / 10 }))
        // Another look (a bigger font) forgets the pages counted in the old one.
        collector.emit(Triple(1, Pair<Any?, Int>("bigger", 1), 5))
        assertEquals(8, map.totalLength())
        assertEquals(2, counted.value)
    }

    @Test
    fun `opening a book writes nothing back, a real move after the settle does`() {
        val tracker = ReadingPositionTracker(page = 3, scroll = 0.5, opened = 1_000, savedAt = 500)
        tracker.recordFirstSeen(1_500)
        // The first layout lands on the saved place: nothing moved.
        assertFalse(tracker.advance(3, 0.5, 1_600))
        // A turn within two seconds of the book's first showing is not yet reading.
        assertFalse(tracker.advance(3, 0.6, 3_400))
        assertTrue(tracker.advance(3, 0.7, 3_500))
        // Once reading, every move counts.
        assertTrue(tracker.advance(4, 0.0, 3_600))
    }

    @Test
    fun `a place read elsewhere while the book is open waits for it and is offered until taken or declined`() {
        val file = BookFile("EPUB", BookFormat.epub, "mill.epub")
        val book = BookRecord(id = "1", title = "The Mill", files = listOf(file))
        var here = ReadingProgress(page = 1, scroll = 0.2, fraction = 0.25, updatedAt = 1_000)
        val recorder = ProgressRecorder(
            object : ReadersLibrary {
                override val books = listOf(book)
                override val bookCount = 1
                override fun findBookId(identifier: String): Long? = null
                override fun deleteBook(record: BookRecord) {}
                override fun getProgress(book: BookRecord, format: BookFile) = here
                override fun setProgress(book: BookRecord, format: BookFile, progress: ReadingProgress) { here = progress }
                override fun getRevision(book: BookRecord, format: ReaderType): Long? = null
                override fun setLastModified(book: BookRecord, revision: Long) {}
                override fun isArchived(book: BookRecord) = true
                override fun isDownloaded(book: BookRecord) = true
            },
            ProgressSyncState(), {}, "This Computer",
        )
        recorder.lock(book.key)
        assertTrue(recorder.isLocked(book.key))
        recorder.queuePending(book.key, "EPUB", ReadingProgress(page = 3, scroll = 0.5, fraction = 0.7, updatedAt = 2_000), "Phone")
        val offer = assertNotNull(recorder.pickCandidate(book, file))
        assertEquals("Phone", offer.device)
        assertEquals(3 to 0.5, offer.resolvePosition(5, false))
        // Stay: not offered again, and closing the book keeps the place read here.
        recorder.applyCandidate(offer, book, file)
        assertNull(recorder.pickCandidate(book, file))
        recorder.onBookClosed(book)
        assertEquals(1, here.page)
        assertFalse(recorder.isLocked(book.key))
    }
}
