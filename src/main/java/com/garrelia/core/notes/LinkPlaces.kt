/*
 * Gathers link targets for a note's pickers: chapters from the table of contents, the book's other
 * notes, or, for page-based books, notes resolved to pages plus a page count. The companion builds
 * each list, skipping the note being edited and any note without a usable position. Labels combine
 * localized templates with note text or quotes cut to 40 graphemes.
 */
package com.garrelia.core.notes

import com.garrelia.core.epub.TocEntry
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.MarkLink
import com.garrelia.core.model.ReadingNote

/**
 * The places a note can link to: chapters from the table of contents, the book's other notes
 * and pages.
 * Page numbers are 0-based.
 */
data class LinkPlaces(
    val contents: List<Entry> = emptyList(),
    val notes: List<Entry> = emptyList(),
    val pageCount: Int = 0,
) {
    /**
     * Level carries the table-of-contents nesting depth, and note entries keep the default 0.
     */
    data class Entry(val link: MarkLink, val level: Int = 0)

    /** Builds [MarkLink]s and the [LinkPlaces] shown by the pickers. */
    companion object {

        fun plainNoteText(note: ReadingNote): String {
            // The quoted passage wins over the note's own text; newlines become spaces, and only
            // spaces and tabs are trimmed from the ends.
            val raw = (note.quote ?: note.text).replace("\n", " ")
                .trim(' ', '\t')
            // The length is counted in code points, and longer text is cut to 40 graphemes with an
            // ellipsis added.
            return if (raw.codePointCount(0, raw.length) > 40) {
                TextUtils.truncateToGraphemes(raw, 40) + "\u2026"
            } else raw
        }

        fun fromTocAndNotes(
            toc: List<TocEntry>, notes: List<ReadingNote>, note: ReadingNote
        ): LinkPlaces = LinkPlaces(
            contents = toc.map {
                Entry(
                    link = MarkLink(
                        path = it.path, anchor = it.fragment, label = it.title
                    ),
                    level = it.level,
                )
            },
            notes = notes
                .filter { it.id != note.id }
                .mapNotNull { n ->
                    if (!n.hasValidRange()) return@mapNotNull null
                    val start = n.rangeStart!!
                    // A range from 120 to 150 gives offset 120 and length 30, while a null end
                    // leaves the length null.
                    val end = n.rangeEnd
                    Entry(
                        link = MarkLink(
                            path = n.chapterPath,
                            offset = start,
                            length = end?.let { it - start },
                            label = plainNoteText(n),
                        )
                    )
                },
        )

        fun fromPageNotes(
            pageCount: Int, notes: List<ReadingNote>, note: ReadingNote
        ): LinkPlaces = LinkPlaces(
            notes = notes
                .filter { it.id != note.id }
                .mapNotNull { n ->
                    val page = NoteLinker.parsePageNumber(n) ?: return@mapNotNull null
                    // Notes with no parseable page are dropped; the label shows the page 1-based,
                    // so index 4 reads as page 5.
                    Entry(
                        link = MarkLink(
                            page = page,
                            label = Localizer.localize("Page %1\$@", page + 1) + " \u00B7 " + plainNoteText(n),
                        )
                    )
                },
            pageCount = pageCount,
        )

        fun pageLink(page: Int): MarkLink =
            MarkLink(page = page, label = Localizer.localize("Page %1\$@", page + 1))

        /**
         * Builds a chapter link whose label joins a heading and a quoted snippet of the selection
         * with a middle dot.
         */
        fun chapterLink(
            path: String, offset: Int, length: Int?, quote: String,
            chapterIndex: Int?, title: String?,
        ): MarkLink {
            // A non-empty title wins, then a 1-based chapter number (index 2 gives chapter 3), and
            // otherwise the heading is empty.
            val head = title?.takeIf { it.isNotEmpty() }
                ?: chapterIndex?.let { Localizer.localize("Chapter %1\$@", it + 1) }
                ?: ""
            val clean = quote.replace("\\s+".toRegex(), " ").trim()
            val tail = TextUtils.truncateToGraphemes(clean, 40)
            // The ellipsis is added inside the quotes whenever there is any snippet, even one that
            // was not shortened.
            val quoted = if (tail.isEmpty()) "" else "\u201C$tail\u2026\u201D"
            // Empty parts are skipped, so no separator dangles, and with neither part the label
            // becomes null.
            val suggested = listOf(head, quoted).filter { it.isNotEmpty() }.joinToString(" \u00B7 ")
            return MarkLink(
                path = path,
                offset = offset,
                length = length?.takeIf { it > 0 },
                label = suggested.takeIf { it.isNotEmpty() },
            )
        }

        /** A 0-based page index from a typed 1-based page number, or null if it is out of range. */
        fun parsePageNumber(s: String, pageCount: Int): Int? {
            val n = s.trim().toIntOrNull() ?: return null
            // With 10 pages, typing 10 yields index 9, while 0 or 11 yields null, and a page count
            // of 0 accepts nothing.
            return if (n in 1..pageCount) n - 1 else null
        }
    }
}
