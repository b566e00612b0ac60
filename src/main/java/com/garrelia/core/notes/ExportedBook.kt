/*
 * Holds one book's title, authors and notes for export, plus a private lookup from note id to
 * chapter title.
 */
package com.garrelia.core.notes

import com.garrelia.core.model.ReadingNote

data class ExportedBook(
    val title: String,
    val authors: List<String>,
    val notes: List<ReadingNote>,
    private val chapters: Map<String, String> = emptyMap(),
) {
    /**
     * Joins authors with " & ", e.g. ["A", "B"] becomes "A & B"; an empty list gives "".
     */
    val joinedAuthors: String get() = authors.joinToString(" & ")

    /**
     * Null when the note's id has no entry, always so with the default empty map.
     */
    fun chapterTitleFor(note: ReadingNote): String? = chapters[note.id]
}
