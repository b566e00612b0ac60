/*
 * Holds the metadata search settings and media metadata settings in Compose state. It saves their
 * plain parts as JSON files in the state directory and their API keys in the secrets store. It
 * also writes fetched metadata back to a book. applyMetadata handles three kinds of book. A local
 * book gets a rebuilt record and a cover file in its own folder. A storage book has its cover
 * saved by the storage libraries while its library is marked pending. Any other book is updated
 * over a server session. The storage and server paths then delete cached cover files and bump the
 * library revision.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.client.AttachedFile
import com.garrelia.core.client.BookMetadata
import com.garrelia.core.client.BookSearchClient
import com.garrelia.core.client.BookUpdater
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.client.MetadataSearchOptions
import com.garrelia.core.client.TagUtils
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.media.MediaMetadataOptions
import com.garrelia.core.media.MediaMetadataParser
import com.garrelia.core.media.MetadataSource
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File
import java.net.URI
import java.util.UUID

/** Metadata search and media metadata options, and applying fetched metadata to local, storage and server books. */
class BookMetadataManager(
    private val library: LibraryController,
    private val secrets: SecretsStore,
) {
    /**
     * Downloads cover images by URL for all three applyMetadata paths.
     */
    val imageFetcher = BookSearchClient()

    private val searchOptionsFile = File(AppDirectories.stateDir, "metadataSearchOptions.json")
    /**
     * Loaded from the JSON file, with any read failure passed to parse as null. The Google key is
     * then always replaced by the value from the secrets store.
     */
    private var metadataSearchOptionsState by mutableStateOf(
        MetadataSearchOptions.parse(runCatching { searchOptionsFile.readText() }.getOrNull())
            .copy(googleApiKey = secrets.get("googleBooksAPIKey")),
    )
    val metadataSearchOptions: MetadataSearchOptions get() = metadataSearchOptionsState
    /**
     * Runs change on the current value. The secret is written only when the key differs, and an
     * empty key is stored as null. State is updated before the file write. Write errors are
     * swallowed, so a failed save leaves memory and file out of step.
     */
    fun updateMetadataSearchOptions(change: MetadataSearchOptions.() -> MetadataSearchOptions) {
        val updated = metadataSearchOptions.change()
        if (updated.googleApiKey != metadataSearchOptions.googleApiKey) {
            secrets.set("googleBooksAPIKey", updated.googleApiKey?.ifEmpty { null })
        }
        metadataSearchOptionsState = updated
        runCatching { searchOptionsFile.writeText(updated.toJson()) }
    }

    val mediaMetadataClient = MediaMetadataParser()
    private val mediaOptionsFile = File(AppDirectories.stateDir, "mediaMetadataOptions.json")
    private var mediaMetadataOptionsState by mutableStateOf(
        MediaMetadataOptions.fromJson(runCatching { mediaOptionsFile.readText() }.getOrNull()).copy(
            tmdbKey = secrets.get("tmdbAPIKey"),
            omdbKey = secrets.get("omdbAPIKey"),
            discogsToken = secrets.get("discogsToken"),
        ),
    )
    val mediaMetadataOptions: MediaMetadataOptions get() = mediaMetadataOptionsState
    fun updateMediaMetadataOptions(change: MediaMetadataOptions.() -> MediaMetadataOptions) {
        val updated = mediaMetadataOptions.change()
        // Each of the three keys is compared with its current value and written to secrets only on
        // change. Unlike the Google key, an empty value is passed through as it is.
        for ((secretName, source) in listOf(
            "tmdbAPIKey" to MetadataSource.tmdb,
            "omdbAPIKey" to MetadataSource.omdb,
            "discogsToken" to MetadataSource.discogs,
        )) {
            val value = updated.keyFor(source)
            if (value != mediaMetadataOptions.keyFor(source)) {
                secrets.set(secretName, value)
            }
        }
        mediaMetadataOptionsState = updated
        runCatching { mediaOptionsFile.writeText(updated.toJson()) }
    }

    /**
     * Recomputed from every book in the library on each read.
     */
    val libraryTags get() = TagUtils.collectSortedTags(library.allBooks)

    fun canFetchMetadata(record: BookRecord): Boolean = BookUpdater.isLocal(record)

    /**
     * Opens a new session on each call. When no library matches, isLocalTo receives null.
     */
    fun needsMetadataUpdate(record: BookRecord): Boolean {
        val server = library.findLibraryFor(record)?.createSession()
        return BookUpdater.isLocalTo(record, server)
    }

    suspend fun fetchMetadata(record: BookRecord): BookMetadata {
        // Only server books get a session. The current record comes from the storage libraries or
        // from recentBooks by id, and may be null.
        val server = if (!record.isLocal && !record.isStorage) library.findLibraryFor(record)?.createSession()
        else null
        val current = if (record.isStorage) library.storageLibraries.findBook(record)
        else library.recentBooks.firstOrNull { it.id == record.id }
        return BookUpdater.resolveRecord(record, server, current)
    }

    suspend fun applyMetadata(
        metadata: BookMetadata, record: BookRecord, file: AttachedFile?, mediaInfo: MediaInfo,
    ): BookUpdater.UpdateResult {
        if (record.isLocal) {
            // A local book must still be in recentBooks, otherwise a ServerError with a localized
            // message is thrown.
            val book = library.recentBooks.firstOrNull { it.id == record.id }
                ?: throw CalibreClientException.ServerError(Localizer.localize("The book is no longer in the library."))
            val (updated, cover) = BookUpdater.buildRecordWithCover(metadata, book, file, mediaInfo) { url ->
                imageFetcher.fetchCover(url)
            }
            // The cover is written on the IO dispatcher because saveCoverImage creates folders and
            // writes a file.
            val result = if (cover != null) {
                withContext(Dispatchers.IO) { saveCoverImage(updated, cover) }
            } else {
                updated
            }
            library.updateBook(result)
            return BookUpdater.UpdateResult(result)
        }
        if (record.isStorage) {
            val current = library.storageLibraries.findBook(record)
                ?: throw CalibreClientException.ServerError(Localizer.localize("The book is no longer in the library."))
            val (updated, coverImage) =
                BookUpdater.buildRecordFromCover(metadata, current, file, { url -> imageFetcher.fetchCover(url) }, ImageHelper::jpeg)
            // The pending mark is cleared and the revision bumped on success and on failure, so
            // the UI leaves its pending state either way. The error is then rethrown.
            library.markLibraryPending(record.libraryID)
            try {
                val outcome = library.storageLibraries.saveBookCover(updated, coverImage, record)
                // Drop cached cover images for the old and new cover URLs.
                for (url in listOfNotNull(record.coverURL, outcome.coverURL)) {
                    // The cache name is sha1Hex of the old record key joined to the URL, plus
                    // ".img". Both the old and new URLs are cleared, so neither image stays stale.
                    File(AppDirectories.coversDir, "${sha1Hex(record.key + url)}.img").delete()
                }
                library.markLibraryPending(null)
                library.bumpRevision()
                return BookUpdater.UpdateResult(outcome)
            } catch (error: Throwable) {
                library.markLibraryPending(null)
                library.bumpRevision()
                throw error
            }
        }
        // Any record that is neither local nor storage is treated as a server book, and a missing
        // connection throws.
        val connection = library.findLibraryFor(record)
            ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
        val server = connection.createSession()
        val outcome = BookUpdater.updateRecord(
            metadata, record, server, file, { url -> imageFetcher.fetchCover(url) }, ImageHelper::jpeg,
        )
        for (url in listOfNotNull(record.coverURL, outcome.record.coverURL)) {
            File(AppDirectories.coversDir, "${sha1Hex(record.key + url)}.img").delete()
        }
        library.bumpRevision()
        return outcome
    }

    /**
     * Does blocking file I/O, so callers run it off the main thread.
     */
    private fun saveCoverImage(record: BookRecord, imageData: ByteArray): BookRecord {
        val dir = File(AppDirectories.localDir, record.id)
        dir.mkdirs()
        // Delete the previous cover file stored in this book's folder, if any.
        record.coverURL?.takeIf { it.startsWith("file:") }?.let { url ->
            val oldFile = runCatching { File(URI(url)) }.getOrNull()
            // The old file is deleted only if it sits directly in this book's folder and its name
            // starts with "cover". A coverURL that cannot be parsed is skipped.
            if (oldFile != null && oldFile.parentFile == dir && oldFile.name.startsWith("cover")) {
                oldFile.delete()
            }
        }
        // The random 8-character UUID prefix gives each saved cover a new file name and so a new
        // file: URL.
        val file = File(dir, "cover-${UUID.randomUUID().toString().take(8)}.jpg")
        file.writeBytes(imageData)
        return record.copy(coverURL = file.toURI().toString())
    }

    /** Cover-image check and JPEG conversion (Skia). */
    companion object ImageHelper {
        /**
         * Returns true only if Skia decodes the data to an image with positive width. Any
         * exception gives false.
         */
        fun isValidImage(data: ByteArray): Boolean =
            runCatching { Image.makeFromEncoded(data).width > 0 }.getOrDefault(false)

        /**
         * Re-encodes the data as JPEG at quality 90, returning null if decoding or encoding fails.
         * It is passed to BookUpdater as the cover converter.
         */
        fun jpeg(data: ByteArray): ByteArray? = runCatching {
            Image.makeFromEncoded(data)
                .encodeToData(EncodedImageFormat.JPEG, 90)
                ?.bytes
        }.getOrNull()
    }
}
