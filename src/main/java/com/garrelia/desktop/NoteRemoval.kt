package com.garrelia.desktop

import com.garrelia.core.model.BookFormat
import kotlinx.serialization.Serializable

/**
 * Records that a note was removed at time [at] from the [format] view.
 */
@Serializable
data class NoteRemoval(val at: Long, val format: BookFormat)
