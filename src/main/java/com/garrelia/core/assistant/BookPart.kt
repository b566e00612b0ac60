package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange

/** A range of text within one chapter of the book. */
data class BookPart(val chapter: Int, val range: TextRange, val partial: Boolean = false)
