package com.garrelia.core.notes

import com.garrelia.core.client.CalibreClient
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.epub.Book
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote
import kotlinx.serialization.json.JsonObject

/**
 * Note sync over a book's annotations: grouping notes per annotation format,
 * merging them into a `.calibre_highlights` file and parsing them back.
 */
object NoteSync {
    /** Uploads [notes] and the markers for [removedFormats], grouped by annotation format; returns the note count. */
    suspend fun uploadNotes(
        client: CalibreClient,
        bookId: Int,
        fmt: String,
        source: String,
        notes: List<ReadingNote>,
        removedFormats: Map<String, NoteRemoval>,
        book: Book,
    ): Int {
        groupNotesByFormat(notes, removedFormats, book, source).forEach { (annotFmt, annotations) ->
            client.updateAnnotations(annotations, bookId, annotFmt, fmt)
        }
        // The count covers notes only; removal markers sent alongside are not included.
        return notes.size
    }

    /**
     * Fetches the book's annotations and parses them for [sourceName].
     * When highlights written by other applications are present, [transform]
     * supplies the book used to convert them; that book is released once
     * parsing is done.
     */
    suspend fun fetchAndConvertNotes(
        client: CalibreClient,
        bookId: Int,
        fmt: String,
        sourceName: String,
        formats: List<BookFormat>,
        transform: suspend () -> Book,
    ): List<ReadingNoteJson.ParseResult> {
        val annotations = client.getAnnotations(formatNames(formats).map { bookId to it }, fmt)
        // transform runs only when some fetched item lacks the calibre_reader key but has a
        // start_cfi; otherwise parsing gets a null book.
        val book = if (hasNonReaderHighlights(annotations.values.flatten())) transform() else null
        return try {
            parseNotesByFormat(annotations, sourceName, preferredFormat(formats), book)
        } finally {
            book?.close()
        }
    }

    /** The annotations in [file] owned by [sourceName] or carrying no owner. */
    fun notesForSource(file: HighlightsFile, sourceName: String?): List<JsonObject> =
        file.annotations.filter { annot ->
            ReadingNoteJson.getUserNote(annot)?.let {
                // Annotations with no owner count as belonging to every source, including a null
                // sourceName.
                it == sourceName
            } ?: true
        }

    /**
     * The merged `.calibre_highlights` file: keep annotations of other owners
     * or of untouched uuids, then add [notes] and the markers for
     * [removedFormats].
     */
    fun mergeNotes(
        existing: HighlightsFile?,
        bookInfo: HighlightsFile.Book,
        notes: List<ReadingNote>,
        removedFormats: Map<String, NoteRemoval>,
        book: Book?,
        sourceName: String?,
    ): HighlightsFile {
        val current = existing ?: HighlightsFile(bookInfo, emptyList())
        val changedUuids = notes.map { it.id }.toSet() + removedFormats.keys
        return current.copy(
            book = bookInfo,
            annotations =
                current.annotations
                    .filter { annot ->
                        val uuid = annot.stringOrNull("uuid") ?: return@filter true
                        // Annotations without a uuid, or whose uuid is not being changed, always
                        // survive the merge.
                        if (uuid !in changedUuids) return@filter true
                        val owner = ReadingNoteJson.getUserNote(annot)
                        // A changed uuid is kept only when another named source owns it; unowned
                        // entries and this source's own are dropped so the new note or marker
                        // replaces them.
                        owner != null && owner != sourceName
                    }.plus(notes.map { note -> ReadingNoteJson.toJson(note, book, sourceName) })
                    .plus(
                        removedFormats.map { (uuid, removed) ->
                            ReadingNoteJson.removedNoteJson(uuid, removed.at, sourceName)
                        },
                    ),
        )
    }

    /** How many of [notes] end up as additions or updates once merged over [existingNotes]. */
    fun countMergedNotes(
        notes: List<ReadingNote>,
        existingNotes: List<ReadingNote>,
        removedFormats: Map<String, Long>,
    ): Int {
        val delta =
            NoteChangeDetector.detectChanges(
                existingNotes,
                removedFormats,
                notes.map { ReadingNoteJson.ParseResult.Parsed(it) },
            )
        // Removals feed change detection but are not counted themselves.
        return delta.added.size + delta.updated.size
    }

