package com.garrelia.desktop

import com.garrelia.core.epub.Book
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.ExportedBook
import com.garrelia.core.notes.MarkdownExporter
import com.garrelia.core.notes.NoteChangeDetector
import com.garrelia.core.notes.NoteExporter
import java.awt.FileDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

/**
 * Notes and highlights of the library written out: as Markdown (one file for all books, or one
 * file a book for Obsidian), as a highlights file other apps read, as CSV and as HTML. Each export
 * asks where to put its file and answers with what it did, in words; an empty answer means the
 * reader cancelled.
 */
object NotesExporter {
    /** Every book of the library that has notes, with its notes in the order they were made. */
    fun exportedBooks(state: AppState): List<ExportedBook> =
        state.allBooks.mapNotNull { record ->
            val notes = state.notesFor(record).sortedBy { it.createdAt }
            if (notes.isEmpty()) null else ExportedBook(record.title, record.authors, notes)
        }

    /** The Markdown of every book's notes, one heading a book. */
    fun exportMarkdown(state: AppState): String =
        MarkdownExporter.toMarkdown(
            exportedBooks(state).map { MarkdownExporter.Book(it.title, it.authors, it.notes) },
            Localizer.localize("Notes & Highlights"),
            NoteExporter::formatDate,
        )

    /** Saves [exportMarkdown] to a file the reader picks. */
    suspend fun exportMarkdownFile(state: AppState): String =
        saveText(state, "Notes & Highlights.md") { exportMarkdown(state) }

    /** Saves every book's notes as a highlights file (JSON) that other reading apps read. */
    suspend fun exportNotesFile(state: AppState): String =
        saveText(state, "Notes & Highlights.json") { JsonArray(NoteExporter.toHighlightJson(exportedBooks(state))).toString() }

    /** Saves [record]'s notes as a highlights file (JSON, [mode] 0), Markdown (1) or CSV (2), in a file the reader picks. */
    suspend fun exportBookFile(state: AppState, record: BookRecord, mode: Int = 1): String {
        val notes = state.notesFor(record).sortedBy { it.createdAt }
        if (notes.isEmpty()) return Localizer.localize("There are no notes or highlights to export.")
        val book = ExportedBook(record.title, record.authors, notes)
        val name = NoteExporter.buildFileName(book, listOf("json", "md").getOrElse(mode) { "csv" })
        val target = pickFile(Localizer.localize("Export Notes & Highlights"), name, FileDialog.SAVE) ?: return ""
        return withContext(Dispatchers.IO) {
            runCatching {
                target.writeText(ExportTextLambda(mode, state, record, notes).runSuspend())
                Localizer.localize("Saved to “%1\$@”.", target.path)
            }.getOrElse { it.message ?: it.toString() }
        }
    }

    /** Saves every book's notes as CSV, a row a highlight. */
    suspend fun exportCsvFile(state: AppState): String =
        saveText(state, "Notes & Highlights.csv") { NoteExporter.toCsv(exportedBooks(state)) }

    /** Saves every book's notes as a web page. */
    suspend fun exportHtmlFile(state: AppState): String =
        saveText(state, "Notes & Highlights.html") { toHtml(exportedBooks(state)) }

    /** Writes one Markdown file a book, as Obsidian keeps notes, into a folder the reader picks. */
    suspend fun exportObsidian(state: AppState): String {
        val books = exportedBooks(state)
        if (books.isEmpty()) return Localizer.localize("There are no notes or highlights to export.")
        val folder = pickFile(Localizer.localize("Export Notes & Highlights"), "Notes", FileDialog.SAVE) ?: return ""
        return withContext(Dispatchers.IO) {
            runCatching {
                folder.mkdirs()
                for (book in books) File(folder, NoteExporter.buildFileName(book)).writeText(NoteExporter.toMarkdown(book))
                Localizer.localize("%1\$@ books’ notes were saved in “%2\$@”.", books.size, folder.path)
            }.getOrElse { it.message ?: it.toString() }
        }
    }

    /** [record]'s [notes] as a highlights file (JSON) that other reading apps read. */
    fun highlightsText(record: BookRecord, notes: List<com.garrelia.core.model.ReadingNote>): String =
        JsonArray(NoteExporter.toHighlightJson(listOf(ExportedBook(record.title, record.authors, notes)))).toString()

    /**
     * [notes] as plain text to send: each passage in quotes, then what was noted about it; notes
     * follow one another line by line, or with a blank line between them.
     */
    fun notesText(notes: List<com.garrelia.core.model.ReadingNote>, blankLinesBetweenNotes: Boolean): String =
        notes.sortedBy { it.createdAt }.joinToString(if (blankLinesBetweenNotes) "\n\n" else "\n") { note ->
            listOfNotNull(
                note.quote?.takeIf { it.isNotBlank() }?.let { "“${it.trim()}”" },
                note.text.takeIf { it.isNotBlank() }?.trim(),
            ).joinToString("\n")
        }

    /** [record]'s readable file opened for reading; fails when none is on this computer. */
    suspend fun openBook(state: AppState, record: BookRecord): Book = withContext(Dispatchers.IO) {
        val (file, local) = state.resolveReadableFile(record)
        openReader(local, file.format ?: error(Localizer.localize("“%1\$@” could not be opened.", record.title)), record.title)
            ?: error(Localizer.localize("“%1\$@” could not be opened.", record.title))
    }

    /** Keeps the notes an import added or changed in [book] and drops the ones it removed. */
    fun applyChanges(state: AppState, book: BookRecord, changes: NoteChangeDetector.Changes) {
        state.saveNotes(changes.added + changes.updated)
        for (id in changes.removed) state.removeNoteByKey(book.key, id)
    }

    private suspend fun saveText(state: AppState, name: String, text: () -> String): String {
        if (exportedBooks(state).isEmpty()) return Localizer.localize("There are no notes or highlights to export.")
        val target = pickFile(Localizer.localize("Export Notes & Highlights"), name, FileDialog.SAVE) ?: return ""
        return withContext(Dispatchers.IO) {
            runCatching {
                target.writeText(text())
                Localizer.localize("Saved to “%1\$@”.", target.path)
            }.getOrElse { it.message ?: it.toString() }
        }
    }

    private suspend fun pickFile(title: String, name: String, mode: Int): File? = withContext(Dispatchers.Main) {
        val dialog = createFileDialog(title, mode)
        dialog.file = name
        dialog.isVisible = true
        val chosen = dialog.file ?: return@withContext null
        File(dialog.directory, chosen)
    }

    /** A page with a heading a book, its passages as quotes and its notes under them. */
    fun toHtml(books: List<ExportedBook>): String = buildString {
        append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
        append(escape(Localizer.localize("Notes & Highlights")))
        append("</title></head><body>\n")
        for (book in books) {
            append("<h2>").append(escape(book.title))
            if (book.authors.isNotEmpty()) append(" — ").append(escape(book.joinedAuthors))
            append("</h2>\n")
            for (note in book.notes) {
                note.quote?.takeIf { it.isNotBlank() }?.let { append("<blockquote>").append(escape(it)).append("</blockquote>\n") }
                if (note.text.isNotBlank()) append("<p>").append(escape(note.text)).append("</p>\n")
                append("<p><small>").append(escape(NoteExporter.formatDate(note.createdAt))).append("</small></p>\n")
            }
        }
        append("</body></html>\n")
    }

    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("\n", "<br>")
}
