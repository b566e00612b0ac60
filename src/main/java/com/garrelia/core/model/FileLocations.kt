/*
 * Builds the user-facing text for where a book's files and a library's paths are. locationsFor
 * skips Calibre highlight files and picks one of three branches per file: a storage URL that
 * parses and gets a label from pairName, a file: URI, or any other URL. In the last branch,
 * credentials are removed before the URL is shown. resolvePath joins a relative path onto a
 * library's address according to the library's kind.
 */
package com.garrelia.core.model

import com.garrelia.core.localization.Localizer
import com.garrelia.core.storage.PathUtils
import com.garrelia.core.storage.StorageLibrary
import com.garrelia.core.storage.StorageUri
import java.io.File
import java.net.URI

/** Where a book's files and a library's paths are, as user-facing text. */
object FileLocations {
    /**
     * place is the text shown as the file's location; copy is an extra local path, or null when
     * there is none or it equals place.
     */
    data class Location(
        val format: String,
        val name: String,
        val place: String,
        val copy: String?,
    )

    fun locationsFor(
        record: BookRecord,
        localPath: (BookFile) -> String?,
        pairName: (String, String) -> String?,
    ): List<Location> = record.files.filter { !it.isCalibreHighlights }.map { f ->
        val local = localPath(f)
        val pair = StorageUri.parseUrl(f.url)
        val pairLabel = pair?.let { pairName(it.first, it.second) }
        // This branch needs both a parsed URL and a label from pairName; if either is missing, the
        // file falls through to the file: check or the generic branch.
        if (pair != null && pairLabel != null) {
            Location(
                f.formatName, PathUtils.fileName(pair.second), pairLabel,
                local?.takeIf { it != pairLabel },
            )
        } else if (f.url.startsWith("file:")) {
            // File(URI) throws for malformed or non-hierarchical URIs, so the name falls back to
            // the text after the last slash and the place to the raw URL.
            val file = runCatching { File(URI(f.url)) }.getOrNull()
            Location(f.formatName, file?.name ?: f.url.substringAfterLast('/'), file?.path ?: f.url, null)
        } else {
            // Without a local path, the name is built from the title, e.g. title "Dune" with
            // format "EPUB" gives "Dune.epub".
            Location(
                f.formatName,
                local?.let { File(it).name } ?: "${record.title}.${f.formatName.lowercase()}",
                stripUserInfo(f.url),
                local,
            )
        }
    }

    /** Drops any user info (such as credentials) from a URL before it is shown. */
    private fun stripUserInfo(urlString: String): String {
        val u = runCatching { URI(urlString) }.getOrNull() ?: return urlString
        if (u.rawUserInfo == null) return urlString
        // The URL is rebuilt without user info; if rebuilding fails, the original text is returned
        // instead.
        return runCatching { URI(u.scheme, null, u.host, u.port, u.path, u.query, u.fragment).toString() }
            .getOrDefault(urlString)
    }

    /** Where a file at this relative path lands in a library, in user-facing text. */
    fun resolvePath(library: StorageLibrary, relativePath: String): String = when (library.kind) {
        StorageLibrary.StorageType.folder -> when {
            relativePath.isEmpty() -> library.address
            // content: addresses are joined as text, because File would treat them as file-system
            // paths.
            library.address.startsWith("content:") -> "${library.address.trimEnd('/')}/$relativePath"
            else -> File(library.address, relativePath).path
        }
        StorageLibrary.StorageType.webDAV,
        StorageLibrary.StorageType.ftp,
        StorageLibrary.StorageType.opds,
        -> {
            val root = if (library.address.endsWith("/")) library.address else "${library.address}/"
            "$root$relativePath"
        }
        StorageLibrary.StorageType.cloud -> {
            val service = library.service?.displayName ?: Localizer.localize("Cloud Service")
            "$service: /${PathUtils.join(library.address, relativePath)}"
        }
    }
}
