/*
 * Holds a reading note with its PDF note item and an optional legacyFill value.
 */
package com.garrelia.desktop

import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.PdfNoteItem

data class PdfNoteDrawn(val note: ReadingNote, val item: PdfNoteItem, val legacyFill: Long?)
