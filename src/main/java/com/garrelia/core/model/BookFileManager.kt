package com.garrelia.core.model

import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.media.MediaTrack
import java.io.File
import java.io.FileNotFoundException
import java.net.URI

/**
 * File maintenance for a book's files: renaming and removing them on disk
 * and returning the updated record.
 */
object BookFileManager {

    /**
     * Turns user input into a safe file name with the given extension,
     * or returns null when nothing usable is left.
     */
    fun sanitizeFileName(name: String, extension: String): String? {
        var s = name.trim()
        if (extension.isNotEmpty() && s.lowercase().endsWith(".${extension.lowercase()}")) {
            // Drops a typed extension in any case, so "Notes.EPUB" with "epub" becomes
            // "Notes.epub", not "Notes.EPUB.epub".
            s = s.dropLast(extension.length + 1)
        }
        s = s.replace("/", "-").replace(":", "-")
        s = s.filterNot { it.isISOControl() }
        // Input like ".." or "..." is left empty here and yields null.
        s = s.trimStart('.').trim()
        // The cap applies before the extension, so the full name can reach 201 plus the extension
        // length.
        val capped = if (s.length > 200) s.take(200) else s
        if (capped.isEmpty()) return null
        return if (extension.isEmpty()) capped else "$capped.$extension"
    }

    /** Appends " 2", " 3", ... until the name is free in [dir]. */
    fun resolveUniqueFile(name: String, dir: File): File {
        val safe = name.replace("/", "-").replace(":", "-")
        // "Report.pdf" when taken becomes "Report 2.pdf", then "Report 3.pdf".
        val base = safe.substringBeforeLast('.', safe)
        val ext = if (safe.contains('.')) safe.substringAfterLast('.') else ""
        var candidate = File(dir, safe.ifEmpty { "Book" })
        var n = 2
        while (candidate.exists()) {
            candidate = File(dir, if (ext.isEmpty()) "$base $n" else "$base $n.$ext")
            n++
        }
        return candidate
    }

    /** Keeps extension, never clobbers.
     *  Returns the updated record, throws if the file is not in the record. */
    fun renameBookFile(file: BookFile, record: BookRecord, newName: String): BookRecord {
        val index = record.files.indexOfFirst { it.fileName == file.fileName }
        if (index < 0) throw FileNotFoundException(file.fileName)
        val source = runCatching { File(URI(record.files[index].url)) }.getOrNull()
            ?: throw FileNotFoundException(file.fileName)

        val sanitized = sanitizeFileName(newName, source.extension)
            ?: throw IllegalArgumentException(Localizer.localize("Give the file a name."))
        // An unchanged name returns the same record without touching the disk.
        if (sanitized == source.name) return record

        val destination = resolveUniqueFile(sanitized, source.parentFile)
        // When rename fails, the file is copied and the source deleted.
        if (!source.renameTo(destination)) {
            source.copyTo(destination)
            source.delete()
        }

        val updatedFiles = record.files.toMutableList()
        updatedFiles[index] = updatedFiles[index].copy(url = destination.toURI().toString(), sizeBytes = destination.length())
        // Tracks of the media info refer to the file by name.
        val updatedMedia = record.media?.let { m ->
            m.copy(tracks = m.tracks.map { t -> if (t.file == source.name) t.copy(file = destination.name) else t })
        }
        return record.copy(files = updatedFiles, media = updatedMedia)
    }

    /** Deletes the file and returns the updated record, or null (nothing removed)
     *  when the record has no more than one file that is not a highlights file. */
    fun removeBookFile(file: BookFile, record: BookRecord): BookRecord? {
        val nonCs = record.files.count { !it.isCalibreHighlights }
        // At least one non-highlights file always stays.
        if (nonCs <= 1) return null
        runCatching { File(URI(file.url)).delete() }
        // Removes only the entry for the file passed in.
        return record.copy(files = record.files.filterNot { it.url == file.url })
    }
}
