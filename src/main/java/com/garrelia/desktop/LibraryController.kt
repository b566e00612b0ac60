package com.garrelia.desktop

import androidx.compose.runtime.getValue
import com.garrelia.core.search.TextMatch
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.font.FontFamily
import com.garrelia.core.client.CalibreClient
import com.garrelia.core.client.CalibreTransport
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.client.CalibreUrlCheck
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.client.ConnectionState
import com.garrelia.core.delivery.ReadingPolicy
import com.garrelia.core.reader.BookCache
import com.garrelia.core.reader.PdfReadErrors
import com.garrelia.core.markup.ImageCache
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersNotice
import com.garrelia.core.readers.ReadersMessage
import java.util.Base64
import com.garrelia.core.export.TaskQueue
import com.garrelia.core.sync.SyncMode
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.ListeningChoices
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookFormats
import com.garrelia.core.model.FontScope
import com.garrelia.core.model.LibrarySort
import com.garrelia.core.voices.NaturalVoicesCenter
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ReadingProgress
import com.garrelia.core.notes.NotePreferences
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.search.SearchIndex
import com.garrelia.core.search.SearchManager
import com.garrelia.core.storage.AppKeyStore
import com.garrelia.core.storage.LibraryFolderStorage
import com.garrelia.core.storage.Platform
import com.garrelia.core.storage.StorageLibraries
import com.garrelia.core.store.DeviceLibraryStore
import com.garrelia.core.support.FeatureLimits
import com.garrelia.core.support.LockedFeature
import java.net.URI
import java.util.UUID
import com.garrelia.core.home.FinishedKeepsake
import com.garrelia.core.home.GuideKept
import kotlinx.serialization.json.Json
import com.garrelia.core.home.GuideLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import com.garrelia.core.archive.ArchiveReader
import com.garrelia.core.export.BookBundler
import com.garrelia.core.export.LibraryStore
import com.garrelia.core.model.BookRecord
import com.garrelia.core.media.BookVersionMatcher
import com.garrelia.core.media.MediaBookPlan
import com.garrelia.core.media.FilmSubtitles
import com.garrelia.core.media.ReadAlongCenter
import com.garrelia.core.model.BookFileManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app state of the window: the libraries and their books, reading places, notes,
 * preferences, the open reader, messages, and the parts of the app that hold their own state.
 * One instance lives as long as the window; screens read it through [LocalAppState].
 */
class LibraryController {
    suspend fun deleteLibraryFolder(file: File): Boolean = withContext(Dispatchers.IO) {
        // A false result can still mean part of the tree was removed.
        file.deleteRecursively()
    }

    suspend fun extractArchive(archive: File, destination: File): List<File> = withContext(Dispatchers.IO) {
        // A failure in extracting or listing yields an empty list, and anything already written to
        // destination stays on disk.
        runCatching {
            ArchiveReader.extract(archive, destination)
            BookBundler.listFilesRecursive(destination)
        }.getOrDefault(emptyList())
            // Skips the resource-fork folder that macOS archivers add.
            .filter { !it.path.contains("__MACOSX") }
    }

    suspend fun resolveBookForImport(bookKey: String): LibraryStore.Candidate? =
        BookImporter.resolveBook(bookKey)

    suspend fun importFilesForBook(files: List<File>, bookRecord: BookRecord): BookRecord = withContext(Dispatchers.IO) {
        // Files are attached in list order, each to the record the previous attach returned; an
        // empty list returns bookRecord unchanged.
        files.fold(bookRecord) { current, file ->
            bookStore.attachFile(current, file)
        }
    }

    suspend fun importNewBooks(libraryFiles: List<File>, existingKeys: List<File>): List<BookRecord> = withContext(Dispatchers.IO) {
        // Matching uses File equality, so paths must be spelled alike; files whose record creation
        // throws are dropped silently.
        val existing = existingKeys.toSet()
        libraryFiles
            .filterNot { it in existing }
            .mapNotNull { file -> runCatching { createRecordFromFile(file) }.getOrNull() }
    }

    suspend fun syncLibraryData(session: LibrarySession): Unit = withContext(Dispatchers.IO) {
        session.syncer.clearAll()
    }

    suspend fun loadRemoteSnapshotCount(session: LibrarySession): Result<Int> = withContext(Dispatchers.IO) {
        runCatching { session.syncer.loadSnapshot() }
    }

    suspend fun loadCover(bookRecord: BookRecord): ByteArray? = withContext(Dispatchers.IO) {
        fetchCover(this@LibraryController, bookRecord)
    }

    suspend fun bundleBook(files: List<File>, bookRecord: BookRecord, coverBytes: ByteArray?): BookRecord =
        withContext(Dispatchers.IO) {
            bookStore.addBook(files, bookRecord, coverBytes)
        }

    // region The state's own scope and preferences

    /** Passwords, tokens and keys, kept in an owner-only file. */
    val secrets = SecretsStore(AppDirectories.stateDir)

    private val settingStore = JsonFileStore(
        File(AppDirectories.stateDir, "settings.json"),
        MapSerializer(String.serializer(), String.serializer()),
    ) { emptyMap() }

    /** A setting other parts keep as text under their own key; "" when it was never set. */
    fun readPreference(key: String): String = settingStore.load()[key].orEmpty()

    /** Keeps [value] under [key]; an empty value forgets the key. */
    @Synchronized
    fun writePreference(key: String, value: String) {
        val all = settingStore.load()
        settingStore.save(if (value.isEmpty()) all - key else all + (key to value))
    }

    /**
     * Where the app state's jobs run: the main (Swing) dispatcher, under a supervisor job so that
     * one failed job does not cancel the others.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JvmName("scopeOf")
    fun getScope(): CoroutineScope = scope

    private val preferencesStore = JsonFileStore(
        File(AppDirectories.stateDir, "preferences.json"),
        DesktopPreferences.serializer(),
    ) { DesktopPreferences() }

    /**
     * The saved preferences, brought up to the current settings version when read. Every change
     * goes through [updatePreferences], which saves it.
     */
    var preferences: DesktopPreferences by mutableStateOf(
        PreferenceMigrator.migratePreferences(preferencesStore.load(), File(AppDirectories.dataDir, "ReaderBackground")),
    )
        private set

    /** The preferences under the name the library code reads them by. */
    val state: DesktopPreferences get() = preferences

    fun currentPreferences(): DesktopPreferences = preferences

    /** Applies [change] to the preferences and saves the result. */
    fun updatePreferences(change: (DesktopPreferences) -> DesktopPreferences) {
        val changed = change(preferences)
        if (changed == preferences) return
        preferences = changed
        preferencesStore.save(changed)
    }

    fun applyPreferences(change: (DesktopPreferences) -> DesktopPreferences) = updatePreferences(change)

    fun updateState(change: (DesktopPreferences) -> DesktopPreferences) = updatePreferences(change)

    init {
        // The interface speaks the chosen language from the first text drawn.
        AppLocale.language = preferences.language
    }

    // endregion

    // region Revisions: counters that screens read so that they recompose when a part changes

    /** Bumped whenever a library's books change. */
    var libraryRevision by mutableIntStateOf(0)
        private set

    /** The library revision, under the names the screens key their remembered lists on. */
    val retryCount: Int get() = libraryRevision
    val ver: Int get() = libraryRevision
    val libraryVersion: Int get() = libraryRevision

    fun readRevision(): Int = libraryRevision

    fun bumpRevision() {
        libraryRevision++
    }

    fun bumpRev() = bumpRevision()

    /** Bumped when the order or set of libraries changes. */
    var tab by mutableIntStateOf(0)

    /** Bumped when the library the store sections belong to changes. */
    var storeRevision by mutableIntStateOf(0)
        private set

    /** Bumped when a reading theme's picture changes. */
    var artworkRevision by mutableIntStateOf(0)

    /** Bumped when a book's reading settings change. */
    var scrollOffset by mutableIntStateOf(0)

    /** Bumped when the books held on this computer change. */
    var localBookVersion by mutableIntStateOf(0)

    /** Bumped when markup of a PDF changes. */
    var colorScheme by mutableIntStateOf(0)

    /** Bumped when notes change. */
    var notesRevision by mutableIntStateOf(0)
        private set

    fun bumpNotesRevision() {
        notesRevision++
        // Notes changed in a book a club reads together go to the club soon after.
        clubReading.readersSession.schedulePoll()
    }

    // endregion

    // region The books: the local library, storage libraries and server libraries

    private val localStore = JsonFileStore(
        File(AppDirectories.localDir, "local.json"),
        ListSerializer(BookRecord.serializer()),
    ) { emptyList() }

    /** The books of this computer's own libraries (the local library and the device libraries). */
    var recentBooks: List<BookRecord> by mutableStateOf(localStore.load())
        private set

    /** The same books, under the name the sidebar and the library helpers read them by. */
    val bookList: List<BookRecord> get() = recentBooks

    /** The device libraries ("local:<id>"): named groups of this computer's books. */
    val deviceLibraryStore = DeviceLibraryStore(File(AppDirectories.stateDir, "device-libraries.json"))

    /** Folder, WebDAV, FTP, cloud and OPDS libraries and the books they hold. */
    val storageLibraries: StorageLibraries by lazy {
        StorageLibraries(
            dataDir = File(AppDirectories.dataDir, "storage"),
            tokenLoader = { id -> secrets.get("storage:$id") },
            onTokensChanged = { id, tokens -> secrets.set("storage:$id", tokens) },
            folderDriveFactory = { library -> LibraryFolderStorage(File(library.address)) },
            metadataDbFactory = { file -> SqliteDatabase(file) },
            databaseFactory = { file -> SqliteStatementRunner(file) },
            appKeyStore = fileStorage,
        ).also { it.onChanged = { bumpRevision() } }
    }

    /** The storage libraries, under the names the sidebar and the library helpers use. */
    val storage: StorageLibraries get() = storageLibraries
    val storageIndex: StorageLibraries get() = storageLibraries

    private val accountStore = JsonFileStore(
        File(AppDirectories.stateDir, "accounts.json"),
        ListSerializer(LibraryAccount.serializer()),
    ) { emptyList() }

    /** The calibre content servers and Calibre-Web sites signed in to. */
    var accounts: List<LibraryAccount> by mutableStateOf(accountStore.load())
        private set

    val libraryAccounts: List<LibraryAccount> get() = accounts

    /** One open session per account, made when the account is first used. */
    private val sessions = java.util.concurrent.ConcurrentHashMap<String, LibrarySession>()

    /** The books of each account's library as last synced, by account id. */
    var catalogBooks: Map<String, List<BookRecord>> by mutableStateOf(emptyMap())
        private set

    /** Every book known: this computer's, then the storage libraries', then the servers'. */
    val allBooks: List<BookRecord>
        get() = recentBooks + storageLibraries.allBooks() + catalogBooks.values.flatten()

