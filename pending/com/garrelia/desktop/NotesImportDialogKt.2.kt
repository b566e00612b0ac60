package com.garrelia.desktop

import com.garrelia.core.epub.TextDecoder
import com.garrelia.core.markup.ImageInliner
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.ClippingsParser
import com.garrelia.core.notes.HighlightsFile
import com.garrelia.core.notes.HighlightsJson
import com.garrelia.core.notes.NoteChangeDetector
import com.garrelia.core.notes.NoteFileDetector
import com.garrelia.core.notes.NoteMatcher
import com.garrelia.core.notes.NotesImportCheck
import com.garrelia.desktop.ChooserState.ChooserItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.zip.ZipFile

fun importAnnotations(self: AppState, file: File): Boolean {
    if (!isNotesArchive(file)) return importFileForBook(self, file)
    val items = mutableListOf<ChooserItem>()
    ZipFile(file).use { zip ->
        val names = zip.entries().asSequence().filter { !it.isDirectory }.map { it.name }.toList()
        for (name in NoteFileDetector.highlightEntries(names)) {
            val bytes = zip.getInputStream(zip.getEntry(name)).readBytes()
            val books = if (ClippingsParser.isClippingsFile(name)) {
                val hl = ClippingsParser.parseClippings(TextDecoder.decode2(bytes))
                // Clippings are merged before grouping so each book appears once.
                ClippingsParser.toBooks(ClippingsParser.mergeClippings(hl))
            } else runCatching { HighlightsJson.parseHighlights(bytes) }.getOrElse { emptyList() }
            for (h in books.filter { it.annotations.isNotEmpty() }) {
                items.add(ChooserItem(h, mergeBookRecords(self, h)))
            }
        }
    }
    // An archive with no annotated books leaves the current view unchanged.
    if (items.isEmpty()) return false
    self.setCurrentView(ChooserState(items))
    return true
}

/**
 * Extracts the text of a library book in the given format: PDFs are read page by page,
 * other formats through an opened reader. Returns null when the file is missing or unreadable.
 */
private suspend fun extractText(
    self: AppState,
    book: BookRecord,
    format: BookFormat
): List<Pair<String, String>>? = withContext(Dispatchers.IO) {
    val remote = book.files.firstOrNull { it.format == format } ?: return@withContext null
    val local = self.findLocalFile(book, remote) ?: return@withContext null
    if (format == BookFormat.pdf) {
        // Any failure opening or reading the PDF yields null instead of propagating.
        return@withContext runCatching {
            PdfDocument.open(local).use { NoteMatcher.pagesAsPairs(it) }
        }.getOrNull()
    }
    val reader = self.openReader(BookSession(book, remote, local)) ?: return@withContext null
    try {
        NoteMatcher.buildLinks(reader)
    } finally {
        // Runs even when buildLinks throws, so the reader is always prepared after use.
        reader.prepare()
    }
}

suspend fun loadBookNotes(
    self: AppState,
    highlights: HighlightsFile,
    book: BookRecord
): NotesImportCheck =
    NoteMatcher.buildBook(
        highlights = highlights,
        bookKey = book.key,
        title = book.title,
        authors = book.authors,
        fuzzy = lowercaseKeys(book),
        formats = book.files.filter { !it.isCalibreHighlights }.mapNotNull { it.format },
        readerFor = { withContext(Dispatchers.IO) { self.readerForBook(book) } },
        textFor = { extractText(self, book, it) }
    )

fun saveNotes(
    self: AppState,
    notes: NotesImportCheck,
    book: BookRecord,
    clear: Boolean
): NoteChangeDetector.Changes {
    // A stored note is only replaced when the imported one is newer.
    notes.markup.map { ImageInliner.externalizeImages(it, self.selectionState) }.forEach { n ->
        val existing = self.pageTurnCallback.find(book.key, n.format, n.page)
        // Equal timestamps keep the stored note, so importing the same data twice writes nothing.
        if (existing == null || n.updatedAt > existing.updatedAt) self.pageTurnCallback.save(book.key, n)
    }
    // Advances once per call, not once per note, and only when markup was imported.
    if (notes.markup.isNotEmpty()) self.colorScheme++

    val changes = NoteMatcher.toPresentation(notes, clear, self.notesFor(book))
    NotesExporter.applyChanges(self, book, changes)
    return changes
}
