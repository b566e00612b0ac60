package com.garrelia.core.notes

import com.garrelia.core.epub.Book
import com.garrelia.core.epub.PagedBook
import com.garrelia.core.epub.TextDecoder
import com.garrelia.core.markup.MarkupPage
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Matches a parsed notes file against the books in the user's library, to
 * decide which book the notes belong to and prepare what importing them
 * would change.
 */
object NoteMatcher {

    /** A library book reduced to the fields matching looks at. */
    data class Candidate<B>(
        val book: B,
        val title: String,
        val authors: List<String>,
        val identifiers: Map<String, String>,
    )

    /**
     * The library book this file's notes belong to, or null if it can't be
     * decided. Identifiers are the strongest evidence; exact (case-insensitive)
     * title plus author next, then the title alone; lenient title matching
     * with an author in common as a last resort.
     */
    fun <B> findCandidate(file: HighlightsFile, candidates: List<Candidate<B>>): B? {
        val book = file.book ?: return null
        /**
         * The first candidate sharing any identifier wins, so candidate order breaks ties.
         */
        if (book.identifiers.isNotEmpty()) {
            candidates.firstOrNull { hasMatchingIdentifier(book.identifiers, it.identifiers) }
                ?.let { return it.book }
        }
        val title = book.title.lowercase()
        val authors = book.authors.map { it.lowercase() }.toSet()
        candidates.firstOrNull {
            // An empty author list in the file accepts a title match on its own.
            it.title.lowercase() == title && (book.authors.isEmpty() || it.authors.any { a -> a.lowercase() in authors })
        }?.let { return it.book }
        candidates.firstOrNull { it.title.lowercase() == title }?.let { return it.book }
        return candidates.firstOrNull {
            // This lenient pass requires at least one author in the file, since a loose title
            // alone is too weak.
            ClippingsParser.titlesMatch(it.title, book.title) &&
                book.authors.isNotEmpty() && it.authors.any { a -> a.lowercase() in authors }
        }?.book
    }

    /**
     * Whether a file's book metadata matches [title]/[authors]/[identifiers],
     * or null when the file carries no book metadata or no title. A shared
     * identifier is enough; otherwise title and authors must both match.
     */
    fun matches(
        bookMetadata: HighlightsFile.Book?,
        title: String,
        authors: List<String>,
        identifiers: Map<String, String>,
    ): Boolean? {
        val meta = bookMetadata ?: return null
        // A shared identifier returns true even when titles differ. Having no shared identifier is
        // not a mismatch; the title check still decides.
        if (meta.identifiers.isNotEmpty() && hasMatchingIdentifier(meta.identifiers, identifiers)) return true
        // With no title there is nothing left to compare, so the result is undecided (null) rather
        // than false.
        if (meta.title.isEmpty()) return null
        // normalize turns "The Road, Vol. 2" into "theroadvol2", so punctuation and spacing
        // differences still match.
        val titleMatch = normalize(meta.title) == normalize(title) || ClippingsParser.titlesMatch(meta.title, title)
        val authorMatch = authors.map { it.lowercase() }.toSet()
        // With no authors in the file, the title alone decides.
        return titleMatch && (meta.authors.isEmpty() || meta.authors.any { it.lowercase() in authorMatch })
    }

    private fun hasMatchingIdentifier(left: Map<String, String>, right: Map<String, String>): Boolean {
        // Only schemes are lowercased for lookup, so "ISBN" on one side finds "isbn" on the other.
        // Values are compared ignoring case. If right holds two schemes differing only in case,
        // the later entry wins.
        val other = right.entries.associate { (scheme, value) -> scheme.lowercase() to value }
        return left.any { (scheme, value) ->
            other[scheme.lowercase()]?.equals(value, ignoreCase = true) == true
        }
    }

    /** All reflowable chapters' plain text, keyed by chapter path. */
    fun chapterTexts(book: Book): List<Pair<String, String>> = book.spine.mapNotNull { entry ->
        val html = book.getResource(entry.path)?.let { TextDecoder.decode(it.data) } ?: return@mapNotNull null
        // Chapters whose resource is absent are skipped rather than failing.
        entry.path to HtmlTextExtractor.toPlainText(html)
    }

