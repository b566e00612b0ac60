/*
 * Keeps a folder of plain files as the library's items and publishes them, newest first, through a
 * state flow. Files are imported by copy or move, and links are either downloaded into the folder
 * or saved as small .weblink text files holding the URL. Each new or renamed file gets a free name
 * from availableFile, and itemFor then rebuilds the whole list by rescanning the folder. Display
 * names live in a hidden JSON map keyed by file name, and dot files are never listed as items.
 * importLink works out what kind of link it has through calibreIdFrom and candidateFileName before
 * it writes anything.
 */
package com.garrelia.core.export

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFileManager
import com.garrelia.core.model.BookFormat
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Manages the local inbox as plain files: imported files, downloaded book
 * files, weblink files, and friendly display names. Stored files are the
 * items; [items] holds the folder's files, newest first.
 */
class LibraryStore(
    private val directory: File,
    private val fetch: suspend (String) -> Candidate?,
) {
    /**
     * The result of the fetch function: a downloaded temporary file with an optional name and MIME
     * type; importLink deletes this file once it is done with it.
     */
    class Candidate(
        val file: File,
        val suggestedName: String?,
        val mimeType: String?,
    )

    /**
     * Thrown by importLink when the scheme is not http or https, or when a plain http link is not
     * a Calibre book link.
     */
    class UnsupportedLinkException(message: String) : Exception(message)

    /**
     * refresh replaces this whole list each time; items exposes it read-only.
     */
    private val _items = MutableStateFlow<List<ImportedItem>>(emptyList())
    val items: StateFlow<List<ImportedItem>> = _items

    val current: MutableStateFlow<ImportedItem?> = MutableStateFlow(null)

    /**
     * Fills items as soon as the store is built; if the folder does not exist, listFiles returns
     * null and the list stays empty.
     */
    init {
        refresh()
    }

    // ---- names

    private val namesFile: File get() = File(directory, ".names.json")

    /**
     * Any failure gives an empty map, whether the file is missing, the JSON is bad, the root is
     * not an object or a value is not a primitive, so saved names are best effort.
     */
    private fun loadNames(): Map<String, String> =
        runCatching {
            val obj = Json.parseToJsonElement(namesFile.readText()) as JsonObject
            obj.mapValues { it.value.jsonPrimitive.content }
        }.getOrDefault(emptyMap())

    /**
     * Rewrites the whole map each time, so the caller must pass every entry it wants to keep.
     */
    private fun saveNames(names: Map<String, String>) {
        directory.mkdirs()
        namesFile.writeText(
            JsonObject(names.mapValues { JsonPrimitive(it.value) }).toString()
        )
    }

    /**
     * The name is only checked for existence, not reserved, so the caller should create the file
     * promptly; for example, with "Notes.pdf" taken it tries "Notes 2.pdf", then "Notes 3.pdf".
     */
    private fun availableFile(name: String): File {
        var sanitized = name.replace("/", "-").replace(":", "-")
        if (sanitized.isEmpty()) sanitized = "File"
        // A dot at index 0 does not count as an extension, so ".config" is a stem and becomes
        // ".config 2".
        val ext = sanitized.lastIndexOf('.').let { if (it > 0) sanitized.substring(it + 1) else "" }
        val stem = if (sanitized.lastIndexOf('.') > 0)
            sanitized.substring(0, sanitized.lastIndexOf('.')) else sanitized
        var candidate = File(directory, sanitized)
        var counter = 2
        while (candidate.exists()) {
            candidate = File(
                directory,
                if (ext.isEmpty()) "$stem $counter" else "$stem $counter.$ext",
            )
            counter++
        }
        return candidate
    }

    /**
     * Rescans the folder and finds the item by file name; the createItem fallback covers files
     * that refresh skips, such as dot files.
     */
    private fun itemFor(file: File): ImportedItem {
        refresh()
        return _items.value.firstOrNull { it.name == file.name } ?: createItem(file)
    }

    private fun createItem(file: File): ImportedItem {
        // Uses the creation time where the file system can report it, and falls back to the
        // last-modified time otherwise.
        val addedAt = runCatching {
            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
                .creationTime().toMillis()
        }.getOrDefault(file.lastModified())
        val webURL = if (file.extension == "weblink") {
            runCatching { file.readText().trim() }.getOrNull()
        } else null
        return ImportedItem(
            file = file,
            sizeBytes = file.length(),
            addedAt = addedAt,
            link = webURL,
            savedName = loadNames()[file.name],
        )
    }

    private fun createLinkItem(link: String): ImportedItem {
        directory.mkdirs()
        val parsed = runCatching { URI(link) }.getOrNull()
        val path = parsed?.path.orEmpty().trimEnd('/')
        val slug = path.substringAfterLast('/')
        val base = listOf(parsed?.host ?: "Link", slug)
            .filter { it.isNotEmpty() }
            .joinToString(" – ")
        val file = availableFile("$base.weblink")
        file.writeText(link)
        return itemFor(file)
    }

    fun importFile(file: File, move: Boolean = false): ImportedItem {
        directory.mkdirs()
        val destination = availableFile(file.name)
        // When moving, renaming is tried first; if rename fails, or when copying, the file is
        // copied and the source is deleted only in move mode.
        if (!move || !file.renameTo(destination)) {
            ProgressContext.copyFile(file, destination)
            if (move) file.delete()
        }
        return itemFor(destination)
    }

    fun deleteItem(item: ImportedItem) {
        item.file.delete()
        val names = loadNames()
        // saveNames runs only when an entry exists, so deleting an item that has no saved name
        // does not create the names file.
        if (item.name in names) saveNames(names - item.name)
        refresh()
    }

    fun rename(item: ImportedItem, newName: String): ImportedItem {
        val sanitized = BookFileManager.sanitizeFileName(newName, item.file.extension)
            ?: throw IllegalArgumentException(Localizer.localize("A file needs a name."))
        // Returns early when the name is unchanged, so availableFile does not see the file itself
        // as taken and add a counter.
        if (sanitized == item.name) return item
        val destination = availableFile(sanitized)
        if (!item.file.renameTo(destination)) {
            throw IOException(
                Localizer.localize("“%1\$@” could not be renamed.", item.name))
        }
        // The old key is dropped and the new file name maps to the title that the old item reports
        // through toBookRecord.
        saveNames(loadNames() - item.name + (destination.name to item.toBookRecord().title))
        return itemFor(destination)
    }

    fun refresh() {
        val files = directory.listFiles().orEmpty()
            .filter { it.isFile && !it.name.startsWith(".") }
        // Newest addedAt comes first; items with equal times are ordered by name, descending.
        _items.value = files.map(::createItem).sortedWith(
            DateThenNameComparator(NewestFirstComparator())
        )
    }

    /**
     * Imports a link. Anything but http or https is refused; a Calibre book
     * link wins first; a link that is not https is refused; a file link is
     * downloaded; and a link that cannot be fetched or holds no file is saved
     * as a `.weblink`.
     */
    suspend fun importLink(link: String, baseURL: String?): ImportOutcome {
        // An unparsable link has a null scheme and is refused along with non-web schemes.
        val scheme = runCatching { URI(link).scheme }.getOrNull()?.lowercase()
        if (scheme != "http" && scheme != "https")
            throw UnsupportedLinkException(Localizer.localize("This is not a web link."))
        // This check comes before the https check, so an http link to the Calibre server still
        // resolves to a book id.
        calibreIdFrom(link, baseURL)?.let { return ImportOutcome.Book(it) }
        if (scheme != "https")
            throw UnsupportedLinkException(
                Localizer.localize("Only https links are opened; this one is not secure."))
        // A null candidate, or any failure other than cancellation, falls back to a weblink;
        // cancellation is rethrown so it is not swallowed.
        val candidate = runCatching { fetch(link) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
            ?: return ImportOutcome.Link(createLinkItem(link))
        // The finally block deletes the temporary file on every path; after a successful rename
        // the old path no longer exists.
        try {
            val name = candidateFileName(candidate, link)
                ?: return ImportOutcome.Link(createLinkItem(link))
            directory.mkdirs()
            val destination = availableFile(name)
            if (!candidate.file.renameTo(destination)) {
                candidate.file.copyTo(destination)
            }
            return ImportOutcome.File(itemFor(destination))
        } finally {
            candidate.file.delete()
        }
    }

    sealed interface ImportOutcome {
        /** The link is a book on the Calibre server at the given base URL. */
        data class Book(val calibreId: Int) : ImportOutcome

        /** The link held a real file, downloaded into the library. */
        data class File(val item: ImportedItem) : ImportOutcome

        /** Not a file, or could not fetch — kept as a weblink. */
        data class Link(val item: ImportedItem) : ImportOutcome
    }

    private class DateThenNameComparator(
        private val comparator: Comparator<ImportedItem>,
    ) : Comparator<ImportedItem> {
        override fun compare(o1: ImportedItem, o2: ImportedItem): Int {
            val dateComparison = comparator.compare(o1, o2)
            // Ties in the wrapped comparator are broken by name in reverse order.
            return if (dateComparison != 0) dateComparison else o2.name.compareTo(o1.name)
        }
    }

    private class NewestFirstComparator : Comparator<ImportedItem> {
        override fun compare(o1: ImportedItem, o2: ImportedItem): Int =
            o2.addedAt.compareTo(o1.addedAt)
    }

    companion object {
        /** Extensions opened as plain text. */
        private val textExtensions = setOf(
            "txt", "text", "csv", "tsv", "json", "log", "ini", "conf", "cfg", "yaml",
            "yml", "toml", "sh", "bat", "ps1", "swift", "kt", "kts", "java", "c",
            "h", "cc", "cpp", "hpp", "m", "mm", "py", "rb", "go", "rs",
            "js", "ts", "css", "scss", "sql", "php", "pl", "lua", "r", "gradle",
            "properties", "srt", "vtt", "ics", "vcf", "rst", "org", "adoc",
        )

        /** Image MIME type to the extension a file is saved under. */
        private val imageExtensions = mapOf(
            "image/jpeg" to "jpg", "image/png" to "png", "image/gif" to "gif",
            "image/webp" to "webp", "image/heic" to "heic", "image/bmp" to "bmp",
            "image/tiff" to "tiff",
        )

        /** The format a file name would open in, or null when it would not open at all. */
        fun formatOf(name: String): BookFormat? {
            // "Notes.TXT" yields "txt"; "README" yields an empty extension and so null.
            val ext = name.substringAfterLast('.', "").lowercase()
            if (ext.isEmpty() || ext == "weblink" || '.' !in name) return null
            BookFormat.fromExtension(ext)?.let { return it }
            return if (ext in textExtensions) BookFormat.txt else null
        }

        /** The book id a link points at under [baseURL]'s host and path, if any. */
        fun calibreIdFrom(link: String, baseURL: String?): Int? {
            val base = baseURL ?: return null
            val url = runCatching { URI(link) }.getOrNull() ?: return null
            val serverURL = runCatching { URI(base) }.getOrNull() ?: return null
            if (url.host == null || !url.host.equals(serverURL.host, ignoreCase = true)) return null
            val prefix = (serverURL.path ?: "").trim('/')
                .split('/').filter(String::isNotEmpty)
            val components = (url.path ?: "")
                .split('/').filter(String::isNotEmpty)
            // The link's path must begin with every segment of the base path before "book" or
            // "read" is looked for.
            if (components.size < prefix.size || components.subList(0, prefix.size) != prefix)
                return null
            val rest = components.drop(prefix.size)
            return if (rest.size >= 2 && rest[0] in setOf("book", "read")) rest[1].toIntOrNull()
            else null
        }

        /**
         * A name for a downloaded file, or null when the link is an HTML or XML
         * page rather than a file. The suggested name is used, else the link's
         * last path segment; a name whose format is unknown takes an extension
         * from the MIME type.
         */
        fun candidateFileName(candidate: Candidate, link: String): String? {
            val mime = candidate.mimeType.orEmpty().lowercase()
            // "application/xhtml+xml" contains "html" and is rejected, while
            // "application/vnd.openxmlformats-…" passes because "openxml" exempts it.
            if ("html" in mime || ("xml" in mime && "openxml" !in mime)) return null
            val urlName = runCatching { URI(link).path }.getOrNull()
                .orEmpty().trimEnd('/').substringAfterLast('/')
            val name = candidate.suggestedName.orEmpty().ifEmpty { urlName }
            val ext = if (name.contains('.')) name.substringAfterLast('.') else ""
            if (formatOf(name) != null) return name
            // A zip MIME type never supplies an extension, so such a file keeps whatever extension
            // its name already has.
            if ("zip" !in mime)
                BookFormat.fromMimeType(mime)?.let { format ->
                    val extension = if (format == BookFormat.image)
                        // Parameters after ';' are dropped, so "image/png; q=1" becomes "png"; an
                        // unlisted image type falls back to "jpg".
                        imageExtensions[mime.substringBefore(';').trim()] ?: "jpg"
                    else format.name
                    // substringBeforeLast returns the whole name when it has no dot; an empty name
                    // becomes "Book".
                    val stem = name.substringBeforeLast('.').ifEmpty { "Book" }
                    return "$stem.$extension"
                }
            // A name with an unknown extension is kept as it is, and a name with no extension
            // turns the link into a weblink.
            return if (ext.isEmpty()) null else name
        }
    }
}
