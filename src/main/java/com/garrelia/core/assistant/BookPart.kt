package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange2

/** A range of text within one chapter of the book. */
data class BookPart(val chapter: Int, val range: TextRange2, val partial: Boolean = false)
