package com.garrelia.desktop

import com.garrelia.core.reader.BookPlace
import com.garrelia.core.reader.ParallelTarget

/**
 * A reader [controller] together with its book title, flags and reader state.
 */
class ReaderSession2(
    val controller: ReaderSession,
    val bookTitle: String,
    val loaded: Boolean,
    val paged: Boolean,
    val layout: ParallelTarget?,
    val settings: BookPlace?,
)
