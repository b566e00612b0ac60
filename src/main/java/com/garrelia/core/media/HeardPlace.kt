package com.garrelia.core.media

import com.garrelia.core.reader.SpokenPlace

/** A place heard in a book, together with the book's ID and format. */
data class HeardPlace(val bookID: String, val format: String, val place: SpokenPlace)
