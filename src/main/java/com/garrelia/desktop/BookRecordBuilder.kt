/*
 * Turns a shared book into a local BookRecord, creating its own folder under the local directory
 * and saving any decodable cover there as a file URI.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ReadersSharedBook
import java.io.File
import java.util.Base64
import java.util.UUID

internal fun buildBookRecord(book: ReadersSharedBook): BookRecord {
    // A fresh random key per call, so importing the same book twice yields two separate records
    // and folders.
    val key = "local-${UUID.randomUUID()}"
    val folder = File(AppDirectories.localDir, key).also { it.mkdirs() }
    // Only the decoding is guarded; an undecodable cover is simply skipped.
    val coverFile = book.cover?.let { base64 ->
        runCatching { Base64.getMimeDecoder().decode(base64) }.getOrNull()?.let { bytes ->
            File(folder, "cover.jpg").also { it.writeBytes(bytes) }.toURI().toString()
        }
    }
    // Missing lists and identifiers become empty rather than null.
    val languages = book.languages ?: emptyList<String>()
    val tags = book.tags ?: emptyList<String>()
    val identifiers = book.identifiers ?: emptyMap<String, String>()
    // The timestamp is the build time, and every record gets the fixed "local:" library ID.
    return BookRecord(
        id = key, title = book.title, authors = book.authors,
        series = book.series, seriesIndex = book.seriesIndex, tags = tags,
        languages = languages, publisher = book.publisher,
        descriptionHTML = book.description,
        coverURL = coverFile, updatedAt = System.currentTimeMillis(),
        libraryID = "local:",
        identifiers = identifiers
    )
}
