package com.garrelia.core.export

import com.garrelia.core.localization.Localizer.localize
import com.garrelia.core.reader.ThemeArchive

/** What an import run did to the library, reported in totals. */
class ImportSummary {
    /**
     * Each count prints its line only when above zero, with its own wording for exactly one.
     */
    var booksAdded = 0
    var filesAdded = 0
    /** The library the books went to, as the message names it. */
    var library = localize("the Local Library")
    /** The sources that were not added, listed in the message. */
    val notAdded = mutableListOf<String>()
    /** The books of the library that are missing from its folder, listed in
     *  the message. */
    val missingBooks = mutableListOf<String>()
    val warnings = mutableListOf<String>()
    var pendingTheme: Pair<String, ThemeArchive.ParsedTheme>? = null
    var notesAndHighlights = 0
    /** Books added that came with their theme, now read with it. */
    var themes = 0
    /** Fonts added to the library's own fonts. */
    var fonts = 0
    var duplicates = 0
    var changed = false

    /** The report: what was added, then the missing books and the sources not
     *  added, each list cut at twelve entries. */
    fun buildMessage(): String {
        val lines = mutableListOf<String>()
        // "Nothing was added" appears only when no list follows, so the message is never empty.
        if (booksAdded > 0) {
            // The file total is shown only with two or more books.
            lines += if (booksAdded == 1) localize("1 book added to %1\$@.", library) else
                localize("%1\$@ books added to %3\$@ (%2\$@ files).",
                    booksAdded, filesAdded, library)
        } else if (notAdded.isEmpty() && missingBooks.isEmpty()) {
            lines += localize("Nothing was added.")
        }
        if (notesAndHighlights > 0) {
            lines += if (notesAndHighlights == 1) localize("1 note or highlight taken in with them.") else
                localize("%1\$@ notes and highlights taken in with them.", notesAndHighlights)
        }
        if (themes > 0) {
            lines += if (themes == 1) localize("Its theme came with it: the book is read with it.") else
                localize("%1\$@ books came with their themes: each is read with its own.", themes)
        }
        if (fonts > 0) {
            lines += if (fonts == 1) localize("1 font added to your fonts.") else
                localize("%1\$@ fonts added to your fonts.", fonts)
        }
        if (missingBooks.isNotEmpty()) {
            lines += if (missingBooks.size == 1) localize("1 book of the library is missing from its folder:") else
                localize("%1\$@ books of the library are missing from its folder (or some of their files are):",
                    missingBooks.size)
            lines += missingBooks.take(12)
            // With 15 entries, 12 are listed, then "… and 3 more."
            if (missingBooks.size > 12)
                lines += localize("… and %1\$@ more.", missingBooks.size - 12)
        }
        if (notAdded.isNotEmpty()) {
            // This heading carries no count, unlike the missing-books heading.
            lines += localize("Not added:")
            lines += notAdded.take(12)
            if (notAdded.size > 12)
                lines += localize("… and %1\$@ more.", notAdded.size - 12)
        }
        return lines.joinToString("\n")
    }
}
