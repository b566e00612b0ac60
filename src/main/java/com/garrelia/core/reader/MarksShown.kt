package com.garrelia.core.reader

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote
import kotlinx.serialization.Serializable

/// Which marks a reader shows: highlights, notes and page markup, all shown
/// by default.
@Serializable
public data class MarksShown(
    public val highlights: Boolean = true,
    public val notes: Boolean = true,
    public val pageMarkup: Boolean = true,
) {
    /**
     * isFixedLayout looks only at the format and ignores every flag of this class.
     */
    public companion object {
        /// True for the fixed-layout formats (PDF, DjVu, image).
        public fun isFixedLayout(format: BookFormat): Boolean =
            format == BookFormat.pdf || format == BookFormat.djvu || format == BookFormat.image

        /**
         * Same as the no-argument constructor, so highlights, notes and page markup are all true.
         */
        private val DEFAULT: MarksShown = MarksShown()
    }

    /// Keeps the notes this setting shows: notes with blank text follow
    /// `highlights`, the others follow `notes`.
    public fun filterNotes(list: List<ReadingNote>): List<ReadingNote> =
        if (highlights && notes) list else list.filter { if (it.isTextBlank())
 highlights else notes }
}