    fun translateUploadError(e: Throwable): Throwable {
        (e as? CalibreClientException.ServerError)?.message?.takeIf {
            // Only server errors whose message mentions either phrase are rewritten; every other
            // throwable is returned unchanged.
            it.contains("not allowed", ignoreCase = true) || it.contains("calibre_highlights", ignoreCase = true)
        } ?: return e
        return CalibreClientException.ServerError(
            Localizer.localize(
                "calibre-web keeps notes as a file of the book, and does not take " +
                    ".calibre_highlights files yet. Its administrator can allow them: " +
                    "Admin › Edit Basic Configuration › Feature Configuration › " +
                    "Allowed Upload Fileformats — add calibre_highlights.",
            ),
        )
    }

    fun notOnServerError(): Throwable =
        CalibreClientException.ServerError(Localizer.localize("This book is not on a server."))

    /** `<sourceName>.calibre_highlights` — the sidecar's filename for a book. */
    fun highlightsFileName(sourceName: String): String = "$sourceName.calibre_highlights"

    fun containsSyncableNote(notes: List<ReadingNote>): Boolean =
        notes.any { ReadingNoteJson.isEpubBased(it) }

    fun groupNotesByFormat(
        notes: List<ReadingNote>,
        removedFormats: Map<String, NoteRemoval>,
        book: Book?,
        sourceName: String?,
    ): Map<String, List<JsonObject>> {
        val result = mutableMapOf<String, MutableList<JsonObject>>()
        notes.forEach { note ->
            val item = ReadingNoteJson.toJson(note, book, sourceName)
            // The group key depends on whether the serialized note carries a start_cfi, not on the
            // note alone.
            val fmt = ReadingNoteJson.formatKey(note, item["start_cfi"] != null)
            result.getOrPut(fmt) { mutableListOf() }.add(item)
        }
        removedFormats.forEach { (uuid, removed) ->
            val fmt = if (removed.format == BookFormat.epub || removed.format == BookFormat.kepub) {
                removed.format.name.uppercase()
            } else {
                "CRNOTES"
            }
            result.getOrPut(fmt) { mutableListOf() }
                .add(ReadingNoteJson.removedNoteJson(uuid, removed.at, sourceName))
            // An epub or kepub removal marker is written twice, once under its own group and once
            // under CRNOTES; markers for any other format land in CRNOTES only.
            if (fmt != "CRNOTES") {
                result.getOrPut("CRNOTES") { mutableListOf() }
                    .add(ReadingNoteJson.removedNoteJson(uuid, removed.at, sourceName))
            }
        }
        return result
    }

    /** Book formats to read/write notes for; CRNOTES is always included. */
    fun formatNames(formats: Collection<BookFormat>): List<String> = buildList {
        // CRNOTES always comes first, so a fetch asks for at least one format even when formats is
        // empty.
        add("CRNOTES")
        if (BookFormat.epub in formats) add("EPUB")
        if (BookFormat.kepub in formats) add("KEPUB")
    }

    /** Highlights written by other apps carry no calibre_reader key and need the book to convert. */
    fun hasNonReaderHighlights(items: Collection<JsonObject>): Boolean =
        items.any { it["calibre_reader"] == null && it["start_cfi"] != null }

    /**
     * Epub wins whenever present; otherwise the first listed format is used, and an empty list
     * still yields epub.
     */
    fun preferredFormat(formats: List<BookFormat>): BookFormat =
        if (BookFormat.epub in formats) BookFormat.epub else formats.firstOrNull() ?: BookFormat.epub

    fun parseNotesByFormat(
        annotations: Map<String, List<JsonObject>>,
        sourceName: String,
        defaultFormat: BookFormat,
        book: Book?,
    ): List<ReadingNoteJson.ParseResult> =
        annotations.flatMap { (key, items) ->
            val fmt = key.substringAfterLast(':').lowercase()
            // The key's text after its last colon is lowercased and compared with entry names
            // exactly, so "1:EPUB" gives epub; a key without a colon is matched whole, and any
            // unmatched key falls back to defaultFormat.
            val format = BookFormat.entries.find { it.name == fmt } ?: defaultFormat
            items.mapNotNull { item ->
                ReadingNoteJson.fromJson(item, sourceName, format, book)
            }
        }

    /** Parses the notes of [file] owned by [owner] or by no one; an absent file gives no notes. */
    fun parseBookNotes(
        file: HighlightsFile?,
        owner: String?,
        sourceName: String,
        format: BookFormat,
        book: Book?,
    ): List<ReadingNoteJson.ParseResult> =
        if (file != null) {
            notesForSource(file, owner).mapNotNull { annot ->
                ReadingNoteJson.fromJson(annot, sourceName, format, book)
            }
        } else {
            emptyList()
        }
}
