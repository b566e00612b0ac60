package com.garrelia.core.search

import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.BookOpener
import com.garrelia.core.epub.ChmHelpBook
import com.garrelia.core.epub.EpubBook
import com.garrelia.core.epub.MobiBook
import com.garrelia.core.epub.PagedText
import com.garrelia.core.export.TaskQueue
import com.garrelia.core.export.ProgressTask
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.HttpClient
import java.io.File
import java.net.URLDecoder
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * Search settings, the offline full-text index and Recoll search.
 */
class SearchManager(
    /** Lists, details and bytes */
    private val bookStore: SearchStore,

    /** Holds the settings, the history and the text index. */
    dataDir: File,

    /** Indexing tasks are registered here. */
    private val taskRunner: TaskQueue,

    /** Where long-running jobs are launched. */
    private val coroutineScope: CoroutineScope,

    /** Opens the text index stored in the given file. */
    private val indexOpener: (File) -> SearchIndex,
) {
    companion object {
        /**
         * The formats text is extracted from, in order of preference.
         */
        val supportedTypes: List<BookFormat> = listOf(
            BookFormat.epub, BookFormat.kepub,
            BookFormat.azw3, BookFormat.mobi,
            BookFormat.document,
            BookFormat.txt, BookFormat.chm, BookFormat.pdf,
        )

        private val json = Json {
            // Unknown keys are ignored so that files with extra fields still load. Default values
            // are not written, and reading fills them back in.
            ignoreUnknownKeys = true
            encodeDefaults = false
        }

        /**
         * The file that would be indexed: the first supported format, skipping
         * Calibre's highlights files.
         */
        fun pickBookFile(record: BookRecord): BookFile? =
            supportedTypes.firstNotNullOfOrNull { format ->
                record.files.firstOrNull { it.format == format && !it.isCalibreHighlights }
            }

        /**
         * What the index was built from: format, file size and the book's
         * update time in seconds.
         */
        fun cacheKey(record: BookRecord, file: BookFile): String {
            // A missing size or update time counts as 0. The time is cut to whole seconds, so 5999
            // ms and 5000 ms both give 5 and the key "epub|1024|5".
            val size = file.sizeBytes ?: 0L
            val updated = (record.updatedAt ?: 0L) / 1000
            return "${file.formatName}|$size|$updated"
        }

        /**
         * The passages of a book file. PDFs are handed to [index]; every other
         * format is parsed here.
         */
        suspend fun extractPages(
            file: File,
            format: BookFormat,
            title: String,
            index: suspend (File) -> List<TextPassage>,
        ): List<TextPassage> {
            // PDF text comes from the callback; in indexing that is bookStore.readPdfPassages.
            if (format == BookFormat.pdf) return index(file)

            // Unsupported formats throw, and the indexing loop records that as a problem for that
            // book.
            val book: Book = when (format) {
                BookFormat.epub, BookFormat.kepub -> EpubBook(file)
                BookFormat.mobi, BookFormat.azw3 -> MobiBook(file.readBytes())
                BookFormat.txt -> PagedText(file.readBytes(), title)
                BookFormat.chm -> ChmHelpBook(file.readBytes())
                BookFormat.document -> BookOpener.open(file)
                else -> throw IllegalArgumentException(format.name)
            }
            // The passages are read whole, so the book's files are let go before they are indexed.
            return try { SearchIndex.bookPassages(book) } finally { book.close() }
        }
    }

    // ----- Persisted settings --------------------------------------------

    private val settingsFile = File(dataDir, "search.json")
    private val indexFile = File(dataDir, "TextIndex/index.sqlite")

    /**
     * A missing or unreadable file gives the defaults.
     */
    private var settings: SearchSettings =
        runCatching { json.decodeFromString(SearchSettings.serializer(), settingsFile.readText()) }
            .getOrDefault(SearchSettings())

    /** Search history, stored in its own file. */
    val history = RecentSearches(File(dataDir, "search-history.json"))

    private val _scope = MutableStateFlow(settings.searchScope)
    val scope: StateFlow<SearchScope> = _scope

    fun setScope(scope: SearchScope) {
        _scope.value = scope
        saveSettings(settings.copy(searchScope = scope))
    }

    // ----- Text search ----------------------------------------------------

    /** The scope the text index was built for. */
    private val _textScope = MutableStateFlow(settings.textIndexScope)
    val textScope: StateFlow<SearchScope?> = _textScope

    private fun setTextScope(scope: SearchScope?) {
        _textScope.value = scope
        saveSettings(settings.copy(textIndexScope = scope))
    }

    private val _indexedCount = MutableStateFlow(0)
    val indexedCount: StateFlow<Int> = _indexedCount

    private val _indexStatus = MutableStateFlow<ProgressTask?>(null)
    val indexStatus: StateFlow<ProgressTask?> = _indexStatus

    /**
     * No task counts as not busy.
     */
    val isIndexBusy: Boolean
        get() = _indexStatus.value?.isFinished == false

    private val _textResults = MutableStateFlow<TextSearchBooks?>(null)
    val textResults: StateFlow<TextSearchBooks?> = _textResults

    val textBooks = MutableStateFlow<TextSearchBooks?>(null)

    val textQuery = MutableStateFlow<String?>(null)

    fun setTextBooks(books: List<BookRecord>) {
        TextSearchBooks.createFromBooks(books)?.let { textBooks.value = it }
    }

    fun setTextResults(books: List<BookRecord>, query: String) {
        val results = TextSearchBooks.createWithName(books, query)
        if (_textResults.value != results) _textResults.value = results
    }

    /** Remembered per section of the shelf, so that going back keeps them. */
    private val formStates = HashMap<SearchScopeOptions.SearchMode, SearchFormState>()

    /**
     * Concurrent callers get the same state object for a mode.
     */
    fun formState(mode: SearchScopeOptions.SearchMode): SearchFormState =
        synchronized(formStates) {
            formStates.getOrPut(mode) { SearchFormState() }
        }

    val libraryEntries: List<Pair<String, String>>
        get() = bookStore.libraryEntries

    private var index: SearchIndex? = null
    private var indexFailed = false

    // ----- Recoll -----------------------------------------------------------

    private val _recoll = MutableStateFlow(settings.recoll)
    val recoll: StateFlow<RecollSettings?> = _recoll

    /** HTTP client handed to the Recoll client when set. */
    private var httpClient: HttpClient? = null

    // =========================================================================
    // The forms' state
    // =========================================================================

    /** The shelves of [library]; empty if they cannot be loaded. */
    suspend fun loadShelves(library: String): List<SearchScope.Shelf> =
        runCatching { bookStore.findShelves(library) }.getOrDefault(emptyList())

    /** A readable description of what [scope] covers. */
    fun describeScope(scope: SearchScope): String =
        SearchFilters.describeScope(scope, bookStore.libraryEntries)

    // Resolving a shelf's books may suspend.
    suspend fun filterBooksByScope(
        scope: SearchScope, books: List<BookRecord>
    ): List<BookRecord> =
        SearchFilters.filterBooks(scope, books) { shelf ->
            bookStore.getShelfBookIds(shelf)
        }

    /** Groups the given books. */
    fun groupBooks(books: List<BookRecord>): BookGrouper = BookGrouper.group(books)

    /**
     * Filters [books] by the form's conditions, then by its scope.
     */
    suspend fun searchBooks(
        search: AdvancedSearch,
        books: List<BookRecord>,
    ): List<BookRecord> {
        // Read book ids are fetched only when filtering by read status. Without them the search
        // fails instead of matching nothing.
        val read = if (search.readStatus == AdvancedSearch.ReadStatus.any) emptySet()
        else bookStore.getReadBookIds() ?: throw CalibreClientException.ServerError(
            Localizer.localize("Searching by read status needs a connection to the server.")
        )
        val fromScope = books.filter { search.matches(it, read) }
        // An empty scope skips the shelf lookups.
        return if (search.scope.isEmpty) fromScope else filterBooksByScope(search.scope, fromScope)
    }

    // =========================================================================
    // The library's side: what the index knows
    // =========================================================================

    /** Finds a book by its key. */
    fun findBook(key: String): BookRecord? =
        bookStore.books.firstOrNull { it.key == key }

    /**
     * Keys of the indexed books the scope covers, or null when the scope is
     * empty.
     */
    suspend fun scopeKeys(scope: SearchScope): Set<String>? {
        // Null means "no limit", which differs from an empty set that matches nothing.
        if (scope.isEmpty) return null
        val all = bookStore.books.associateBy { it.key }
        // Indexed books no longer in the store are left out.
        val books = getIndexedEntries().mapNotNull { all[it.key] }
        return filterBooksByScope(scope, books).map { it.key }.toSet()
    }

    /**
     * The books of [books] that are not in the index yet and have a file
     * that can be indexed.
     */
    suspend fun booksFor(books: TextSearchBooks): List<BookRecord> {
        val indexed = getIndexedEntries().map { it.key }.toSet()
        val all = bookStore.books.associateBy { it.key }
        // Keys are sorted so books are indexed in a stable order. Keys unknown to the store are
        // dropped.
        return (books.keys - indexed).sorted().mapNotNull { all[it] }
            .filter { pickBookFile(it) != null }
    }

    suspend fun getIndexedEntries(): List<TextIndexEntry> =
        withContext(Dispatchers.IO) {
            openIndex()?.allBooks().orEmpty()
        }

    /** Searches the text index, limited to [keys] when given. */
    suspend fun searchText(query: String, keys: Set<String>?): List<TextMatch> =
        withContext(Dispatchers.IO) {
            openIndex()?.search(query, keys).orEmpty()
        }

    /** The saved Recoll password; empty when none is saved. */
    fun recollPassword(): String = bookStore.readSetting("recoll").orEmpty()

    // =========================================================================
    // Persistence
    // =========================================================================

    private fun saveSettings(settings: SearchSettings) {
        // The in-memory settings change even when writing fails, and write errors are swallowed.
        this.settings = settings
        runCatching {
            settingsFile.parentFile?.mkdirs()
            settingsFile.writeText(json.encodeToString(SearchSettings.serializer(), settings))
        }
    }

    private fun openIndex(): SearchIndex? = synchronized(this) {
        // After one failed open, every later call returns null without retrying, so searches come
        // back empty for the life of this object.
        index ?: if (indexFailed) null else runCatching {
            indexFile.parentFile?.mkdirs()
            indexOpener(indexFile)
        }
            .onFailure { indexFailed = true }
            .getOrNull()
            .also { index = it }
    }

    // =========================================================================
    // Recoll
    // =========================================================================

    /** A client for the configured Recoll server, or null when none is set. */
    private fun buildRecollConfig(): RecollClient? {
        val recoll = _recoll.value ?: return null
        // With an empty username no credentials are sent. Otherwise the password comes from the
        // stored "recoll" setting.
        val access = if (recoll.username.isEmpty()) null
        else recoll.username to recollPassword()
        val http = httpClient
        return if (http != null) RecollClient(recoll.address, access, http)
        else RecollClient(recoll.address, access)
    }

    /**
     * Recoll's hits, each with the book of the configured library that it
     * names, if any.
     */
    suspend fun searchRecoll(query: String): List<TextHit> {
        val recoll = _recoll.value ?: return emptyList()
        val client = buildRecollConfig() ?: return emptyList()
        val hits = client.search(query)
        val books = HashMap<Int, BookRecord>()
        for (book in bookStore.books) {
            // Only server books of the configured library match. The first book wins for a
            // repeated Calibre id.
            if (!book.isLocal && book.libraryID == recoll.library)
                book.calibreId?.let { books.putIfAbsent(it, book) }
        }
        return hits.map { hit -> TextHit(hit, hit.calibreID?.let { books[it] }) }
    }

    fun updateRecollSettings(
        address: String,
        library: String,
        username: String,
        password: String,
    ) {
        val trimmed = address.trim()
        // Clearing the address removes the settings and the stored password.
        if (trimmed.isEmpty()) {
            _recoll.value = null
            saveSettings(settings.copy(recoll = null))
            // The saved password goes with the connection.
            bookStore.putSetting("recoll", "")
            return
        }

        // An invalid address throws before anything is changed or saved.
        val problem = RecollClient.validateAddress(trimmed)
        if (problem != null) throw CalibreClientException.ServerError(problem)

        // The address and the last field are trimmed; library is kept as entered.
        val value = RecollSettings(trimmed, library, username.trim())
        _recoll.value = value
        saveSettings(settings.copy(recoll = value))
        // The password is kept in the store's settings, never in search.json.
        bookStore.putSetting("recoll", password)
    }

    // =========================================================================
    // Indexing
    // =========================================================================

    /** Registers the task and runs the indexing in the background. */
    private fun startTask(task: ProgressTask, books: suspend () -> List<BookRecord>) {
        // The task is placed at the front of the queue and published before the work starts.
        taskRunner.prepend(task)
        _indexStatus.value = task
        coroutineScope.launch(Dispatchers.IO) { runIndexing(task, books) }
    }

    /**
     * Indexes the books [scope] covers, unless indexing is already running,
     * in which case the running task is returned.
     */
    fun buildIndex(scope: SearchScope): ProgressTask {
        // A second request never starts a parallel run; the running task is returned.
        if (_indexStatus.value?.let { !it.isFinished } == true) return _indexStatus.value!!
        // The scope is saved before its books are resolved.
        setTextScope(scope)
        val task = ProgressTask(Localizer.localize("Building the text index"), canStop = true)
        startTask(task) { filterBooksByScope(scope, bookStore.books) }
        return task
    }

    /**
     * Indexes whatever it is given.
     */
    fun indexBooks(books: List<BookRecord>): ProgressTask {
        if (_indexStatus.value?.let { !it.isFinished } == true) return _indexStatus.value!!
        val task = ProgressTask(
            Localizer.localize("Reading %1\$@ books into the text index", books.size),
            canStop = true,
        )
        startTask(task) { books }
        return task
    }

    private suspend fun runIndexing(
        task: ProgressTask,
        books: suspend () -> List<BookRecord>,
    ) {
        // On every path, success and failure alike.
        try {
            indexBooksInternal(task, books)
        } finally {
            task.status = ""
            task.isFinished = true
            // The counter is bumped on every change, after each book, at the end and on clear, so
            // observers refresh. It counts changes, not books.
            _indexedCount.value++
        }
    }

    private suspend fun indexBooksInternal(
        task: ProgressTask,
        books: suspend () -> List<BookRecord>,
    ) {
        // Without an index only the summary is set. runIndexing still marks the task finished.
        val index = openIndex() ?: run {
            task.summary = Localizer.localize("The text index could not be opened.")
            return
        }

        task.status = Localizer.localize("Finding the books…")

        // Books without an indexable file are dropped first, so progress and the "of" count cover
        // only real work.
        val work = books().filter { pickBookFile(it) != null }

        val existing = buildMap<String, TextIndexEntry> {
            // If the index has duplicate keys, the first entry wins.
            for (id in index.allBooks()) putIfAbsent(id.key, id)
        }

        var done = 0
        var skipped = 0

        for ((position, book) in work.withIndex()) {
            if (task.stopRequested) break
            // This is the fraction of books started: the 4th of 8 gives 0.375. maxOf keeps the
            // divisor at least 1.
            task.progress = position.toDouble() / maxOf(work.size, 1)
            task.status = Localizer.localize("Reading %1\$@ of %2\$@: %3\$@", position + 1, work.size, book.title)

            val file = pickBookFile(book) ?: continue
            // A file without a format is passed over without being counted as read or unchanged.
            val format = file.format ?: continue
            val stamp = cacheKey(book, file)

            // A book is re-read only when its format, size or update second has changed.
            if (existing[book.key]?.stamp == stamp) {
                skipped++
                continue
            }

            try {
                val (path, fresh) = resolveBookFile(book, file)
                try {
                    val passages = extractPages(path, format, book.title) {
                        bookStore.readPdfPassages(it)
                    }
                    index.indexBook(
                        entry = TextIndexEntry(
                            key = book.key,
                            library = SearchFilters.libraryOf(book),
                            title = book.title,
                            author = book.authorsText,

                            format = file.formatName,
                            stamp = stamp,
                        ),
                        passages = passages,
                    )
                } finally {
                    // This runs whether or not extraction and indexing succeed.
                    if (fresh) path.parentFile?.deleteRecursively()
                }
                done++
                _indexedCount.value++
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                // A single book that fails must not halt the rest.
                task.problems += "${book.title}: ${bookStore.describeError(error)}"
            }
        }

        // Housekeeping: stored text the passages can give again is cleared, a batch at a time.
        coroutineScope { while (!task.stopRequested && !BooleanCoroutineLambda(index).invokeWith(this)) Unit }

        task.progress = 1.0

        // For example: "5 books read into the index; 2 unchanged.", prefixed with "Stopped." when
        // a stop was asked for, with "1 could not be read." appended.
        task.summary = Localizer.localize("%1\$@ books read into the index; %2\$@ unchanged.", done, skipped).let { s ->
            if (task.stopRequested) Localizer.localize("Stopped. %1\$@", s) else s
        }.let { s ->
            if (task.problems.isEmpty()) s
            else s + " " + Localizer.localize("%1\$@ could not be read.", task.problems.size)
        }
    }

    /**
     * The book file to index and whether it is a temporary copy: the cached
     * file when there is one, otherwise a fresh export into its own folder.
     */
    suspend fun resolveBookFile(record: BookRecord, file: BookFile): Pair<File, Boolean> {
        bookStore.getBookFile(record, file)?.let { return it to false }

        // Each export gets its own folder, so repeated or concurrent exports of the same name
        // don't collide.
        val dir = File(
            bookStore.tempDir,
            "TextIndex-" + UUID.randomUUID().toString().uppercase(),
        )
        dir.mkdirs()

        // The name is the last part of the file's URL path.
        var name = file.url.substringBefore('?').trimEnd('/').substringAfterLast('/')
        name = runCatching {
            // A literal "+" becomes "%2B" first, so URLDecoder keeps it as a plus instead of
            // turning it into a space. A name with malformed escapes stays undecoded.
            URLDecoder.decode(name.replace("+", "%2B"), "UTF-8")
        }.getOrDefault(name)
        // A decoded separator must not lead out of the folder.
        name = name.substringAfterLast('/')

        // A name without an extension, or ending in a dot, is replaced. For example
        // "download/epub?x=1" gives "epub", which becomes "book.epub".
        if ("." !in name || name.substringAfterLast('.').isEmpty())
            name = "book.${file.formatName.lowercase()}"

        val target = File(dir, name)
        try {
            bookStore.exportBookFile(record, file, target)
        } catch (error: Throwable) {
            dir.deleteRecursively()
            throw error
        }
        return target to true
    }

    suspend fun clearIndex() {
        // A running task stops after its current book. A failed clear is ignored, and the scope is
        // reset either way.
        _indexStatus.value?.stopRequested = true
        withContext(Dispatchers.IO) { runCatching { openIndex()?.clear() } }
        setTextScope(null)
        _indexedCount.value++
    }

    /**
     * Does nothing without an index file; otherwise waits until the index is
     * ready and re-indexes stale books.
     */
    suspend fun updateIndex() {
        // Without an existing file nothing is opened, so an update never creates an empty index.
        if (!indexFile.exists()) return

        val index = withContext(Dispatchers.IO) { openIndex() } ?: return
        // This polls every 50 ms with no time limit.
        while (!withContext(Dispatchers.IO) { index.isReady() }) delay(50)
        if (index.isReady()) refreshIndex()
    }

    /**
     * Re-indexes the books whose index entries are stale and whose file is
     * already available locally.
     */
    private suspend fun refreshIndex() {
        // While a task runs, stale entries wait for a later update.
        if (isIndexBusy) return
        val stale = getIndexedEntries().filter { it.isStale }.map { it.key }.toSet()
        if (stale.isEmpty()) return

        // Only files already available locally are used, so a refresh never exports or downloads.
        val books = bookStore.books.filter { book ->
            book.key in stale && pickBookFile(book)
                ?.let { bookStore.getBookFile(book, it) } != null   // only what is already local
        }
        // indexBooks also returns early if a task started in the meantime.
        if (books.isNotEmpty()) indexBooks(books)
    }
}
