package com.garrelia.core.epub

import com.garrelia.core.notes.HtmlTextExtractor

/**
 * Prepares note HTML for display: its entities are decoded once here.
 */
object NoteFormatter {

    /**
     * Pass raw HTML only. Text that is already decoded would be decoded again.
     */
    fun format(raw: String): String = HtmlTextExtractor.decodeEntities(raw)
}