    @JvmName("allBooksOf")
    fun getAllBooks(): List<BookRecord> = allBooks

    /** All books, each key once: the first record of a key wins. */
    val mergedBooks: List<BookRecord> get() = allBooks.distinctBy { it.key }

    val books: List<BookRecord> get() = allBooks

    @Synchronized
    fun addBook(record: BookRecord) {
        recentBooks = recentBooks.filterNot { it.id == record.id } + record
        saveLocalBooks()
    }

    /** Replaces the record with the same id, wherever it is held. */
    @Synchronized
    fun updateBook(record: BookRecord) {
        if (recentBooks.any { it.id == record.id }) {
            recentBooks = recentBooks.map { if (it.id == record.id) record else it }
            saveLocalBooks()
        } else {
            catalogBooks = catalogBooks.mapValues { (_, list) -> list.map { if (it.id == record.id) record else it } }
            bumpRevision()
        }
    }

    /** Takes the record out of this computer's library and deletes its files. */
    @Synchronized
    fun removeBook(record: BookRecord) {
        if (recentBooks.none { it.id == record.id }) return
        recentBooks = recentBooks.filterNot { it.id == record.id }
        // Only files inside the library's own folder are deleted.
        File(AppDirectories.localDir, record.id).takeIf { it.isDirectory }?.deleteRecursively()
        saveLocalBooks()
    }

    private fun saveLocalBooks() {
        localStore.save(recentBooks)
        localBookVersion++
        bumpRevision()
    }

    /** Adds books and their files to this computer's library folder. */
    private val bookStore: DesktopBookStore by lazy { DesktopBookStore(this) }

    /**
     * A record for [file], copied into a folder of its own in this computer's library; the
     * caller adds it. The title is the file's name until the metadata is edited.
     */
    fun createRecordFromFile(file: File): BookRecord {
        require(file.isFile) { Localizer.localize("“%1\$@” is not a file.", file.name) }
        val id = "local-" + UUID.randomUUID()
        val target = File(File(AppDirectories.localDir, id).apply { mkdirs() }, file.name)
        file.copyTo(target, overwrite = true)
        val format = BookFormat.fromExtension(target.extension)
        val bookFile = BookFile(
            formatName = format?.name?.uppercase() ?: target.extension.uppercase().ifEmpty { "FILE" },
            format = format,
            url = target.toURI().toString(),
            sizeBytes = target.length(),
        )
        return BookRecord(
            id = id,
            title = file.nameWithoutExtension,
            files = listOf(bookFile),
            updatedAt = System.currentTimeMillis(),
            fileSizeBytes = target.length(),
            libraryID = "local:",
        )
    }

    suspend fun loadCoverBytes(record: BookRecord): ByteArray? = loadCover(record)

