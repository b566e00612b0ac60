/*
 * Records what adding files did to one existing book and turns it into one localized text. summary
 * checks the requested formats against the formats the book's record lists. It then appends lines
 * in a fixed order: added formats, formats the server does not list yet, tracks, problems, and
 * files left out.
 */
package com.garrelia.core.model

import com.garrelia.core.localization.Localizer

/**
 * What adding files attached to one existing book: formats attached, tracks added to its
 * recording, files left out, and problems met on the way.
 */
data class FilesAdded(
    val book: BookRecord,
    val formats: List<String> = emptyList(),
    val tracks: Int = 0,
    private val left: List<String> = emptyList(),
    val problems: List<String> = emptyList(),
) {
    /**
     * Only formats and tracks count here, so a result holding just problems or left files is still
     * empty.
     */
    val isEmpty: Boolean get() = formats.isEmpty() && tracks == 0

    /** The outcome as one text, its parts in order. */
    fun summary(): String {
        val lines = mutableListOf<String>()
        // A format counts as added only if the record lists it. For example, formats [EPUB, PDF]
        // with only EPUB attached gives "EPUB added." plus the upload note naming PDF.
        val attached = book.files.map { it.formatName }.toSet()
        val added = formats.filter { it in attached }
        if (added.isNotEmpty())
            lines.add(Localizer.localize("%1\$@ added.", added.joinToString(", ")))
        if (added.size < formats.size) {
            val missing = formats.filter { it !in attached }
            lines.add(
                Localizer.localize(
                    "Uploaded; the server does not list %1\$@ for this book yet.",
                    missing.joinToString(", "),
                )
            )
        }
        if (tracks > 0)
            lines.add(
                if (tracks == 1) Localizer.localize("A track added to its recording.")
                else Localizer.localize("Its recording: %1\$@ tracks added, in order.", tracks)
            )
        // Problems are appended as given, without localizing.
        lines.addAll(problems)
        if (left.isNotEmpty())
            lines.add(Localizer.localize("Left: %1\$@ (not a book's files).", left.joinToString(", ")))
        return if (lines.isEmpty()) Localizer.localize("Nothing to add was found.") else lines.joinToString(" ")
    }

    companion object {
        fun soundFilesLeftMessage(count: Int): String = Localizer.localize(
            "A recording of several files is added to books on this device only: its %1\$@ sound files were left.",
            count,
        )
    }
}
