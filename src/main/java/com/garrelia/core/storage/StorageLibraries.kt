package com.garrelia.core.storage

import com.garrelia.core.client.CalibreTransport
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.client.CertificatePinStore
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.export.SqlSession
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.storage.FtpDrive.Encryption
import com.garrelia.core.storage.StorageLibrary.StorageType as StorageLibraryKind
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Manages the storage libraries (folder, WebDAV, FTP, cloud, OPDS) attached to
 * the app. Each library's book index is kept in a small catalog file.
 * Credentials are loaded through [tokenLoader] and persisted through
 * [onTokensChanged].
 */
class StorageLibraries(
    /** Where the library list, the catalogs and the working files are kept. */
    private val dataDir: File,
    /** Returns the stored credential blob for a library id, or null. */
    private val tokenLoader: (String) -> String?,
    /** Persists (or clears, if null) the credential blob for a library id. */
    private val onTokensChanged: (String, String?) -> Unit,
    /** Creates a folder-backed drive for a folder library. */
    private val folderDriveFactory: (StorageLibrary) -> CloudDrive,
    /** Passed to the catalog loader when a library is scanned. */
    private val metadataDbFactory: (File) -> SqlDatabase,
    /** Optional SQL session factory for storage-backed library edits. */
    private val databaseFactory: ((File) -> SqlSession)? = null,
    /** Optional source of app keys for cloud libraries. */
    private val appKeyStore: AppKeyStore? = null,
    /** Shared HTTP client. */
    var httpClient: OkHttpClient = HttpClientFactory.buildClient(),
) {

    /** Fired after local storage-backed library state changes. */
    var onChanged: () -> Unit = {}

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val libraryFile = File(dataDir, "libraries.json")
    private var libraryList: List<StorageLibrary> =
        runCatching {
            // A missing or unreadable list gives an empty list. The next saveLibraries then
            // overwrites the file.
            json.decodeFromString(ListSerializer(StorageLibrary.serializer()), libraryFile.readText())
        }.getOrDefault(emptyList())

    /** The libraries currently attached. */
    val libraries: List<StorageLibrary>
        get() = libraryList

    @Serializable private data class Kept(
        /** The "already seen" check used when rescanning the catalog. */
        val stamp: StorageStamp? = null,
        /** The books found in the library. */
        val books: List<BookRecord> = emptyList(),
    )

    private val keptBooks: MutableMap<String, Kept> = ConcurrentHashMap()
    private val cloudClients = ConcurrentHashMap<String, CloudApiClient>()

    init {
        /**
         * A library without a readable catalog starts with an empty Kept. Its null stamp forces a
         * full scan the first time it is rescanned.
         */
        libraryList.forEach { keptBooks[it.id] = loadKept(it.id) }
    }

    /**
     * Because the prefix is stripped, "storage:abc" and "abc" share one catalog file.
     */
    private fun catalogFile(libraryId: String): File =
        // The id without its "storage:" prefix names the file.
        File(dataDir, "catalog-${libraryId.removePrefix("storage:")}.json")

    private fun loadKept(id: String): Kept =
        runCatching { json.decodeFromString(Kept.serializer(), catalogFile(id).readText()) }.getOrElse { Kept() }

    private fun saveLibraries() {
        dataDir.mkdirs()
        libraryFile.writeText(json.encodeToString(ListSerializer(StorageLibrary.serializer()), libraryList))
    }

    /** Attaches a library and remembers its credentials. */
    fun addLibrary(library: StorageLibrary, tokens: String?) {
        libraryList = libraryList + library
        saveLibraries()
        // Drops any cloud client cached under this id, so driveFor builds a new one from the
        // credentials stored below.
        cloudClients.remove(library.id)
        // An empty credential string is stored as null, which clears the credentials.
        onTokensChanged(library.id, tokens?.takeIf { it.isNotEmpty() })
    }

    /** Attaches a library and immediately indexes its books. */
    suspend fun addAndScan(library: StorageLibrary, tokens: String?): Int {
        addLibrary(library, tokens)
        // If the first scan fails, the library is detached again (list entry, stored credentials
        // and catalog), so a library that cannot be read is never left attached. The error is then
        // rethrown to the caller.
        return try {
            // reconnected = true ignores any kept stamp, so the first scan always reads the full
            // catalog.
            rescanLibrary(library.id, reconnected = true)
        } catch (error: Exception) {
            removeLibrary(library.id)
            throw error
        }
    }

    /** Detaches a library, its cached catalog, and its stored credentials. */
    fun removeLibrary(id: String) {
        libraryList = libraryList.filter { it.id != id }
        keptBooks.remove(id)
        saveLibraries()
        cloudClients.remove(id)
        onTokensChanged(id, null)
        // The catalog file is deleted after the list is saved and the credentials are cleared.
        // onChanged fires last, once everything is gone.
        catalogFile(id).delete()
        onChanged()
    }

    fun findById(id: String?): StorageLibrary? = libraryList.firstOrNull { it.id == id }

    fun booksFor(id: String): List<BookRecord> = keptBooks[id]?.books ?: emptyList()

    fun allBooks(): List<BookRecord> = libraryList.flatMap { booksFor(it.id) }

    /** The drive for a library's storage. */
    fun driveFor(library: StorageLibrary): CloudDrive {
        // Missing credentials are passed on as an empty string.
        val credentials = tokenLoader(library.id) ?: ""
        return when (library.kind) {
            StorageLibraryKind.folder -> folderDriveFactory(library)
            StorageLibraryKind.webDAV -> {
                // Never send a password over an unencrypted connection.
                if (!library.security.allowsUrl(library.encodedAddress)) throw StorageError.InsecureConnectionError()
                WebDavClient(library.encodedAddress, library.username, credentials, library.security)
            }
            StorageLibraryKind.ftp -> {
                val host = runCatching { URI(library.encodedAddress).host }.getOrNull()
                    ?: throw StorageError.NotOnStorageError(library.address)
                // Never send a password over an unencrypted connection; a local
                // host is exempt.
                val isCleartext = library.ftpEncryption == Encryption.none &&
                    !library.encodedAddress.startsWith("ftps:", ignoreCase = true)
                val isLocal = ConnectionSecurity.isLocalAddress(host)
                // Refused only when all four hold. Anonymous FTP, local hosts and libraries with
                // security set to none may still connect in cleartext.
                if (isCleartext && !isLocal &&
                    library.security != ConnectionSecurity.none && library.username.isNotEmpty()
                ) {
                    throw StorageError.InsecureConnectionError()
                }
                // Certificates are verified under verifiedTLS, and under automatic only for hosts
                // that are not local.
                val verifyCertificate = library.security == ConnectionSecurity.verifiedTLS ||
                    (library.security == ConnectionSecurity.automatic && !isLocal)
                // A pinned fingerprint lets even self-signed encrypted FTP connect.
                val pinned: X509TrustManager? = if (CertificatePinStore.getFingerprint(host) != null)
                    CertificatePinStore.PinningTrustManager(host) else null
                FtpDrive(
                    library.encodedAddress, library.username, credentials, library.ftpEncryption,
                    verifyCertificate, pinned,
                )
            }
            StorageLibraryKind.cloud -> {
                val provider = library.service ?: throw StorageError.NotOnStorageError(library.address)
                val tokens = CloudTokens.fromJson(credentials) ?: throw StorageError.BadCredentialsError()
                // The refresh callback below saves refreshed tokens only while the library is
                // still in the list. A refresh that finishes after removeLibrary therefore cannot
                // store again the credentials that removeLibrary cleared.
                val appKey = appKeyStore?.resolveKey(provider, tokens)
                    ?: throw StorageError.RefusedError(
                        Localizer.localize("Enter the app's key for %1\$@ first.", provider.displayName),
                    )
                // Reuse the cached client only while its provider and app key still match.
                val client = cloudClients.compute(library.id) { _, existing ->
                    existing?.takeIf { it.provider == provider && it.appKey == appKey }
                        ?: CloudApiClient(provider, appKey, tokens, httpClient) { refreshed ->
                            if (libraries.any { it.id == library.id }) onTokensChanged(library.id, refreshed.toJson())
                        }
                }!!
                CloudStorageRouter.createProvider(provider, client, library.address)
            }
            StorageLibraryKind.opds -> {
                // As for WebDAV, refuse to send a password over an unencrypted connection.
                if (library.username.isNotEmpty() && !library.security.allowsUrl(library.encodedAddress)) {
                    throw StorageError.InsecureConnectionError()
                }
                OpdsStorage(
                    library.encodedAddress, library.username, credentials,
                    CalibreTransport.helpers.applySecurity(
                        library.security, library.encodedAddress, OkHttpClient.Builder(),
                    ).build(),
                )
            }
        }
    }

    /**
     * Rescans a library's catalog unless its kept stamp shows no change;
     * [reconnected] ignores the kept stamp. Returns the number of books found.
     */
    suspend fun rescanLibrary(id: String, reconnected: Boolean): Int = withContext(Dispatchers.IO) {
        val library = findById(id) ?: return@withContext 0
        val workingDir = File(dataDir, "working")
        workingDir.mkdirs()
        val drive = driveFor(library)
        // Without a kept stamp, loadLibrary cannot skip the scan.
        val knownStamp = if (reconnected) null else keptBooks[id]?.stamp
        // A null result means the stamp showed no change. The kept books, the catalog file and
        // onChanged are then left untouched.
        val result = CalibreLibrary.loadLibrary(drive, library.id, knownStamp, workingDir, metadataDbFactory)
            ?: return@withContext booksFor(id).size
        val updated = Kept(stamp = result.stamp, books = result.books)
        // The in-memory catalog is replaced before the file is written. If the write throws,
        // memory already holds the new books.
        keptBooks[id] = updated
        catalogFile(id).writeText(json.encodeToString(Kept.serializer(), updated))
        onChanged()
        result.books.size
    }

    /** Resolves a file navigation URL to its library and on-storage path. */
    private fun resolveUrl(url: String): Pair<StorageLibrary, String> {
        val parsed = StorageUri.parseUrl(url) ?: throw StorageError.NotOnStorageError(url)
        // Falls back to matching ids without their "storage:" prefix, so "storage:abc" and "abc"
        // resolve to the same library.
        val library = findById(parsed.first)
            ?: libraries.firstOrNull {
                it.id.removePrefix("storage:") == parsed.first.removePrefix("storage:")
            }
            ?: throw StorageError.NotOnStorageError(url)
        return library to parsed.second
    }

    /** Reads the current catalog entry for a storage-backed book. */
    private fun findBookRecord(book: BookRecord): Pair<StorageLibrary, BookRecord> {
        val library = findById(book.libraryID) ?: throw StorageError.NotOnStorageError(book.title)
        val current = booksFor(library.id).firstOrNull { it.id == book.id }
            ?: throw CalibreClientException.ServerError(
                Localizer.localize("The book is no longer in the library."),
            )
        return library to current
    }

    /** The catalog entry for a scanned book. */
    fun findBook(book: BookRecord): BookRecord? =
        findById(book.libraryID)?.let { library -> booksFor(library.id).firstOrNull { it.id == book.id } }

    /** Updates a storage-backed book's metadata and optional cover. */
    suspend fun saveBookCover(book: BookRecord, cover: ByteArray?, current: BookRecord): BookRecord = withContext(Dispatchers.IO) {
        val (library, stored) = findBookRecord(current)
        // The id, files and libraryID come from the stored catalog entry, so edited metadata
        // cannot point the write at another book or file set.
        bookStore().addBookCover(
            book.copy(id = stored.id, files = stored.files, libraryID = stored.libraryID),
            cover,
            stored,
            driveFor(library),
            library.id,
        )
        // The storage changed, so the stamp is ignored and the catalog is reread.
        rescanLibrary(library.id, reconnected = true)
        // If the book is gone after the rescan, the passed-in book is returned.
        booksFor(library.id).firstOrNull { it.id == current.id } ?: book
    }

    /** Adds/replaces one format and refreshes only that storage library. */
    suspend fun replaceFormat(
        book: BookRecord,
        formatPath: File? = null,
        formatName: String? = null,
        removingFormat: BookFile? = null,
    ): BookRecord? = withContext(Dispatchers.IO) {
        val (library, stored) = findBookRecord(book)
        val drive = driveFor(library)
        formatPath?.let { path ->
            val name = formatName ?: path.name
            val requestedExtension = name.substringAfterLast('.', "").lowercase()
            val sourceExtension = path.extension.lowercase()
            // When the extensions differ, the source is copied to a working file named with the
            // requested extension. For example, "upload.tmp" sent with the name "Book.EPUB"
            // becomes "<uuid>.epub".
            val sourcePath = if (sourceExtension == requestedExtension) {
                path
            } else {
                val workingDir = File(dataDir, "working")
                workingDir.mkdirs()
                File(workingDir, "${UUID.randomUUID()}.$requestedExtension").also { path.copyTo(it) }
            }
            try {
                bookStore().addFormat(sourcePath, stored, drive, library.id)
            } finally {
                // Only the temporary copy is deleted; the caller's file is never removed.
                if (sourcePath != path) sourcePath.delete()
            }
        }
        removingFormat?.let { removedFormat ->
            val target = stored.files.firstOrNull {
                it.formatName.equals(removedFormat.formatName, ignoreCase = true)
            }
            if (target != null) bookStore().removeFormat(target, stored, drive, library.id)
        }
        // The rescan runs even when neither a format to add nor one to remove was given.
        rescanLibrary(library.id, reconnected = true)
        // Null if the book no longer appears after the rescan.
        booksFor(library.id).firstOrNull { it.id == book.id }
    }

    /** Reads a book or helper file from storage. */
    suspend fun readUrl(url: String): ByteArray = withContext(Dispatchers.IO) {
        val (library, path) = resolveUrl(url)
        driveFor(library).readContent(path)
    }

    /** Downloads storage content while reporting progress in [0, 1]. */
    suspend fun downloadUrl(url: String, destination: File, onProgress: (Double) -> Unit) {
        val (library, path) = resolveUrl(url)
        withContext(Dispatchers.IO) {
            driveFor(library).download(path, destination, onProgress)
        }
    }

    private fun bookStore(): BookStore {
        // Without a database factory, every storage edit fails with CannotWriteError.
        val openDatabase = databaseFactory ?: throw StorageError.CannotWriteError()
        val workingDir = File(dataDir, "working")
        workingDir.mkdirs()
        return BookStore(workingDir, openDatabase)
    }
}
