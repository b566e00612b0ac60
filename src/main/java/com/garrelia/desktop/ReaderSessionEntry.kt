package com.garrelia.desktop

import com.garrelia.core.reader.BookPlace
import com.garrelia.core.reader.ParallelTarget

/**
 * A reader [controller] together with its book title, flags and reader state.
 */
class ReaderSessionEntry(
    val controller: ReaderSession,
    val bookTitle: String,
    val loaded: Boolean,
    val paged: Boolean,
    val state: ParallelTarget?,
    val hint: BookPlace?,
) {
    /** Whether the session shows two books. */
    val isPaired: Boolean get() = controller.books.size == 2

    /** The key of this entry's book, as the pair menu names the pane. */
    val title: String get() = bookTitle

    /** Whether the book is loaded, as the read-aloud handlers name it. */
    val isLoaded: Boolean get() = loaded
}

/** A book's place in the reader session, as the pane views name it. */
typealias CommandEntry = ReaderSessionEntry

/** A book's place in the reader session, as the parallel views name it. */
typealias ParallelHost = ReaderSessionEntry

/** A book's place in the reader session, as the dispose handlers name it. */
typealias ReaderHandle = ReaderSessionEntry
