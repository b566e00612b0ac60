package com.garrelia.core.export

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.io.File

/**
 * A file that was added to the library from outside.
 * Without a stored key it is listed under "imported:{file name}".
 */
data class ImportedItem(
    val file: File,
    val sizeBytes: Long,
    val addedAt: Long,
    /** Link the item came from, or null. */
    val link: String?,
    /** Storage key of the record, or null to derive one from the file name. */
    val bookID: String? = null,
    /** The display name kept for the file, or null to use the file's own name. */
    val savedName: String? = null,
) {
    val name: String get() = file.name

    val fileName: String get() = file.name

    /** Name of the file without its ending; the full file name when nothing is left. */
    val displayName: String get() = savedName ?: file.name.substringBeforeLast('.').ifEmpty { file.name }

    /** Format derived from the file name; null when the item has a link. */
    val format: BookFormat? get() = if (link == null) BookFormat.fromExtension(file.extension) else null

    /**
     * The format label is the upper-cased file ending, so "notes.epub" gives "EPUB" and a file
     * without an ending gives "FILE". The media type follows format, so it is null for linked
     * items.
     */
    fun toBookFile(): BookFile = BookFile(
        formatName = file.extension.ifEmpty { "File" }.uppercase(),
        format = format,
        url = file.toURI().toString(),
        sizeBytes = sizeBytes,
    )

    /** The imported file as a library record. */
    fun toBookRecord(): BookRecord = BookRecord(
        id = bookID ?: "imported:$fileName",
        title = displayName,
        files = listOf(toBookFile()),
        updatedAt = addedAt,
    )
}
