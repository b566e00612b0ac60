package com.garrelia.core.assistant

/** A position in the spine: chapter index + offset within that chapter's text. */
data class ReadingPoint(val chapter: Int, val offset: Int)