    /** All of a fixed-layout book's pages, keyed by page. */
    fun pagesAsPairs(book: PagedBook): List<Pair<String, String>> =
        (0 until book.pageCount).map { index -> "page-$index" to (book.getPageTitle(index) ?: "") }

    /**
     * Parses [file]'s notes and sorts them by whether their format is among
     * [formats]; notes in an available format are realigned against that
     * format's texts from [loadLinks], or left unchecked when none are given.
     */
    suspend fun buildBook(
        file: HighlightsFile,
        bookId: String,
        title: String,
        authors: List<String>,
        identifiers: Map<String, String>,
        formats: List<BookFormat>,
        loadReflowable: suspend () -> Book?,
        loadLinks: suspend (BookFormat) -> List<Pair<String, String>>?,
    ): NotesImportCheck {
        val potential = NoteSync.preferredFormat(formats)

        // The book is only loaded when some highlights need it for parsing.
        val reflowable: Book? = if (NoteSync.hasNonReaderHighlights(file.annotations)) loadReflowable() else null
        val parsed = try {
            file.annotations.mapNotNull { entry ->
                (ReadingNoteJson.fromJson(entry, bookId, potential, reflowable) as? ReadingNoteJson.ParseResult.Parsed)?.note
            }
        } finally {
            // Runs in finally, so the loaded book is closed whether parsing finishes or throws.
            reflowable?.close()
        }

        // Each highlight's context, keyed by uuid, for the alignment below.
        val contexts = file.annotations.mapNotNull { entry ->
            val uuid = (entry["uuid"] as? JsonPrimitive)?.content ?: return@mapNotNull null
            ReadingNoteJson.parseContext(entry)?.let { uuid to it }
        }.toMap()

        val fitting = mutableListOf<ReadingNote>()
        val reworded = mutableMapOf<String, String>()
        val misplaced = mutableListOf<ReadingNote>()
        val otherFormat = mutableListOf<ReadingNote>()
        val unchecked = mutableListOf<ReadingNote>()
        val missingFormats = mutableListOf<BookFormat>()
        parsed.groupBy { it.format }.forEach { (format, notes) ->
            if (format !in formats) {
                otherFormat += notes
                // Added once per format group, so the list has no duplicates.
                missingFormats += format
                return@forEach
            }
            // Called once per format that actually appears among the parsed notes.
            val links = loadLinks(format)
            if (links == null) {
                unchecked += notes
            } else {
                // Duplicate keys keep the last text. Spine order is passed separately from the
                // list.
                val texts = links.toMap()
                val aligned = NoteAligner.alignNotes(notes, links.map { it.first }, contexts) { hash -> texts[hash] }
                fitting += aligned.fitting
                misplaced += aligned.misplaced
                unchecked += aligned.unchecked
                // putIfAbsent keeps the first format's rewording when the same uuid is reworded
                // under more than one format.
                aligned.reworded.forEach { (uuid, text) -> reworded.putIfAbsent(uuid, text) }
            }
        }

        return NotesImportCheck(
            bookListID = bookId,
            markup = MarkupPage.fromArray(JsonArray(file.markup)),
            sameBook = matches(file.book, title, authors, identifiers),
            fileTitle = file.book?.title,
            fitting = fitting,
            reworded = reworded,
            misplaced = misplaced,
            otherFormat = otherFormat,
            unchecked = unchecked,
            formatsMissing = missingFormats.sortedBy { it.name },
        )
    }

    /**
     * Classify [reviewed]'s importable notes against [existingImports].
     */
    fun toPresentation(
        reviewed: NotesImportCheck,
        alreadyImported: Boolean,
        existingImports: List<ReadingNote>,
    ): NoteChangeDetector.Changes {
        val candidates = reviewed.collectImportable(alreadyImported).map { ReadingNoteJson.ParseResult.Parsed(it) }
        return NoteChangeDetector.detectChanges(existingImports, emptyMap(), candidates)
    }

    private fun normalize(text: String): String =
        text.lowercase().filter { it.isLetterOrDigit() }
}
