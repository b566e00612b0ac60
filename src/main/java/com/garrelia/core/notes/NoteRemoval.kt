/*
 * Serializable record pairing a bookId and BookFormat with the Long value at.
 */
package com.garrelia.core.notes

import com.garrelia.core.model.BookFormat
import kotlinx.serialization.Serializable

@Serializable
data class NoteRemoval(
    val bookId: String,
    val format: BookFormat,
    val at: Long,
)
