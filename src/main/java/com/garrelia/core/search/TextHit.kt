package com.garrelia.core.search

import com.garrelia.core.model.BookRecord
import java.util.UUID

// TextHit pairs one recoll hit with its catalogue identity (null when unmatched).
// id is a fresh UUID per instance and takes no part in equality.
data class TextHit(val hit: RecollHit, val book: BookRecord?) {
    /**
     * Each construction, including copy(), draws a new id, so equal hits differ here.
     */
    val id: String = UUID.randomUUID().toString()
}
