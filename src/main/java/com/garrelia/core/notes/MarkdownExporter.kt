package com.garrelia.core.notes

import com.garrelia.core.model.ReadingNote

/** Builds a Markdown export of reading notes. */
object MarkdownExporter {
    /** A title heading, then one section per book with notes: each note's quote, its text,
     *  then its location and creation date formatted by [formatDate].
     */
    fun toMarkdown(books: List<Book>, title: String, formatDate: (Long) -> String): String {
        val lines = mutableListOf("# $title", "")
        for (book in books) {
            // A book without notes gets no heading at all.
            if (book.notes.isEmpty()) continue
            lines.add("## " + book.title +
                if (book.authors.isEmpty()) "" else " — " + book.authors.joinToString(", "))
            lines.add("")
            for (note in book.notes) {
                val quote = note.quote
                if (!quote.isNullOrEmpty()) {
                    // Each quote line gets its own marker so a multi-line quote stays one block.
                    lines.addAll(quote.splitLines().map { "> $it" })
                    lines.add("")
                }
                // Whitespace-only text is left out along with its blank line.
                TextUtils.trim(note.text).let { text ->
                    if (text.isNotEmpty()) {
                        lines.add(text)
                        lines.add("")
                    }
                }
                // A null location drops its separator, leaving just the date.
                val subtitle = listOfNotNull(note.locationLabel, formatDate(note.createdAt))
                    .joinToString(" · ")
                lines.add("*$subtitle*")
                lines.add("")
            }
        }
        // Every block ends with an empty entry, so the output ends with a newline.
        return lines.joinToString("\n")
    }

    /** One book's title, authors and notes to export. */
    data class Book(
        val title: String,
        val authors: List<String>,
        val notes: List<ReadingNote>,
    )
}
