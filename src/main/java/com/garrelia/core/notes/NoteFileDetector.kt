package com.garrelia.core.notes

import com.garrelia.core.export.BookBundler
import com.garrelia.core.model.BookFormat

/** Shared file-kind predicates so a highlights/notes file is dispatched identically wherever it is found. */
object NoteFileDetector {
    /** A highlights/notes sidecar (`.calibre_highlights` or a clippings file). */
    fun isHighlightsFile(name: String): Boolean {
        val base = name.substringAfterLast('/')
        // A name with no dot gives an empty extension, which matches nothing.
        val ext = base.substringAfterLast('.', "").lowercase()
        return ext == "calibre_highlights" || ClippingsParser.isClippingsFile(base)
    }

    /**
     * True when [name] has the `.json` extension and [bytes] parse via
     * [HighlightsJson] to at least one book entry.
     */
    fun isHighlightsJson(
        name: String,
        bytes: ByteArray,
    ): Boolean {
        // The extension is checked first, so a non-JSON name is never parsed.
        if (name.substringAfterLast('.', "").lowercase() != "json") return false
        // Any parse failure counts as not a highlights file rather than propagating.
        return runCatching { HighlightsJson.parseHighlights(bytes).isNotEmpty() }.getOrDefault(false)
    }

    /**
     * True when [entries] hold at least one `.calibre_highlights` file and nothing
     * that would make them a book or library: no `metadata.opf` / `metadata.db`
     * and no book or document file. Fonts and `.crtheme` files are tolerated.
     */
    fun containsOnlyHighlights(entries: List<String>): Boolean {
        val real = entries.filter {
            // Directories, dotfiles and __MACOSX entries are skipped before counting.
            !it.endsWith("/") && !it.substringAfterLast('/').startsWith(".") && !it.contains("__MACOSX/")
        }
        var nHighlights = 0
        for (entry in real) {
            val base = entry.substringAfterLast('/')
            val ext = base.substringAfterLast('.', "").lowercase()
            when {
                ext == "calibre_highlights" -> nHighlights++
                base.equals("metadata.opf", true) || base.equals("metadata.db", true) -> return false
                // Font and theme files are checked before the book test, so they are never
                // rejected as documents.
                ext in setOf("ttf", "otf", "ttc") || ext == "crtheme" -> { /* a theme's bundled font — tolerated */ }
                BookBundler.documentExtensions.contains(ext) || BookFormat.fromExtension(ext) != null -> return false
            }
            // anything else is ignored
        }
        // An empty list or one without highlight files returns false.
        return nHighlights > 0
    }

    /**
     * The `.calibre_highlights` files in [entries]. Directories, `__MACOSX`
     * clutter and dotfiles are ignored.
     */
    fun highlightEntries(entries: List<String>): List<String> =
        entries.filter {
            val base = it.substringAfterLast('/')
            // Unlike isHighlightsFile, clippings files are not included here.
            !it.endsWith("/") && !it.contains("__MACOSX/") && !base.startsWith(".") &&
                it.substringAfterLast('.', "").lowercase() == "calibre_highlights"
        }
}
