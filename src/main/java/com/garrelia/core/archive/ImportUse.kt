package com.garrelia.core.archive

import com.garrelia.core.media.SubtitleParser
import com.garrelia.core.model.BookFormat

/**
 * What an import delivers: the uses its contents imply.
 */
data class ImportUse(
    val actions: List<Action>,
    /** The contents couldn't be determined without opening an archive. */
    val needsLooking: Boolean = false,
) {
    sealed interface Action {
        /** A single book. [inArchive] is the entry path when it lives inside a bundle. */
        data class Book(val inArchive: String?) : Action
        /** Several books. */
        data class Books(val count: Int) : Action
        /** A single book folder, described by its metadata.opf. */
        data object WholeBook : Action
        data class Audiobook(val tracks: Int) : Action
        /** A book paired with a recording of [tracks] tracks. */
        data class BookWithRecording(val tracks: Int) : Action
        /** A whole Calibre library (it carries a metadata.db). */
        data object CalibreLibrary : Action
        data class Fonts(val count: Int) : Action
        data class Themes(val count: Int) : Action
        /** Highlights or clippings. */
        data object Notes : Action
        data object Picture : Action
        data object Subtitles : Action
    }

    companion object {
        /** Uses a single file implies, judged by its name alone. */
        fun forFileName(name: String): ImportUse {
            val ext = EntryPaths.getExtension(name)
            // Lowercased so names like "My Clippings.txt" still match.
            val base = EntryPaths.stripExtension(name).lowercase()
            return when {
                ext in fontExtensions -> ImportUse(listOf(Action.Fonts(1)))
                ext == "crtheme" -> ImportUse(listOf(Action.Themes(1)))
                // Checked before the book branch, so a clippings .txt is taken as notes rather
                // than as a document.
                ext == "calibre_highlights" ||
                    (ext == "txt" && "clippings" in base) -> ImportUse(listOf(Action.Notes))
                ext in imageExtensions -> ImportUse(listOf(Action.Picture))
                ext in SubtitleParser.textFormats -> ImportUse(listOf(Action.Subtitles))
                ext in archiveExtensions ->
                    // Don't open the archive to know; say so, and let a look fill it in.
                    ImportUse(emptyList(), needsLooking = true)
                BookFormat.fromExtension(ext) != null || ext in EntryPaths.documentExtensions ->
                    ImportUse(listOf(Action.Book(inArchive = null)))
                // else: a format we can't open.
                else -> ImportUse(emptyList())
            }
        }

        /** Uses a bundle's contents imply. [paths] are the archive's entry paths. */
        fun forPaths(paths: List<String>): ImportUse {
            // Drops directory entries, hidden dot-files and macOS resource-fork folders, so none
            // of them sway the counts.
            val files = paths
                .filterNot { it.endsWith("/") }
                .filterNot { it.substringAfterLast('/').startsWith(".") }
                .filterNot { "__MACOSX/" in it }

            var fonts = 0
            var themes = 0
            var highlights = 0
            var pictures = 0
            var html = 0
            var isCalibreLibrary = false
            val bookEntries = mutableListOf<String>()

            val groups = ArchiveEntrySorter.groupBookFiles(files)
            val groupedBookEntries = groups.values.flatten().toSet()

            for (path in files) {
                // Files claimed by an audio group are counted through the group, never again as
                // single books.
                if (path in groupedBookEntries) continue
                val fileName = path.substringAfterLast('/')
                val ext = EntryPaths.getExtension(fileName)
                when (fileName.lowercase()) {
                    "metadata.db" -> { isCalibreLibrary = true; continue }
                    "metadata.opf" -> continue
                }
                val format = BookFormat.fromExtension(ext)
                when {
                    ext in fontExtensions -> fonts++
                    ext == "crtheme" -> themes++
                    ext == "calibre_highlights" -> highlights++
                    ext in imageExtensions -> pictures++
                    ext in htmlExtensions -> html++
                    format != null && (format in EntryPaths.bookFormats ||
                        ext in EntryPaths.documentExtensions) -> bookEntries += path
                    ext in EntryPaths.documentExtensions -> bookEntries += path
                }
            }

            val actions = mutableListOf<Action>()

            // A single folder holding a metadata.opf is one whole book.
            val root = files.firstOrNull()?.let { EntryPaths.getParentPath(it) }
            // Needs every file in one folder, a metadata.opf and some book content. An empty list
            // leaves root null, so it never matches.
            val isWholeBook = !isCalibreLibrary && root != null &&
                files.map { EntryPaths.getParentPath(it) }.toSet().size == 1 &&
                files.any { it.substringAfterLast('/').lowercase() == "metadata.opf" } &&
                (bookEntries.isNotEmpty() || groups.isNotEmpty()) &&
                // At most one distinct book among the entries that aren't audio or video.
                bookEntries.filterNot { it.isKnownFormat() }.map(::nameKey).toSet().size <= 1
            if (isWholeBook) {
                actions += Action.WholeBook
                // A recording is added only when an audio group sits in that same root folder.
                groups[root]?.let { actions += Action.BookWithRecording(it.size) }
                return ImportUse(actions)
            }

            when {
                // A Calibre library and the books in it.
                isCalibreLibrary -> {
                    actions += Action.CalibreLibrary
                    actions += Action.Books(bookEntries.size)
                }
                // One audio group, and every book sits in its folder: a book with its recording.
                groups.size == 1 && bookEntries.all {
                    EntryPaths.getParentPath(it) == groups.keys.first()
                } -> actions += Action.BookWithRecording(groups.values.first().size)
                // Several works: the books' folders plus the audio groups.
                groups.isNotEmpty() -> {
                    // The union counts a folder once even when it holds both books and an audio
                    // group, e.g. books in a/ and b/ plus a group in c/ give Books(3).
                    val bookWorks = bookEntries.map(EntryPaths::getParentPath).toSet() + groups.keys
                    actions += Action.Books(bookWorks.size)
                }
                // Only audio files: an audiobook.
                bookEntries.isNotEmpty() &&
                    bookEntries.all { EntryPaths.getExtension(it) in BookFormat.audioExtensions } ->
                    actions += Action.Audiobook(bookEntries.size)
                bookEntries.isNotEmpty() -> {
                    actions += Action.Books(bookEntries.size)
                    // With exactly one book its entry path is also reported.
                    if (bookEntries.size == 1) actions += Action.Book(bookEntries[0])
                }
                // Because && binds tighter than ||, any HTML entry yields a book, while pictures
                // yield one only when the bundle carries no fonts and no themes.
                html > 0 || pictures > 0 && fonts == 0 && themes == 0 ->
                    actions += Action.Book(null)
            }

            // Companion files a bundle may carry, skipped inside a Calibre library.
            if (!isCalibreLibrary) {
                if (fonts > 0) actions += Action.Fonts(fonts)
                if (themes > 0) actions += Action.Themes(themes)
                // Highlights are reported only when no book came with them.
                if (highlights > 0 && bookEntries.isEmpty())
                    actions += Action.Notes
            }

            return ImportUse(actions)
        }

        val htmlExtensions = setOf("html", "htm", "xhtml")
        val imageExtensions =
            setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp", "tif", "tiff")
        val fontExtensions = setOf("ttf", "otf", "ttc")
        val archiveExtensions = setOf("zip", "rar", "7z", "tar", "tgz", "gz")

        private fun nameKey(s: String) = EntryPaths.stripExtension(s).lowercase()
        private fun String.isKnownFormat() = EntryPaths.getExtension(this)
            .let { BookFormat.audioExtensions.contains(it) || BookFormat.videoExtensions.contains(it) }
    }
}