    /**
     * Adds the book a readers' message carries to this computer's library: with [files], the book
     * files become its formats and a notes file among them goes to the notes chooser; without,
     * its details alone go to Want to Read. Null when the message carries no book.
     */
    suspend fun addBook(message: ReadersMessage, files: List<File>): BookRecord? {
        val shared = message.attachment?.book ?: return null
        val (notesFiles, bookFiles) = files.partition { it.extension.equals("calibre_highlights", ignoreCase = true) }
        val created = bookFiles.firstOrNull()?.let { first ->
            val record = withContext(Dispatchers.IO) { createRecordFromFile(first) }
            importFilesForBook(bookFiles.drop(1), record)
        } ?: BookRecord(id = "local-" + UUID.randomUUID(), title = shared.title, libraryID = "local:")
        val cover = shared.cover?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() }?.let { bytes ->
            withContext(Dispatchers.IO) {
                File(File(AppDirectories.localDir, created.id).apply { mkdirs() }, "cover.jpg").apply { writeBytes(bytes) }
            }
        }
        val record = created.copy(
            title = shared.title.ifBlank { created.title },
            authors = shared.authors,
            series = shared.series,
            seriesIndex = shared.seriesIndex,
            publisher = shared.publisher,
            languages = shared.languages.orEmpty(),
            tags = shared.tags.orEmpty(),
            identifiers = shared.identifiers.orEmpty(),
            descriptionHTML = shared.description,
            coverURL = cover?.toURI()?.toString() ?: created.coverURL,
            updatedAt = System.currentTimeMillis(),
        )
        addBook(record)
        notesFiles.firstOrNull()?.let { notes -> importFromBytes(this, notes.readBytes(), record) }
        return record
    }

    /** The books of one library: "" or "local:" for the local library, else a library's id. */
    fun booksInLibrary(libraryId: String): List<BookRecord> =
        if (accounts.any { it.id == libraryId }) {
            catalogBooks[libraryId].orEmpty()
        } else {
            LibraryActions.booksInLibrary(this, libraryId)
        }

    fun getBooksForLibrary(libraryId: String): List<BookRecord> = booksInLibrary(libraryId)

    /** The books of one storage library, or of the account with that id. */
    fun storageBooks(libraryId: String): List<BookRecord> = booksInLibrary(libraryId)

    /** The local file of [file] of [record], or null when it is not on this computer. */
    fun findLocalFile(record: BookRecord, bookFile: BookFile): File? {
        val fromUrl = runCatching { URI(bookFile.url) }.getOrNull()
            ?.takeIf { it.scheme == "file" }
            ?.let { File(it) }
        if (fromUrl != null) return fromUrl.takeIf { it.isFile }
        return downloadedFile(record, bookFile).takeIf { it.isFile }
    }

    fun localFile(record: BookRecord, bookFile: BookFile): File? = findLocalFile(record, bookFile)

    /** Where a server book's file is kept once it is downloaded. */
    fun downloadedFile(record: BookRecord, bookFile: BookFile): File =
        File(File(AppDirectories.booksDir, sanitizeFileName(record.key)), sanitizeFileName(bookFile.formatName).lowercase())

    /**
     * The local copy of [file] of [record] (by default its best file), downloaded from its server
     * or storage library first when it is not on this computer yet; null when it cannot be had.
     */
    suspend fun exportBookFile(
        record: BookRecord,
        file: BookFile? = null,
        onProgress: (Double) -> Unit = {},
    ): File? {
        val bookFile = file ?: pickBestFile(record) ?: return null
        findLocalFile(record, bookFile)?.let { return it }
        val destination = downloadedFile(record, bookFile)
        return runCatching { downloadTo(record, bookFile, destination, onProgress); destination }
            .onFailure { showMessage(Localizer.localize("“%1\$@” could not be downloaded: %2\$@", record.title, it.message ?: it.toString())) }
            .getOrNull()
    }

    suspend fun downloadFile(record: BookRecord, file: BookFile): File? = exportBookFile(record, file)

    /** Downloads [file] of [record] to [destination], showing the progress in the library. */
    suspend fun downloadTo(record: BookRecord, file: BookFile, destination: File, onProgress: (Double) -> Unit = {}) {
        synchronized(this) { downloads = downloads + (record.key to 0.0) }
        try {
            withContext(Dispatchers.IO) {
                destination.parentFile?.mkdirs()
                val progress: (Double) -> Unit = { fraction ->
                    onProgress(fraction)
                    synchronized(this@LibraryController) { downloads = downloads + (record.key to fraction) }
                }
                if (record.isStorage) {
                    storageLibraries.downloadUrl(file.url, destination, progress)
                } else {
                    val session = sessionFor(record)
                        ?: throw IllegalStateException(Localizer.localize("Not connected to a server."))
                    session.catalogClient.downloadFile(session.catalogClient.resolveUrl(file.url), destination, progress)
                }
            }
        } finally {
            synchronized(this) { downloads = downloads - record.key }
            bumpRevision()
        }
    }

    /** The books of a storage library or a server that have a file on this computer. */
    val downloadedBooks: List<BookRecord>
        get() = (storageLibraries.allBooks() + catalogBooks.values.flatten()).filter { record -> record.files.any { findLocalFile(record, it) != null } }

    @JvmName("downloadedBooksOf")
    fun getDownloadedBooks(): List<BookRecord> = downloadedBooks

    /** Downloads in progress: book key to the fraction done. */
    var downloads: Map<String, Double> by mutableStateOf(emptyMap())

    /** The same downloads, under the name the book downloader updates them by. */
    var dictionaryState: Map<String, Double>
        get() = downloads
        set(value) {
            downloads = value
        }

    /**
     * The file of [record] to open: the format chosen for it, else the one its place was left in
     * (the first file a place kept as "document" fits), else the first one this computer can read, held here if any.
     */
    fun pickBestFile(record: BookRecord): BookFile? =
        BookFormats.findFormatFile(record, preferences.preferredFormats)
            ?: getReadingPlace(record)?.format?.let { record.files.firstOrNull { isReadableFormat(it) && getReadingPlace(record, it) != null } }
            ?: record.files.firstOrNull { isReadableFormat(it) && findLocalFile(record, it) != null }
            ?: record.files.firstOrNull { isReadableFormat(it) }
            ?: record.files.firstOrNull()

    /** Whether the reader opens [file]: a book's text, not its sound or film. */
    fun isReadableFormat(file: BookFile): Boolean = file.format != null && file.format != BookFormat.audio

    // endregion

    // region Accounts and their sessions

    fun sessionFor(accountId: String): LibrarySession? {
        val account = accounts.firstOrNull { it.id == accountId } ?: return null
        return sessions.computeIfAbsent(accountId) {
            LibrarySession(account, secrets.get(account.id).orEmpty(), AppDirectories.catalogsDir)
        }
    }

    fun sessionFor(record: BookRecord): LibrarySession? = record.libraryID?.let { sessionFor(it) }

    /** The account the browse sections belong to when there is more than one. */
    val currentAccount: LibraryAccount?
        get() = accounts.firstOrNull { it.id == currentLibraryId } ?: accounts.firstOrNull()

    fun findLibrary(accountId: String): LibrarySession? = sessionFor(accountId)

    fun findLibraryFor(record: BookRecord): LibrarySession? = sessionFor(record)

    fun libraryFor(record: BookRecord): LibrarySession? = sessionFor(record)

    /** Adds or replaces an account and keeps its password among the secrets. */
    fun addAccount(account: LibraryAccount, password: String) {
        secrets.set(account.id, password)
        sessions.remove(account.id)
        accounts = accounts.filterNot { it.id == account.id } + account
        accountStore.save(accounts)
        bumpRevision()
    }

    fun removeAccount(accountId: String) {
        secrets.set(accountId, null)
        sessions.remove(accountId)
        accounts = accounts.filterNot { it.id == accountId }
        catalogBooks = catalogBooks - accountId
        accountStore.save(accounts)
        bumpRevision()
    }

    fun storedToken(name: String): String? = secrets.get(name)

    fun setSpokenSetting(name: String, value: String?) = secrets.set(name, value)

    /** Syncs each account's library and keeps its books; [mode] full reloads every book. */
    suspend fun syncAllLibraries(mode: SyncMode = SyncMode.refresh) {
        if (isSyncing) return
        isSyncing = true
        try {
            syncEachLibrary(mode)
        } finally {
            isSyncing = false
        }
    }

    private suspend fun syncEachLibrary(mode: SyncMode) {
        for (account in accounts) {
            result = Localizer.localize("Syncing %1\$@…", account.displayTitle)
            val session = sessionFor(account.id) ?: continue
            val books = withContext(Dispatchers.IO) {
                runCatching {
                    val report = session.syncer.sync(mode) { total ->
                        result = Localizer.localize("%1\$@ books", total)
                        scope.launch { loadingStatusUpdate(total) }
                    }
                    result = Localizer.localize("%1\$@ books, %2\$@ new", report.total, report.added)
                    // The OPDS root's sections are the sidebar's browse entries.
                    session.entries = runCatching { BrowseEntry.fetchEntries(session.catalogClient.fetchFeed(session.catalogClient.opdsRoot), session.catalogClient.opdsRoot) }.getOrDefault(session.entries)
                    session.syncStore.getAllRecords().map { it.copy(libraryID = account.id) }
                }
            }
            books.onSuccess {
                catalogBooks = catalogBooks + (account.id to it)
                catalogEntries = catalogEntries + (account.id to ConnectionState.Connected(it.size))
            }.onFailure {
                catalogEntries = catalogEntries + (account.id to ConnectionState.fromThrowable(it))
                showMessage(Localizer.localize("%1\$@ could not be synced: %2\$@", account.displayTitle, it.message ?: it.toString()))
            }
        }
        // The libraries are loaded: the "Loading library…" status goes.
        statusMessage = null
        bumpRevision()
    }

    /** Whether the servers' libraries are being synced. */
    var isSyncing by mutableStateOf(false)
        private set

    /** What the running sync has done so far, shown while the first library is added. */
    var result by mutableStateOf("")
        private set

    /** The server libraries, under the name the settings read them by. */
    val libraries: List<LibraryAccount> get() = accounts

    /** Adds a calibre content server or Calibre-Web site and syncs its library. */
    fun addLibrary(server: String, username: String, password: String, security: ConnectionSecurity) {
        scope.launch {
            // A server not added yet counts against the online-library limit, as the other
            // online libraries do; its libraries share its one place.
            if (!ensureOnlineAccount(this@LibraryController, LibraryAccount.create(server.trim(), username.trim(), security))) return@launch
            // A calibre content server lists its libraries, and each becomes a library of its
            // own; a server that does not answer so is taken for Calibre-Web.
            val transport = CalibreTransport(server.trim(), security)
            if (username.isNotBlank() || password.isNotEmpty()) transport.useCredentials(CalibreTransport.Credentials(username.trim(), password))
            val answer = withContext(Dispatchers.IO) { runCatching { CalibreClient(transport).fetchLibraryInfo() } }
            // A refused user name or password is said, and the server is not added.
            (answer.exceptionOrNull() as? CalibreClientException.BadCredentials)?.let { showMessage(it.message.orEmpty(), server.trim()); return@launch }
            val info = answer.getOrNull()
            if (info == null) addAccount(LibraryAccount.create(server.trim(), username.trim(), security), password)
            info?.libraries?.forEach { (id, name) ->
                addAccount(LibraryAccount.create(server.trim(), username.trim(), security, id).copy(libraryName = name), password)
            }
            loadLibraries()
        }
    }

    /** Adds the sample Calibre-Web library with its demo account. */
    fun syncDemoLibrary() {
        scope.launch {
            val (server, user, password) = demoAccount()
            addLibrary(server, user, password, ConnectionSecurity.automatic)
        }
    }

    /**
     * The demo library's address and account: /calibre-web with the demo account, or, when the
     * account is refused there, /calibre, which asks for none.
     */
    private suspend fun demoAccount(): Triple<String, String, String> {
        var refused = false
        CalibreUrlCheck.checkServers(
            tester = { url, user, _ ->
                val client = CalibreTransport(url, ConnectionSecurity.automatic)
                // The check names the demo account; it signs in with it.
                val credentials = if (user.isEmpty()) null else CalibreTransport.Credentials(DEMO_USER, DEMO_PASSWORD)
                withContext(Dispatchers.IO) { runCatching { credentials?.let { client.login(it) } ?: client.fetchFeed(client.opdsRoot) } }
                    .fold({ ConnectionState.Connected(0) }, { ConnectionState.fromThrowable(it) })
            },
            report = { url -> refused = true; showMessage(Localizer.localize("The demo account was refused at %1\$@; the demo library is tried without it.", url)) },
        )
        return if (refused) Triple(DEMO_SERVER.substringBeforeLast('/') + "/calibre", "", "") else Triple(DEMO_SERVER, DEMO_USER, DEMO_PASSWORD)
    }

    /** The id of the demo account the last [loadSampleBook] added, or null when it added none. */
    private var sampleAccountId: String? = null

    /** Adds the demo library and syncs it; its books are read online, each downloaded when it is opened. */
    suspend fun loadSampleBook() {
        val (server, user, password) = demoAccount()
        val demo = LibraryAccount.create(server, user, ConnectionSecurity.automatic)
        // The demo counts against the online-library limit, as any server added does.
        if (!ensureOnlineAccount(this, demo)) return
        addAccount(demo, password)
        sampleAccountId = demo.id
        syncAllLibraries()
    }

    /**
     * Adds the demo library and saves each of its books to the Local Library, where they stay;
     * the demo is removed once every one is saved.
     */
    suspend fun saveSampleBookToDevice() {
        sampleAccountId = null
        loadSampleBook()
        val demo = accounts.firstOrNull { it.id == sampleAccountId } ?: return
        val books = catalogBooks[demo.id].orEmpty()
        val saved = books.count { record ->
            val file = exportBookFile(record) ?: return@count false
            val local = withContext(Dispatchers.IO) { createRecordFromFile(file) }
            addBook(record.copy(id = local.id, files = local.files, libraryID = local.libraryID, fileSizeBytes = local.fileSizeBytes))
            true
        }
        if (books.isNotEmpty() && saved == books.size) removeAccount(demo.id)
    }

    /** How each account's server answered the last sync, by account id. */
    var catalogEntries: Map<String, ConnectionState> by mutableStateOf(emptyMap())
        private set

    /** The session of the server library the window shows, or null. */
    val activeConnection: LibrarySession? get() = currentAccount?.let { sessionFor(it.id) }

    fun connectionFor(record: BookRecord): LibrarySession? = sessionFor(record)

    fun connectionForBook(record: BookRecord): LibrarySession? = sessionFor(record)

    fun serverConnectionFor(record: BookRecord): LibrarySession? = sessionFor(record)

    /** The session of the library that holds the book with [bookKey]. */
    fun connectionForKey(bookKey: String): LibrarySession? =
        allBooks.firstOrNull { it.key == bookKey }?.let { sessionFor(it) }

    /** The name of the library [record] belongs to. */
    fun libraryName(record: BookRecord): String {
        val libraryId = record.libraryID.orEmpty()
        return accounts.firstOrNull { it.id == libraryId }?.displayTitle
            ?: LibraryActions.libraryNameById(this, libraryId.takeUnless { it == "local:" }.orEmpty())
    }

    fun getLibraryName(record: BookRecord): String = libraryName(record)

    /** Reloads the storage libraries' and servers' books ("Check for New Books"). */
    fun loadLibraries() {
        scope.launch { syncAllLibraries() }
    }

    fun refresh() = loadLibraries()

    /** Syncs the libraries again in [mode]: "full" reads every book anew. */
    fun setSyncStatus(mode: SyncMode) {
        scope.launch { syncAllLibraries(mode) }
    }

    val isRefreshing: Boolean get() = isSyncing

    /** How the library lists are sorted. */
    var displaySettings: LibrarySort
        get() = preferences.sort
        set(value) = updatePreferences { it.copy(sort = value) }

    fun setSortMode(sort: LibrarySort) {
        displaySettings = sort
    }

    // endregion

    // region Which library the window shows

    /** The library whose sections the sidebar's browse part lists: a library id, or null. */
    var srcQuery: String? by mutableStateOf(preferences.currentLibraryID)
        private set

    val currentLibraryId: String? get() = srcQuery

    /** Ids of libraries still being read in, which show a placeholder meanwhile. */
    var pendingLibraryIds: Set<String> by mutableStateOf(emptySet())
        private set

    /** Makes [libraryId] the library the browse sections belong to; null for none. */
    fun selectLibrary(libraryId: String?) {
        if (srcQuery == libraryId) return
        srcQuery = libraryId
        storeRevision++
        updatePreferences { it.copy(currentLibraryID = libraryId) }
    }

    /** Where files added to "a library" go: "local:" or a device library's key. */
    var loadedPath: String = "local:"

    // endregion

    // region Reading places

    private val placeStore = JsonFileStore(
        File(AppDirectories.stateDir, "places.json"),
        MapSerializer(String.serializer(), ReadingPlace.serializer()),
    ) { emptyMap() }

    /** Where each book was left, by book key. */
    var readingPlaces: Map<String, ReadingPlace> by mutableStateOf(placeStore.load())
        private set

    @JvmName("readingPlacesOf")
    fun getReadingPlaces(): Map<String, ReadingPlace> = readingPlaces

    fun getReadingPlace(record: BookRecord): ReadingPlace? = readingPlaces[record.key]

    fun readingPlace(record: BookRecord): ReadingPlace? = getReadingPlace(record)

    /** Where [record] was left, when it was left in [file]'s format: a place in another format is not this one's. */
    fun getReadingPlace(record: BookRecord, file: BookFile): ReadingPlace? = getReadingPlace(record)?.takeIf {
        it.format == null || it.format.equals(file.formatName, ignoreCase = true) || it.format.equals(file.format?.name, ignoreCase = true)
    }

    /**
     * Where the book with [bookKey] was left, as the sync of places reads it; null when it was
     * never opened or was left in a format other than [formatName] (or the kind it names, as the reader keeps it).
     */
    fun readingProgress(bookKey: String, formatName: String): ReadingProgress? {
        val place = readingPlaces[bookKey] ?: return null
        if (place.format != null && !place.format.equals(formatName, ignoreCase = true) && !place.format.equals(BookFormat.fromString(formatName)?.name, ignoreCase = true)) return null
        return ReadingProgress(page = place.chapter, scroll = place.scroll, fraction = place.fraction, updatedAt = place.at)
    }

    fun currentPlace(record: BookRecord): ReadingPlace? = getReadingPlace(record)

    /** How far into [record] the reading is, 0 to 1, or null when it was never opened. */
    fun getReadingProgress(record: BookRecord): Double? = getReadingPlace(record)?.fraction

    fun saveReadingPlace(bookKey: String, place: ReadingPlace) {
        readingPlaces = readingPlaces + (bookKey to place)
        placeStore.save(readingPlaces)
        // A book read to the end (or marked as finished) counts toward the goals at once.
        if (place.fraction >= 1.0) refreshFinishedBooks()
    }

    fun saveReadingPlace(record: BookRecord, place: ReadingPlace) {
        saveReadingPlace(record.key, place)
        // In a book a club reads together, the club sees how far the reader is.
        clubReading.readersSession.schedulePageSync(record.title, record.authors, place.fraction)
    }

    /** Marks [record] as read to the end. */
    fun markBookRead(record: BookRecord) {
        val place = getReadingPlace(record) ?: ReadingPlace()
        saveReadingPlace(record.key, place.copy(fraction = 1.0, at = System.currentTimeMillis(), untouched = false))
    }

    /** Forgets where the book with [bookKey] was left, so it counts as unread again. */
    fun markUnread(bookKey: String) {
        if (bookKey !in readingPlaces) return
        readingPlaces = readingPlaces - bookKey
        placeStore.save(readingPlaces)
    }

    /** Keeps [record] at the front of Continue Reading. */
    fun pinToContinueReading(record: BookRecord) {
        updatePreferences { it.copy(pinnedToContinue = listOf(record.key) + (it.pinnedToContinue - record.key), hiddenFromContinue = it.hiddenFromContinue - record.key) }
    }

    fun unpinFromContinueReading(record: BookRecord) {
        updatePreferences { it.copy(pinnedToContinue = it.pinnedToContinue - record.key) }
    }

    /** Takes [record] off Continue Reading until it is opened again. */
    fun removeFromContinueReading(record: BookRecord) {
        updatePreferences { it.copy(pinnedToContinue = it.pinnedToContinue - record.key, hiddenFromContinue = it.hiddenFromContinue + record.key) }
    }

    fun isPinnedRecord(record: BookRecord): Boolean = record.key in preferences.pinnedToContinue

    /** Books read to the end. */
    fun isFinished(record: BookRecord): Boolean = (getReadingPlace(record)?.fraction ?: 0.0) >= 1.0

    // endregion

    // region Notes and highlights

    private val noteStore = JsonFileStore(
        File(AppDirectories.dataDir, "notes.json"),
        ListSerializer(ReadingNote.serializer()),
    ) { emptyList() }

    /** Every note and highlight, of every book. */
    var notes: List<ReadingNote> by mutableStateOf(noteStore.load())
        private set

    fun notes(record: BookRecord): List<ReadingNote> = notes.filter { it.bookId == record.key }

    fun notes(bookKey: String, format: BookFormat): List<ReadingNote> =
        notes.filter { it.bookId == bookKey && it.format == format }

    fun notesFor(record: BookRecord): List<ReadingNote> = notes(record)

    fun getNotes(record: BookRecord): List<ReadingNote> = notes(record)

    fun getNotes(record: BookRecord, format: BookFormat): List<ReadingNote> = notes(record.key, format)

    fun getNotes(bookKey: String, format: BookFormat): List<ReadingNote> = notes(bookKey, format)

    /** Adds the notes, replacing any of the same id. */
    fun saveNotes(changed: List<ReadingNote>) {
        if (changed.isEmpty()) return
        val ids = changed.map { it.id }.toSet()
        notes = notes.filterNot { it.id in ids } + changed
        noteStore.save(notes)
        bumpNotesRevision()
    }

    fun addNote(note: ReadingNote) = saveNotes(listOf(note))

    fun updateNote(note: ReadingNote) = saveNotes(listOf(note))

    fun replaceNote(note: ReadingNote) = saveNotes(listOf(note))

    fun deleteNote(note: ReadingNote) {
        notes = notes.filterNot { it.id == note.id }
        noteStore.save(notes)
        bumpNotesRevision()
    }

    fun removeNote(note: ReadingNote) = deleteNote(note)

    fun removeNoteByKey(bookKey: String, noteId: String) {
        notes.firstOrNull { it.bookId == bookKey && it.id == noteId }?.let { deleteNote(it) }
    }

    /** When each note of a book in one format was last changed, by note id. */
    fun notesTime(bookKey: String, format: BookFormat): Map<String, Long> =
        notes(bookKey, format).associate { it.id to it.updatedAt }

    /** Whether [record]'s notes can be synced: it is a book of a calibre content server, which keeps notes. */
    fun canSyncNotes(record: BookRecord): Boolean = record.calibreId != null && connectionFor(record)?.deviceClient != null

    /**
     * Brings [record]'s notes from its calibre server into the notes here (its file, when on this
     * computer, places highlights other apps made): what came new, changed or was removed.
     */
    suspend fun syncNotes(record: BookRecord): com.garrelia.core.notes.NoteChangeDetector.Changes {
        val session = connectionFor(record)
        val client = session?.deviceClient ?: throw com.garrelia.core.notes.NoteSync.notOnServerError()
        val bookId = record.calibreId ?: throw com.garrelia.core.notes.NoteSync.notOnServerError()
        val parsed = com.garrelia.core.notes.NoteSync.fetchAndConvertNotes(
            client, bookId, session.account.calibreLibrary.orEmpty(), record.key, record.files.mapNotNull { it.format },
        ) { withContext(Dispatchers.IO) { readerForBook(record) } ?: throw IllegalStateException(Localizer.localize("The book's file is not on this computer.")) }
        val changes = com.garrelia.core.notes.NoteChangeDetector.detectChanges(notes(record), emptyMap(), parsed)
        saveNotes(changes.added + changes.updated)
        changes.removed.forEach { removeNoteByKey(record.key, it) }
        return changes
    }

    /** Sends [notes] of [record] to its calibre server as its user's annotations; how many were sent. */
    suspend fun pushNotes(record: BookRecord, notes: List<ReadingNote>): Int {
        if (notes.isEmpty()) return 0
        val session = connectionFor(record)
        val client = session?.deviceClient ?: throw com.garrelia.core.notes.NoteSync.notOnServerError()
        val bookId = record.calibreId ?: throw com.garrelia.core.notes.NoteSync.notOnServerError()
        val book = withContext(Dispatchers.IO) { readerForBook(record) }
            ?: throw IllegalStateException(Localizer.localize("The book's file is not on this computer."))
        return try {
            com.garrelia.core.notes.NoteSync.uploadNotes(
                client, bookId, session.account.calibreLibrary.orEmpty(), session.account.username, notes, emptyMap(), book,
            )
        } catch (e: Exception) {
            throw com.garrelia.core.notes.NoteSync.translateUploadError(e)
        }
    }

    /** How notes are written and shown. */
    val notePreferences: NotePreferences get() = preferences.notePreferences

    fun notePreferences(): NotePreferences = preferences.notePreferences

    fun updateNotePreferences(change: (NotePreferences) -> NotePreferences) =
        updatePreferences { it.copy(notePreferences = change(it.notePreferences)) }

    // endregion

    // region Messages, the status line and the locked-feature alert

    /** A message shown in a dialog until dismissed; null when there is none. */
    var errorText: String? by mutableStateOf(null)

    /** The message dialog's title; null shows the app's name. */
    var errorDetail: String? by mutableStateOf(null)

    fun showMessage(text: String, title: String? = null) {
        errorDetail = title
        errorText = text
    }

    fun showError(text: String) = showMessage(text)

    fun reportError(text: String?) {
        showMessage(text ?: Localizer.localize("Something went wrong."))
    }

    fun showErrorMessage(text: String) = showMessage(text)

    /** A short message in the status line at the bottom of the window. */
    var statusMessage: String? by mutableStateOf(null)

    @JvmName("showStatusMessage")
    fun setStatusMessage(text: String?) {
        statusMessage = text
    }

    /** The status line under the sidebar: the status message, or nothing. */
    val statusLine: String get() = statusMessage.orEmpty()

    /** A feature that needs support, shown in an alert that leads to the Support screen. */
    var lockedFeature: LockedFeature? by mutableStateOf(null)

    fun showLockedFeature(feature: LockedFeature) {
        lockedFeature = feature
    }

    /** Whether the keyboard shortcuts dialog is open. */
    var isShortcutsOpen by mutableStateOf(false)

    fun setActive(open: Boolean) {
        isShortcutsOpen = open
    }

    /**
     * The open reader's own key handler, which sees a key before the reader's shortcuts; only a
     * true result takes the key.
     */
    var keyEventInterceptor: ((KeyEvent) -> Boolean)? by mutableStateOf(null)

    fun keyListenerFunction(): ((KeyEvent) -> Boolean)? = keyEventInterceptor

    fun setKeyListener(listener: ((KeyEvent) -> Boolean)?) {
        keyEventInterceptor = listener
    }

    /** Bumped by the search shortcut, so the search field takes the focus again. */
    var volumeLevel by mutableIntStateOf(0)

    // endregion

    // region The interface: language, font, size and the title bar

    /** The interface language, or null for the computer's own. */
    fun language(): String? = preferences.language

    fun getSystemLanguage(): String? = preferences.language

    /** Sets the interface language; null follows the computer's. */
    fun submitQuery(language: String?) {
        updatePreferences { it.copy(language = language) }
        AppLocale.language = language
    }

    /** The size of the interface, 1 for the usual size. */
    val fontScale: Float get() = preferences.interfaceTextScale

    val uiScale: Float get() = preferences.interfaceTextScale

    fun setFontScale(scale: Float) {
        updatePreferences { it.copy(interfaceTextScale = scale) }
    }

    fun applyFontScale(scale: Float) = setFontScale(scale)

    /** The interface font: one added in the app or one this computer has; null for the default. */
    val fontChoice: FontScope? get() = FontScope.parse(preferences.interfaceFont)

    /** The interface font's family name, or null for the default. */
    val font: String?
        get() = when (val choice = fontChoice) {
            is FontScope.Own -> choice.family
            is FontScope.Installed -> choice.family
            else -> null
        }

    fun setFontChoice(choice: FontScope?) {
        updatePreferences { it.copy(interfaceFont = choice?.key) }
    }

    /** The interface font as a family to draw with, or null when none is chosen or it is missing. */
    val uiFontFamily: FontFamily?
        get() = when (val choice = fontChoice) {
            is FontScope.Own -> bookmarkStore.getFontFamily(choice.family)
            is FontScope.Installed -> runCatching { SystemFonts.toFontFamily(choice.family) }.getOrNull()
            else -> null
        }

    /** The fonts added in the app, for books and for the interface. */
    val bookmarkStore: FontFamilyRepository by lazy {
        FontFamilyRepository(File(AppDirectories.dataDir, "fonts")) { fontInstaller.scanFamilies() }
    }

    /** Fonts fetched from Google Fonts, for the families Easier Reading names. */
    val fontLoader: DesktopFontLoader by lazy { DesktopFontLoader(this) }

    /** Whether the menus go into the window's own title bar (Windows). */
    val menusInTitleBar: Boolean get() = preferences.menusInTitleBar

    fun setMenusInTitleBar(on: Boolean) {
        updatePreferences { it.copy(menusInTitleBar = on) }
    }

    /** Why this window kept Windows' own title bar although the setting is on; null when it did not. */
    var titleBarFailure: String? by mutableStateOf(null)

    // endregion

    // region The open reader

    /** The open reader session, which takes over the window; null while the library is shown. */
    var currentScreen: ReaderSession? by mutableStateOf(null)
        private set

    @JvmName("currentScreenOf")
    fun getCurrentScreen(): ReaderSession? = currentScreen

    /** The open reader session, under the name the main window reads it by. */
    val readerSession: ReaderSession? get() = currentScreen

    /** The first book of the open reader session. */
    val currentItem: ReadingSession? get() = currentScreen?.books?.firstOrNull()

    @JvmName("currentItemOf")
    fun getCurrentItem(): ReadingSession? = currentItem

    /** The book the main window is to show the details of next; cleared once it is shown. */
    var bookToOpen: BookRecord? by mutableStateOf(null)

    /** The file of [record] to read in, and where it is on this computer; throws when there is none. */
    fun resolveReadableFile(record: BookRecord): Pair<BookFile, File> {
        val readable = record.files.filter { isReadableFormat(it) }
        val held = readable.firstNotNullOfOrNull { file -> findLocalFile(record, file)?.let { file to it } }
        return held ?: throw IllegalStateException(
            if (readable.isEmpty()) {
                Localizer.localize("“%1\$@” has no file this app reads.", record.title)
            } else {
                Localizer.localize("None of it is on this computer yet. Download its books first.")
            },
        )
    }

    /** The book of [session] opened for reading in the app's own pages; null when its format has no reader. */
    fun openReader(session: ReadingSession): com.garrelia.core.epub.Book? =
        session.file.format?.let { openReader(session.localFile, it, session.book.title) }

    /**
     * Opens [record] in the reader, in [file] or else its best file, at [chapterPath] and [offset]
     * when they are given (a saved word's place); a book is shown in one window.
     */
    fun openBook(record: BookRecord, file: BookFile? = null, chapterPath: String? = null, offset: Int? = null, found: TextMatch? = null) {
        val bookFile = file ?: pickBestFile(record)
        val delivery = bookFile?.let { deliveryFor(record, it) } ?: ReadingPolicy.DeliveryMode.download
        when (delivery) {
            ReadingPolicy.DeliveryMode.waitForServer -> {
                scope.launch {
                    if (ReadingPolicy.awaitServerOrTimeout({ catalogEntries[record.libraryID] ?: ConnectionState.NotLoggedIn })) openBook(record, bookFile, chapterPath, offset, found)
                    else showMessage(ReadingPolicy.serverUnreachableMessage, ReadingPolicy.openFailedTitle)
                }
                return
            }
            ReadingPolicy.DeliveryMode.connectFirst -> return showMessage(ReadingPolicy.serverUnreachableMessage, ReadingPolicy.openFailedTitle)
            else -> Unit
        }
        // An audiobook's sound is not read but played, on from where it was left.
        if (bookFile?.format == BookFormat.audio) {
            if (playbackController.play(record, bookFile) == null) showMessage(Localizer.localize("None of it is on this computer yet. Download its books first."))
            return
        }
        // A PDF read from its server a page at a time has no file here: its place is where a download would go.
        val online = delivery == ReadingPolicy.DeliveryMode.stream
        val local = bookFile?.let { findLocalFile(record, it) ?: downloadedFile(record, it).takeIf { online } }
        if (bookFile == null || local == null) {
            showMessage(Localizer.localize("None of it is on this computer yet. Download its books first."))
            return
        }
        currentScreen?.dispose()
        preferences.closedReader?.takeIf { it.listID == record.key }?.let { updatePreferences { it.copy(closedReader = null) } }
        // A book opened again comes back to Continue Reading.
        if (record.key in preferences.hiddenFromContinue) updatePreferences { it.copy(hiddenFromContinue = it.hiddenFromContinue - record.key) }
        // Settings a themes file left for the next book are this book's, once.
        applyPendingPreset(this, record)
        currentScreen = ReaderSession(this, ReadingSession(book = record, file = bookFile, localFile = local, chapterPath = chapterPath, offset = offset, found = found, online = online))
        // Remembered, so that the next start opens it again if the app is closed while it is open.
        rememberOpen(record)
    }

    /** The choices of Settings › Online PDFs. */
    val readingPolicy: ReadingPolicy
        get() = ReadingPolicy(preferences.onlinePDFFromMB, preferences.onlinePDFPrefetches, preferences.onlinePDFPrefetchPages)

    /**
     * How [file] of [record] is read: downloaded first, unless it is a PDF on a server at least as
     * large as Settings › Online PDFs says, read from the server a page at a time.
     */
    fun deliveryFor(record: BookRecord, file: BookFile): ReadingPolicy.DeliveryMode {
        if (record.isStorage || sessionFor(record) == null) return ReadingPolicy.DeliveryMode.download
        val state = catalogEntries[record.libraryID] ?: ConnectionState.NotLoggedIn
        return readingPolicy.chooseDeliveryForFormat(
            file.formatName, file.format, file.sizeBytes ?: record.fileSizeBytes,
            findLocalFile(record, file) != null, state != ConnectionState.Offline, state,
        )
    }

    /** The pages of a PDF read from its server, a page at a time; those read are kept in Storage › Online PDFs. */
    fun openOnlinePdf(session: ReadingSession): PageSource {
        val client = sessionFor(session.book)?.catalogClient
            ?: throw IllegalStateException(Localizer.localize("Not connected to a server."))
        val url = client.resolveUrl(session.file.url)
        return CachedPageSource.open(
            PdfReadErrors.openStream(url, client) { size -> BookCache(AppDirectories.dataDir, url, size, session.book.title) },
        )
    }

    fun openRecord(record: BookRecord) = openBook(record)

    fun startReading(record: BookRecord, file: BookFile?) = openBook(record, file)

    /** Shows the page of [record] (a book that has just arrived, for example). */
    fun setCurrentBook(record: BookRecord) {
        bookToOpen = record
    }

    /** Closes the reader and remembers its book, so that it can be picked up again. */
    fun closeSession() = closeSession(forget = true)

    /**
     * Closes the reader. [forget] is false when the app itself is closing, so the next start opens
     * the book again.
     */
    private fun closeSession(forget: Boolean) {
        val session = currentScreen ?: return
        val book = session.books.firstOrNull()
        currentScreen = null
        session.dispose()
        // What was read lately may have changed: the readers' service gets the list when it did.
        readingLists.syncIfLoggedIn()
        // The place and notes left in it go to the other devices soon, not at the next 15-minute pass.
        scope.launch { SyncFlushCoroutine(syncController).runSuspendBody() }
        if (book != null) {
            if (forget) forgetIfOpen(book.book)
            updatePreferences {
                it.copy(
                    closedReader = ClosedReader(
                        listID = book.book.key,
                        title = book.book.title,
                        format = book.file.formatName,
                        closedAt = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    /** The book whose reader was closed last, offered in the mini reader bar. */
    val closedReader: ClosedReader? get() = preferences.closedReader

    /** Opens the book whose reader was closed last again. */
    fun reopenClosedReader() {
        val closed = closedReader ?: return
        val record = allBooks.firstOrNull { it.key == closed.listID } ?: return
        openBook(record, record.files.firstOrNull { it.formatName == closed.format })
    }

    /** Forgets the closed reader, which takes the mini reader bar away. */
    fun resetUi() {
        updatePreferences { it.copy(closedReader = null) }
    }

    /** Makes sure [record] has reading settings of its own, starting from the defaults. */
    fun ensureBookSettings(record: BookRecord) {
        if (preferences.bookSettings.containsKey(record.key)) return
        updatePreferences { it.copy(bookSettings = it.bookSettings + (record.key to it.readingSettings)) }
    }

    private val stopListeners = mutableListOf<() -> Unit>()

    /** Runs [listener] when the app is closed, after the reader has let go of its books. */
    fun addStopListener(listener: () -> Unit) {
        synchronized(stopListeners) { stopListeners += listener }
    }

    // endregion

    // region Closing the app

    /** True once closing has begun. */
    var exiting by mutableStateOf(false)
        private set

    fun isExiting(): Boolean = exiting

    @JvmName("markExiting")
    fun setExiting(value: Boolean) {
        exiting = value
    }

    /** Closes the reader, so that its place and settings are kept before the app ends. */
    fun prepareExit() {
        closeSession(forget = false)
    }

    /** What is to be kept when the app ends, each with its name for the exit log. */
    fun navigationTargets(): List<Pair<String, () -> Unit>> = listOf(
        Localizer.localize("preferences") to { preferencesStore.save(preferences) },
        Localizer.localize("reading places") to { placeStore.save(readingPlaces) },
        Localizer.localize("notes") to { noteStore.save(notes) },
        Localizer.localize("the library") to { localStore.save(recentBooks) },
        Localizer.localize("the reader's caches") to {
            val listeners = synchronized(stopListeners) { stopListeners.toList() }
            listeners.forEach { it() }
        },
    )

    /** Waits for the state's jobs that write files to finish. */
    suspend fun finishWrites() {
        scope.coroutineContext[Job]?.children?.toList()?.joinAll()
    }

    // endregion

    // region The main window

    /** The mini player's resting place on the window, in dp from its home corner. */
    fun barPosition(): Pair<Float, Float> =
        preferences.miniBarsMoved.takeIf { it.size >= 2 }?.let { it[0] to it[1] } ?: (0f to 0f)

    fun updateBarPosition(x: Float, y: Float) {
        updatePreferences { it.copy(miniBarsMoved = listOf(x, y)) }
    }

    /** Brings the main window to the front when asked from elsewhere (a second start, a notice). */
    private val windowActivatorHandle = WindowActivator()

    fun windowActivator(): WindowActivator = windowActivatorHandle

    /**
     * A link dropped on the window: web links are brought into Imported Files. Returns whether
     * [text] was a web link.
     */
    fun importLink(text: String): Boolean {
        val link = text.trim()
        if (!link.startsWith("http://", ignoreCase = true) && !link.startsWith("https://", ignoreCase = true)) return false
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { libraryRepository.importLink(link, null) } }
                .onFailure { showMessage(it.message ?: Localizer.localize("The link could not be opened.")) }
        }
        return true
    }

    /** A question the running import puts (how an archive's tracks are taken), until answered. */
    internal var deferredTask: ImportStep? by mutableStateOf(null)

    /** Media files read in and waiting for the reader to review them before they are imported. */
    var mediaReview: SearchParams? by mutableStateOf(null)
        private set

    /** An import plan's questions about its pictures, waiting for the answers; null when none. */
    var readingState: PageStyleParams? by mutableStateOf(null)

    /** Shows [params] for review, or takes the review down with null. */
    fun search(params: SearchParams?) {
        mediaReview = params
    }

    /** Notes and highlights found in a file, waiting for the reader to choose which to import. */
    var deferredReader: ChooserState? by mutableStateOf(null)
        private set

    fun setCurrentView(state: ChooserState?) {
        deferredReader = state
    }

    fun setChooserState(state: ChooserState?) = setCurrentView(state)

    /** Reads a notes file or a zip of them (calibre highlights, highlights JSON, clippings) into the notes chooser; false when it holds none. */
    fun importNotesFile(file: File): Boolean = importAnnotations(this, file)

    /** Reads a Kindle clippings, Readwise CSV or Markdown highlights file into the notes chooser; false when it holds none. */
    fun importHighlightsFile(file: File): Boolean = importFile(this, file)

    /** Puts highlights fetched from a service into the notes chooser; false when there are none. */
    fun importHighlightRecords(records: List<com.garrelia.core.notes.ClippingsParser.Entry>): Boolean = importHighlights(this, records)

    /** [record]'s book in the format its notes are read in (EPUB when it has one), opened; null when that file is not on this computer. */
    fun readerForBook(record: BookRecord): com.garrelia.core.epub.Book? {
        val format = com.garrelia.core.notes.NoteSync.preferredFormat(record.files.mapNotNull { it.format })
        val file = record.files.firstOrNull { it.format == format } ?: return null
        return findLocalFile(record, file)?.let { openReader(ReadingSession(record, file, it)) }
    }

    /** A readers' link waiting to be opened in Friends and Clubs. */
    val clubLinks = ClubLinks()

    /** Files handed over for import and not yet looked at: the sidebar opens Imported Files for them. */
    val pendingImportCount: Int get() = SearchHistory.entries.size

    // endregion

    // region The parts of the app that hold their own state, each made when first used

    /** Long-running work (imports, exports, uploads), shown in the window's task indicator. */
    val storageRepository: TaskQueue = TaskQueue(scope) { error -> error.message ?: error.toString() }

    /** The same task queue, under the name the window's exit reads it by. */
    val tasks: TaskQueue get() = storageRepository

    /** Files brought in from outside (the command line, drops, a second start): Imported Files. */
    val libraryRepository: LibraryStore = LibraryStore(File(AppDirectories.dataDir, "Imported")) { link ->
        resolveBookForImport(link)
    }

    /** The readers' service account: friends, clubs, chat, lending, sync. */
    val readersSession: ReadersSession by lazy { ReadersSession(AppDirectories.stateDir, secrets) }

    /** The readers' session, under the names the social screens read it by. */
    val navigationState: ReadersSession get() = readersSession
    val account: ReadersSession get() = readersSession
    val readers: ReadersSession get() = readersSession

    @JvmName("navigationStateOf")
    fun getNavigationState(): ReadersSession = readersSession

    fun readersService(): ReadersSession = readersSession

    fun readersClient(): ReadersClient = readersSession.client

    /** Whether one of the app's windows is the active one; the readers' presence shows idle otherwise. */
    val syncActive: Boolean get() = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow != null

    /**
     * What this copy may do: the free limits, or a supporter's. The readers' session decides, from
     * the unlock it holds, the service's rules and any lock.
     */
    val featureLimits: FeatureLimits get() = readersSession.featureLimits

    /** Whether a book's page fetches reviews from the web. */
    val onlineReviewsEnabled: Boolean get() = preferences.showsOnlineReviews

    /** Audiobooks, music and films being played. */
    val playbackController: PlaybackController by lazy { PlaybackController(this) }

    /** The player, under the name the playlist screens read it by. */
    val settingsStore: PlaybackController get() = playbackController

    /**
     * Whether the small player window is kept closed while something plays: it opens only while
     * the film is put into it (picture in picture).
     */
    val isPlayerWindowHidden: Boolean get() = !playbackController.isPaused

    /** The natural voices for reading aloud, and their downloads. */
    val voicesCenter: NaturalVoicesCenter by lazy { NaturalVoicesCenter(AppDirectories.dataDir, AppDirectories.stateDir, scope) }

    /** The reading helper's model, which answers questions about a book on this computer. */
    val readingHelper: ReadingHelper by lazy { ReadingHelper(File(AppDirectories.dataDir, "ReadingHelper"), scope) }

    /** The app's notices (quiz reminders and the like), shown in the banner over the window. */
    val assistant: PlaybackNotifier by lazy { PlaybackNotifier(this) }

    /** What the reader is doing (reading, listening, watching), reported to the readers' service. */
    val readerState: ReaderStateHolder by lazy { ReaderStateHolder(this) }

    /** Syncing reading places and notes between the reader's devices. */
    val syncController: SyncController by lazy { SyncController(this) }

    /** Books sent to and from the reader's own devices. */
    internal val markup: DeviceSyncController by lazy { DeviceSyncController(this) }

    /** The same controller, under the name the device-book screens read it by. */
    internal val markupCache: DeviceSyncController get() = markup

    /** Notices of the books the reader's other devices sent, each told once. */
    suspend fun loadDeviceBooks(): List<ReadersNotice> = markup.readers.buildNotices()

    /** Books lent to friends and borrowed from them. */
    val lazyMarkup: LoanManager by lazy { LoanManager(this) }

    /** Books read together in clubs: the clubs' readings, chapters and shared notes. */
    val clubReading: ClubReadingStore by lazy { ClubReadingStore(this) }

    /** Supporting the app: the lock notice, promotions, the card on Home and the Support screen's calls. */
    val support: DesktopSupport by lazy { DesktopSupport(this) }

    /** The reader's own reviews, friends' and online reviews of a book. */
    val reviewStore: BookReviewManager by lazy { BookReviewManager(this) }

    /** Documents edited together with friends. */
    val sharedLinks: SharedLinkController by lazy { SharedLinkController(this) }

    val linkController: SharedLinkController get() = sharedLinks

    fun getSharedLinkController(): SharedLinkController = sharedLinks

    /** Playlists of audiobooks, music and films. */
    val playlistsState: PlaylistsState by lazy { PlaylistsState(File(AppDirectories.stateDir, "playlists.json")) }

    fun playlistStore(): PlaylistsState = playlistsState

    // The player and the playlists, under the names the player views and the read-along read them by.
    val audioController: PlaybackController get() = playbackController
    val audio: PlaybackController get() = playbackController
    val shelfController: PlaylistsState get() = playlistsState

    /** The sound of reading themes, played behind the words. */
    private val themeSound: AudioPlayerController by lazy { AudioPlayerController() }

    fun audioSession(): AudioPlayerController = themeSound

    /** On-device speech recognition, with which an audiobook is placed on the words of its book. */
    val highlightController: SpeechModelManager by lazy {
        SpeechModelManager(
            File(AppDirectories.dataDir, "SpeechRecognition"),
            File(AppDirectories.stateDir, "speech-recognition.json"),
            scope,
        )
    }

    /** Reading a book along with its audiobook. */
    val readAlongCenter: ReadAlongCenter by lazy { createReadAlongCenter() }

    /** Which books can be read along with an audiobook, as worked out at one library revision. */
    private var readAlongBooks: Pair<Int, BookVersionMatcher.VersionEligibility>? = null

    val pendingSpeech: Pair<Int, BookVersionMatcher.VersionEligibility>? get() = readAlongBooks

    fun setPendingSpeech(value: Pair<Int, BookVersionMatcher.VersionEligibility>?) {
        readAlongBooks = value
    }

    /**
     * Adds each import plan as a book of this computer's library, its files copied into a folder of
     * its own. Returns how many were added; a plan whose files cannot be copied is left out.
     */
    fun addMediaPlans(plans: List<MediaBookPlan>): Int =
        plans.count { plan -> runCatching { addBook(recordFromPlan(plan)) }.isSuccess }

    fun countMediaItems(plans: List<MediaBookPlan>): Int = addMediaPlans(plans)

    /** Adds [files] as the books their tags and folders make (albums, films…); how many were added. */
    fun countMediaFiles(files: List<File>): Int = addMediaPlans(MediaScanner.scanLibraryFolder(files, null))

    /** Reading a book of the library aloud, shown in the floating read-aloud bar. */
    val readAloud: ReadAloudController by lazy { ReadAloudController(this) }

    /** Takes the read-aloud place of a reader that closes while reading, and gives it back when the book opens again. */
    val playbackQueue: ReadAloudController get() = readAloud

    /** Whether a book is being read aloud in the floating read-aloud bar. */
    val isReadAloudActive: Boolean get() = readAloud.book != null
    val isReadingAudio: Boolean get() = isReadAloudActive

    /** The read-aloud cursors live on an open text; a reader's cursor is taken off when the reader goes. */
    val playlistEntries: MutableList<ReadAloudCursor> get() = SelectionStore.pinned
    val activePlaylists: MutableList<ReadAloudCursor> get() = playlistEntries

    /** The book open in the reader, as the read-aloud handlers name it. */
    val currentOnlineItem: ReadingSession? get() = currentItem

    /** Opens the book being read aloud in the reader. */
    fun revealPlayingBook() {
        readAloud.book?.let { openBook(it) }
    }

    /** The language [record] is read aloud in: the one chosen for it, else its own. */
    fun speechLanguage(record: BookRecord): String? = preferences.readAloudLanguages[record.key] ?: record.firstLanguage

    fun setSpeechRate(rate: Float) {
        updatePreferences { it.copy(readAloudSpeed = rate) }
    }

    /** The sound files [record] is heard in: its own audiobook, or that of another version of it. */
    fun audioFilesFor(record: BookRecord): List<BookFile> = readAlongCenter.findPairsFor(record).map { it.second }

    private fun recordFromPlan(plan: MediaBookPlan): BookRecord {
        val id = "local-" + UUID.randomUUID()
        val folder = File(AppDirectories.localDir, id).apply { mkdirs() }
        val copies = plan.files.map { file -> file to BookFileManager.resolveUniqueFile(file.name, folder).also { file.copyTo(it) } }
        // The subtitle files beside a film go with it, so that its Subtitles menu lists them.
        plan.files.filter { it.extension.lowercase() in BookFormat.videoExtensions }
            .flatMap { FilmSubtitles.sidecarsOf(it.name, it.parentFile) }.distinct()
            .forEach { it.copyTo(BookFileManager.resolveUniqueFile(it.name, folder)) }
        // The tracks name the copies, whose names can differ from the sources' once made unique.
        val renamed = copies.associate { (source, copy) -> source.path to copy.name }
        val files = copies.map { (_, copy) ->
            BookFile(
                formatName = copy.extension.uppercase(),
                format = BookFormat.audio,
                url = copy.toURI().toString(),
                sizeBytes = copy.length(),
            )
        }
        val cover = MediaScanner.readCoverBytes(plan)?.let { bytes ->
            File(AppDirectories.coversDir, "$id.img").also { it.writeBytes(bytes) }.toURI().toString()
        }
        return BookRecord(
            id = id,
            title = plan.title,
            authors = plan.authors,
            tags = plan.genres,
            publisher = plan.publisher,
            descriptionHTML = plan.summary,
            identifiers = plan.identifiers,
            files = files,
            coverURL = cover,
            updatedAt = System.currentTimeMillis(),
            fileSizeBytes = files.sumOf { it.sizeBytes ?: 0L },
            libraryID = "local:",
            media = plan.toMediaInfo().let { info -> info.copy(tracks = info.tracks.map { it.copy(file = renamed[it.file] ?: it.file) }) },
        )
    }

    /** Read lists: books to read, in order. */
    val readListStore: ReadListStore by lazy { ReadListStore(this) }

    /** Books whose PDF is read in its copy without watermarks, by id. */
    var hiddenIds: Set<String> by mutableStateOf(emptySet())
        private set

    /** Reads the PDF of the book with [id] without its watermarks, or with them again. */
    fun setHiddenId(id: String, hidden: Boolean) {
        hiddenIds = if (hidden) hiddenIds + id else hiddenIds - id
    }

    /** Markup drawn on the pages of books and notebooks, by book key. */
    val pageTurnCallback: MarkupRepository by lazy { MarkupRepository() }

    /** The pictures placed on marked-up pages, each kept once under the hash of its bytes. */
    val selectionState: ImageCache by lazy { ImageCache(File(AppDirectories.dataDir, "Markup/Images")) }

    /** The markup store, under the name page edits are recorded by. */
    val markupStore: MarkupRepository get() = pageTurnCallback

    /** Keeps [markup], one page of [record]'s markup, replacing the page it had. */
    fun saveMarkup(record: BookRecord, markup: com.garrelia.core.markup.MarkupPage) =
        pageTurnCallback.saveMarkup(record.key, markup)

    /** Words looked up while reading. */
    val vocabulary: VocabularyStore by lazy { VocabularyStore(this) }

    /** The lists of books shown on Home (best sellers and the like). */
    val topListViewModel: TopListViewModel by lazy {
        TopListViewModel(this, preferences.topLists) { choices -> updatePreferences { it.copy(topLists = choices) } }
    }

    /** Keys of cloud services' apps. */
    val fileStorage: AppKeyStore by lazy { AppKeyStore(Platform.desktop, secrets::get, secrets::set) }

    /** Search across the libraries and inside the books' text. */
    val searchEngine: SearchManager by lazy {
        SearchManager(
            LibrarySearchSource(this),
            File(AppDirectories.dataDir, "search"),
            storageRepository,
            scope,
        ) { file -> SearchIndex(SqliteStatementRunner(file)) }
    }

    /** The full-text search, under the name the main window reads it by. */
    val fullTextSearch: SearchManager get() = searchEngine

    /** Listening choices: repeat, speed, the length of a jump. */
    val listeningChoices: ListeningChoices get() = preferences.listening

    fun applyListeningChoices(choices: ListeningChoices) {
        updatePreferences { it.copy(listening = choices) }
    }

    // endregion

    // region What the sidebar shows

    val readListsHidden: Boolean get() = preferences.hidesReadLists
    val playlistsHidden: Boolean get() = preferences.hidesPlaylists
    val vocabularyHidden: Boolean get() = preferences.hidesVocabulary

    /** Media sections left out of the sidebar. */
    val mediaFilters: Set<MediaKind2> get() = preferences.hiddenMediaSections

    /** The books of one media kind: audiobooks, albums, TV shows or movies. */
    fun mediaItems(kind: MediaKind2): List<BookRecord> =
        allBooks.filter { it.media?.kind == kind || (kind == MediaKind2.audiobook && it.media == null && it.isAudiobook) }

    fun filterBooksByMediaType(kind: MediaKind2): List<BookRecord> = mediaItems(kind)

    private val shelfStore = JsonFileStore(
        File(AppDirectories.stateDir, "shelves.json"),
        ListSerializer(LocalShelf.serializer()),
    ) { emptyList() }

    /** The shelves of this computer's books. */
    var localShelves: List<LocalShelf> by mutableStateOf(shelfStore.load())
        private set

    val shelves: List<LocalShelf> get() = localShelves

    fun createShelf(name: String): LocalShelf {
        val shelf = LocalShelf(UUID.randomUUID().toString(), name.trim().ifEmpty { Localizer.localize("Shelf") })
        localShelves = localShelves + shelf
        shelfStore.save(localShelves)
        return shelf
    }

    /** Deletes the shelf; its books stay in their libraries, and it leaves Home. */
    fun deleteShelf(id: String) {
        localShelves = localShelves.filter { it.id != id }
        shelfStore.save(localShelves)
        updatePreferences { it.copy(homeShelves = it.homeShelves.filter { shelf -> shelf.shelf != id }) }
        bumpRevision()
    }

    /** Renames the shelf, on Home too; a blank name leaves it as it is. */
    fun renameShelf(id: String, name: String) {
        if (name.isBlank()) return
        localShelves = localShelves.map { if (it.id == id) it.copy(name = name.trim()) else it }
        shelfStore.save(localShelves)
        updatePreferences { it.copy(homeShelves = it.homeShelves.map { shelf -> if (shelf.shelf == id) shelf.copy(name = name.trim()) else shelf }) }
    }

    /** Keeps the shelf's books in [bookIDs]' order, shown so ([mine], My Order) or in the library's sort. */
    fun arrangeShelf(id: String, bookIDs: List<String>, mine: Boolean = true) {
        localShelves = localShelves.map { if (it.id == id) it.copy(bookIDs = bookIDs, myOrder = mine) else it }
        shelfStore.save(localShelves)
        bumpRevision()
    }

    /** Puts [record] on the shelf or takes it off. */
    fun toggleBookOnShelf(record: BookRecord, shelfId: String, present: Boolean) {
        localShelves = localShelves.map { shelf ->
            if (shelf.id != shelfId) {
                shelf
            } else if (present) {
                shelf.copy(bookIDs = (shelf.bookIDs + record.id).distinct())
            } else {
                shelf.copy(bookIDs = shelf.bookIDs - record.id)
            }
        }
        shelfStore.save(localShelves)
        bumpRevision()
    }

    /** Want to Read: books kept in the library that have no file yet. */
    fun wantToRead(): List<BookRecord> = recentBooks.filter { it.files.isEmpty() }

    val wantToReadBooks: List<BookRecord> get() = wantToRead()

    /** The browse sections of the current server library (authors, series and the like). */
    val browseEntries: List<BrowseEntry>
        get() = currentAccount?.let { sessions[it.id] }?.entries.orEmpty()

    /** Whether a sync of the libraries is running, which the sidebar shows by its title. */
    val showSyncNote: Boolean get() = isSyncing

    /** Fonts added for every app on this computer. */
    val fontInstaller: FontInstaller by lazy { FontInstaller() }

    /** Whether places and notes are being synced with the reader's other devices. */
    val isAutoSyncing: Boolean get() = syncController.running

    val isBackupRunning: Boolean get() = syncController.running

    // endregion

    // region Reading themes, reading fonts and saved settings

    /** The reading fonts the app fetches (Literata, Noto Serif SC and the like), kept on this computer. */
    val readerFonts: FontDownloader by lazy { FontDownloader(File(AppDirectories.dataDir, "ReaderFonts"), scope) }

    /** Saved reading settings, and the settings kept for the next book opened. */
    val readingStore: PresetStore by lazy {
        PresetStore(
            File(AppDirectories.stateDir, "saved-settings.json"),
            File(AppDirectories.dataDir, "SavedSettings"),
            File(AppDirectories.stateDir, "next-book-settings.json"),
        )
    }

    /** A themes file that was opened, shown for the reader to save or to use for the next book. */
    var themeArrival: com.garrelia.core.reader.ThemeArrival? by mutableStateOf(null)
        private set

    fun setReaderState(arrival: com.garrelia.core.reader.ThemeArrival?) {
        themeArrival = arrival
    }

    /** How the words read aloud are marked in [record]: its own choice, else the one for every book. */
    fun spokenLook(record: BookRecord): com.garrelia.core.reader.SpokenLook =
        preferences.spokenLooks[record.key] ?: preferences.spokenLook ?: com.garrelia.core.reader.SpokenLook()

    fun setSpokenLook(look: com.garrelia.core.reader.SpokenLook, record: BookRecord) {
        updatePreferences { it.copy(spokenLooks = it.spokenLooks + (record.key to look)) }
    }

    /** This book's reading settings (see [BookSettingsUpdater]). */
    fun BookRecord.settingsFor(): com.garrelia.core.reader.ReadingSettings =
        BookSettingsUpdater.settingsFor(this@LibraryController, this)

    fun BookRecord.updateBookSettings(transform: (com.garrelia.core.reader.ReadingSettings) -> com.garrelia.core.reader.ReadingSettings) =
        BookSettingsUpdater.updateBookSettings(this@LibraryController, this, transform)

    // endregion

    // region Reading goals, statistics and pace

    private val readingLogStore = JsonFileStore(
        File(AppDirectories.stateDir, "reading-log.json"),
        com.garrelia.core.home.ReadingLog.serializer(),
    ) { com.garrelia.core.home.ReadingLog() }

    /** The time read each day, the books finished and the goals: Home's goals and Reading Statistics. */
    var readingLog: com.garrelia.core.home.ReadingLog by mutableStateOf(readingLogStore.load())
        private set

    fun updateReadingLog(change: (com.garrelia.core.home.ReadingLog) -> com.garrelia.core.home.ReadingLog) {
        val changed = change(readingLog)
        if (changed == readingLog) return
        readingLog = changed
        readingLogStore.save(changed)
    }

    /** The year whose finished books Home shows: this one. */
    val selectedYear: Int get() = java.time.LocalDate.now().year

    /** The books finished in [selectedYear], the last finished first. */
    fun buildBookRows(): List<com.garrelia.core.home.GoalEntry> =
        com.garrelia.core.home.GoalEntry.finishedIn(readingLog, selectedYear, allBooks, Localizer.localize("A book no longer here"))

    /**
     * Counts toward the goals the books marked as finished under Continue Reading (read to the
     * end) that the reading log does not have yet, at the time they were marked.
     */
    fun refreshFinishedBooks() {
        val marked = readingPlaces.filter { (key, place) -> place.fraction >= 1.0 && !readingLog.isFinished(key) }
        if (marked.isEmpty()) return
        // Year in Review still names a finished book after it has left the library.
        val kept = marked.keys.mapNotNull { key -> allBooks.firstOrNull { it.key == key }?.let { key to FinishedKeepsake.fromRecord(it) } }
        if (kept.isNotEmpty()) updatePreferences { it.copy(finishedKeepsakes = it.finishedKeepsakes + kept) }
        updateReadingLog { log ->
            marked.entries.fold(log) { result, (key, place) ->
                val at = if (place.at > 0) place.at else System.currentTimeMillis()
                result.markFinished(key, java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(at), java.time.ZoneId.systemDefault()))
            }
        }
    }

    /** "Not Finished After All": the book leaves the finished books, and is no longer read to the end. */
    fun updateFlag(bookKey: String) {
        updateReadingLog { it.unmarkFinished(bookKey) }
        readingPlaces[bookKey]?.takeIf { it.fraction >= 1.0 }?.let { saveReadingPlace(bookKey, it.copy(fraction = 0.99)) }
    }

    /** The book being read and when its reading time was last counted. */
    private var lastReading: Pair<String, Long>? = null

    /**
     * Counts the time since the reader last moved in [record] as reading time, when it is the same
     * book and the pause was short; a longer pause (the reader was away) counts nothing.
     */
    fun touchSession(record: BookRecord, now: Long = System.currentTimeMillis()) {
        val last = lastReading
        lastReading = record.key to now
        if (last == null || last.first != record.key) return
        val seconds = (now - last.second) / 1000.0
        if (seconds <= 0 || seconds > MAX_READING_PAUSE_SECONDS) return
        updateReadingLog { it.addReadingTime(seconds, java.time.LocalDateTime.now(), record.key) }
    }

    private val paceStore = JsonFileStore(
        File(AppDirectories.stateDir, "reading-pace.json"),
        com.garrelia.core.home.ReadingPace.serializer(),
    ) { com.garrelia.core.home.ReadingPace() }

    /** How fast the reader reads, learned from the pages turned; it estimates the time left. */
    val paceTracker: com.garrelia.core.home.PaceTracker by lazy { com.garrelia.core.home.PaceTracker(paceStore.load()) }

    /** Folds the reader's move to [units] read in [record] into the reading pace, and keeps it. */
    fun logReadingSession(record: BookRecord, units: Double, kind: com.garrelia.core.home.ReadingPace.Kind, largest: Double) {
        val before = paceTracker.pace
        paceTracker.recordProgress(record.key, units, kind, largest, continuous = true)
        if (paceTracker.pace != before) paceStore.save(paceTracker.pace)
    }

    // endregion

    // region The library side's own state

    /** The session of the account with [accountId], under the name the shelf helpers use. */
    fun connectionForAccount(accountId: String): LibrarySession? = sessionFor(accountId)

    /** Whether each server library may be changed (false for a restricted account), by account id. */
    var enabledLibraries: Map<String, Boolean> by mutableStateOf(emptyMap())
        private set

    fun setLibraryEnabled(accountId: String, enabled: Boolean) {
        enabledLibraries = enabledLibraries + (accountId to enabled)
    }

    /** A library counts as enabled until its server says the account is restricted. */
    fun isLibraryEnabled(accountId: String?): Boolean = enabledLibraries[accountId] ?: true

    /** Deletes the downloaded copy of [file] of [record]; the library's own files stay. */
    fun deleteBookFile(record: BookRecord, file: BookFile) {
        if (downloadedFile(record, file).delete()) {
            localBookVersion++
            bumpRevision()
        }
    }

    /** Deletes every downloaded file of [record]. */
    fun deleteBookFiles(record: BookRecord) = record.files.forEach { deleteBookFile(record, it) }


    /** Whether a server book's files can be sent back: it has a session and its library is not restricted. */
    fun needsSync(record: BookRecord): Boolean = sessionFor(record) != null && isLibraryEnabled(record.libraryID)

    /** Downloads [file] of [record] unless this computer holds it already; throws when it cannot. */
    suspend fun downloadBook(record: BookRecord, file: BookFile) {
        if (findLocalFile(record, file) == null) downloadTo(record, file, downloadedFile(record, file))
    }

    /** Reads one library's books again: a storage library is rescanned, the servers' are synced. */
    suspend fun refreshLibrary(libraryId: String) {
        if (storageLibraries.findById(libraryId) != null) {
            storageLibraries.rescanLibrary(libraryId, reconnected = false)
            bumpRevision()
        } else {
            syncAllLibraries()
        }
    }

    /** Export, copying, deleting and merging of books, over this app's own book store. */
    val store: com.garrelia.core.export.BookExporter by lazy { com.garrelia.core.export.BookExporter(bookStore) }

    /** The same, under the name the delete actions use. */
    val exporter: com.garrelia.core.export.BookExporter get() = store

    /** [books] in the order the library lists are sorted by. */
    fun orderedBooks(books: List<BookRecord>): List<BookRecord> =
        com.garrelia.core.model.NaturalOrder.sortBooks(books, displaySettings, readingPlaces.mapValues { it.value.at })

    /** The books of every library whose [kind] is [value], as the library lists are sorted. */
    fun getBooksForFilter(kind: BookFilterType, value: String): List<BookRecord> = orderedBooks(
        mergedBooks.filter { book ->
            when (kind) {
                BookFilterType.author -> value in book.authors
                BookFilterType.series -> book.series == value
                BookFilterType.tag -> value in book.tags
                BookFilterType.publisher -> book.publisher == value
            }
        },
    )

    /** When each of [books] was last read, by id: how the recently opened books are ordered. */
    fun progressByBookId(books: List<BookRecord>): Map<String, Long> =
        books.mapNotNull { book -> readingPlaces[book.key]?.takeIf { !it.untouched }?.let { book.id to it.at } }.toMap()

    /** The ids of [books] read to the end. */
    fun completedBookIds(books: List<BookRecord>): Set<String> = books.filter { isFinished(it) }.map { it.id }.toSet()

    /**
     * Plays an album, a TV show or a film at once, as they have no book page; false for every other
     * book, and when nothing of it can be played.
     */
    fun playBookAudio(record: BookRecord): Boolean {
        val kind = record.media?.kind ?: return false
        if (kind == MediaKind2.audiobook) return false
        val file = record.files.firstOrNull { it.format == BookFormat.audio } ?: return false
        return playbackController.play(record, file) != null
    }

    /** Marks the storage library [libraryId] as being written, which shows its placeholder; null marks none. */
    fun markLibraryPending(libraryId: String?) {
        pendingLibraryIds = setOfNotNull(libraryId)
    }

    /** Fetching and saving books' metadata. */
    val metadataManager: BookMetadataManager by lazy { BookMetadataManager(this, secrets) }

    /** [books] with the most recently read first, as search results are listed. */
    fun applyReadingPlaces(books: List<BookRecord>): List<BookRecord> =
        books.sortedByDescending { readingPlaces[it.key]?.at ?: 0L }

    /** Downloads finished in this run. */
    var downloadCount by mutableIntStateOf(0)

    /** The format each running download fetches, by book key. */
    var downloadFormats: Map<String, String> by mutableStateOf(emptyMap())

    /** The running downloads, by book key, so that one can be cancelled. */
    val activeJobs: MutableMap<String, Job> = java.util.concurrent.ConcurrentHashMap()

    /** This reader's reading list and Want to Read on the readers' service, and friends' covers. */
    val readingLists: DesktopReadingLists by lazy { DesktopReadingLists(this) }

    private val translationManager: TranslationManager by lazy { TranslationManager(AppDirectories.dataDir, scope) }

    /** The translation models on this computer, and translating with them (side-by-side books, words). */
    fun translator(): TranslationManager = translationManager

    /** The book whose pages open next with the markup tools out ("Write…" on a notebook), once. */
    private var writeNextKey: String? = null

    fun writeNext(bookKey: String?) {
        writeNextKey = bookKey
    }

    /** Whether [record]'s pages open with the markup tools out: true once after [writeNext]. */
    fun takeWriteNext(record: BookRecord): Boolean = (writeNextKey == record.key).also { if (it) writeNextKey = null }

    // endregion

    // region The guide

    init {
        // The app's guide goes into the library at the first start, in the background, and is
        // replaced while it is still there when another edition or language of it ships; once the
        // reader has deleted it, it stays away.
        scope.launch(Dispatchers.IO) {
            val guide = GuideLoader.guideFor(AppLocale.language ?: java.util.Locale.getDefault().toLanguageTag(), com.garrelia.core.home.Platform.desktop)
                ?: return@launch
            val kept = readPreference("guide").takeIf { it.isNotEmpty() }
                ?.let { runCatching { Json.decodeFromString(GuideKept.serializer(), it) }.getOrNull() } ?: GuideKept()
            val old = recentBooks.find { it.id == kept.book }
            if (kept.book != null && !GuideLoader.needsUpdate(kept, old != null, guide)) return@launch
            val file = File(AppDirectories.stateDir, "Calibre Reader Guide.epub").apply { writeBytes(guide.bytes) }
            try {
                BookImporter.scanFiles(this@LibraryController, listOf(file))
            } finally {
                file.delete()
            }
            old?.let(::removeBook)
            val added = recentBooks.lastOrNull { it.title.contains("Guide") && it.id != old?.id } ?: return@launch
            writePreference("guide", Json.encodeToString(GuideKept.serializer(), GuideKept(added.id, guide.language, GUIDE_EDITION, guide.hash)))
        }
    }

    // endregion
}

/**
 * A link into Friends and Clubs (a club, a chat, an invitation) that arrived from outside and
 * waits for the main window, which opens Friends and Clubs and then its [route], if any.
 */
class PendingClubLink(val route: DesktopScreen?)

/** The readers' link the main window is to open next; the window clears it once opened. */
class ClubLinks {
    var pending: PendingClubLink? by mutableStateOf(null)
}

/** The edition of the guide shipped in resources/guide (GuideLoader updates a kept one older than 37). */
private const val GUIDE_EDITION = 37

/** A pause in reading longer than this, in seconds, is not counted as reading time. */
private const val MAX_READING_PAUSE_SECONDS = 300.0

/** The sample Calibre-Web library the settings offer (see CalibreUrlCheck) and its demo account. */
private const val DEMO_SERVER = "https://books.example/calibre-web"
private const val DEMO_USER = "DEMO_USER"
private const val DEMO_PASSWORD = "DEMO_PASSWORD"

// The same app state, under the names other parts of the window use for it.
typealias AppState = LibraryController
typealias DesktopState = LibraryController
