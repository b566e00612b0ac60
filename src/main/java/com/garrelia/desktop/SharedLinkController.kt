/*
 * Connects a Readers link-sharing manager to the desktop library. The manager gets storage
 * callbacks that read and write markup, page sizes and image bytes through the LibraryController,
 * plus a JSON file that keeps the list of shared links between runs. Incoming shared documents
 * become local books, either by copying a received PDF or by creating a notebook, and are then
 * registered with the manager and synced. Outgoing shares use a PDF or notebook share depending on
 * the record's paper type, and three Compose counters are bumped from manager callbacks so the UI
 * can react.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer.localize
import com.garrelia.core.markup.MarkupPage
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notebook.PageStyle
import com.garrelia.core.readers.LinkSharingManager
import com.garrelia.core.readers.MessageFingerprint
import com.garrelia.core.readers.ReaderStorage
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.SharedDoc
import com.garrelia.core.readers.SharedLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import java.util.UUID

/**
 * Wires Readers link sharing into the desktop app, bridging shared links to the
 * app's library and storage.
 */
class SharedLinkController(private val library: LibraryController) {
    /**
     * Persisted list of shared links; the lambda supplies an empty list when there is nothing to
     * load, and the manager below gets the loaded list plus saveSharedLinks to write changes back.
     */
    private val sharedLinks = JsonFileStore(
        File(AppDirectories.stateDir, "shared-links.json"),
        ListSerializer(SharedLink.serializer()),
    ) { emptyList() }

    /**
     * Compose state counters that are only incremented, so composables reading them recompose when
     * the manager adds a page (pageCount), resets or saves markup (loadCount), or reports changed
     * strokes (refreshCount).
     */
    var pageCount by mutableIntStateOf(0)
        private set
    var loadCount by mutableIntStateOf(0)
        private set
    var refreshCount by mutableIntStateOf(0)
        private set

    /**
     * Page sizes per local file path, read once per path by getProgress and reused afterwards.
     */
    private val pageSizes = mutableMapOf<String, List<Pair<Double, Double>>>()

    private fun readersClient(): ReadersClient = library.navigationState.client
    /**
     * Null unless a user is present and the navigation state reports signed in.
     */
    private fun readersUserId(): Int? =
        library.navigationState.user?.takeIf { library.navigationState.isSignedIn }?.id

    private fun saveSharedLinks(links: List<SharedLink>) = sharedLinks.save(links)

    /** The manager that shares books over Readers links. */
    val readerHost = LinkSharingManager(
        ::readersClient,
        ::readersUserId,
        object : ReaderStorage {
            override fun reset() { loadCount += 1 }
            // Read when the manager calls it, so it reflects whatever currentSource holds at that
            // moment.
            override fun isAvailable(bookKey: String) = currentSource == bookKey
            override fun saveMarkup(bookKey: String, markup: MarkupPage) {
                library.pageTurnCallback.saveMarkup(bookKey, markup)
                loadCount += 1
            }
            override fun loadMarkup(bookKey: String, formatName: String, pageIndex: Int) =
                library.pageTurnCallback.findMarkup(bookKey, formatName, pageIndex)
            // Returns the page's width divided by its height, using the page at pageIndex or else
            // the first page; e.g. a 600 by 800 page gives 0.75. Any missing record, format, local
            // file or page size gives the fixed fallback ratio instead.
            override fun getProgress(bookKey: String, formatName: String, pageIndex: Int): Double {
                val record = library.allBooks.firstOrNull { it.key == bookKey } ?: return 0.7071
                val file = record.files.firstOrNull { it.formatName.equals(formatName, ignoreCase = true) }
                    ?: return 0.7071
                val local = library.findLocalFile(record, file) ?: return 0.7071
                val sizes = pageSizes.getOrPut(local.path) { PdfPageSizes.readPageSizes(local) }
                val size = sizes.getOrNull(pageIndex) ?: sizes.firstOrNull() ?: return 0.7071
                return size.first / size.second
            }
            // Both report true only when the record exists and the page operation throws nothing;
            // isCached calls addPages and isStored calls removePages.
            override suspend fun isCached(bookKey: String, pageIndex: Int) =
                runWithRecord(bookKey) { record -> addPages(library, record, pageIndex) }
            override suspend fun isStored(bookKey: String, pageIndex: Int) =
                runWithRecord(bookKey) { record -> removePages(library, record, pageIndex) }
            override fun readBytes(bookKey: String) = library.selectionState.load(bookKey)
            override fun writeBytes(bookKey: String, bytes: ByteArray) =
                library.selectionState.save(bytes, bookKey.substringAfterLast('.', "png")) != null
        },
        library.scope,
        sharedLinks.load(),
        ::saveSharedLinks,
        { pageCount += 1 },
        { WebRtcTransport(it, channelLabel = "ink") },
    )

    init {
        // Set after construction, so stroke changes reported before this line do not bump
        // refreshCount.
        readerHost.onStrokesChanged = { refreshCount += 1 }
        readerHost.setControllerFactory { WebRtcTransport(it) }
    }

    var currentSource: String? = null

    /**
     * Imports a shared PDF file as a new local book and registers it with the
     * link-sharing manager; returns null if the import fails.
     */
    suspend fun importFile(file: File, doc: SharedDoc): BookRecord? = runCatching {
        val record = withContext(Dispatchers.IO) {
            // A fresh random key keeps each import in its own directory under the local directory.
            val key = "local-${UUID.randomUUID()}"
            val directory = File(AppDirectories.localDir, key).apply { mkdirs() }
            // A blank title becomes "Shared", and each of / \ : * ? " < > | becomes an underscore,
            // so "A/B" is saved as "A_B.pdf".
            val name = doc.title.ifBlank { "Shared" }
                .replace(Regex("[/\\\\:*?\"<>|]"), "_") + ".pdf"
            val destination = File(directory, name)
            file.copyTo(destination, overwrite = true)
            // The incoming file is removed once copied, so the caller must not reuse it.
            file.delete()
            BookRecord(
                id = key,
                title = doc.title,
                files = listOf(BookFile("PDF", BookFormat.pdf, destination.toURI().toString(), destination.length())),
                updatedAt = System.currentTimeMillis(),
                fileSizeBytes = destination.length(),
                libraryID = "local:",
            )
        }
        // The library is updated on the main dispatcher, then the manager learns the new key and
        // syncs.
        withContext(Dispatchers.Main) { library.addBook(record) }
        readerHost.addDoc(doc, record.key, "pdf")
        readerHost.syncAll()
        record
    }.getOrElse {
        // Any failure, including in the copy or sync, is shown through errorText and yields null.
        library.errorText = it.message
        null
    }

    /**
     * Creates a local notebook for a document shared live, so it can be edited together;
     * returns null if the document has no pages.
     */
    suspend fun findOrImportRecord(doc: SharedDoc): BookRecord? {
        val pages = doc.pages
        if (pages.isNullOrEmpty()) return null
        // An unknown or missing paper name falls back to the plain style.
        val style = doc.paper?.let { name -> PageStyle.entries.firstOrNull { it.name == name } } ?: PageStyle.plain
        // The size is used only when it has exactly two numbers; otherwise a default size applies.
        val size = doc.pageSize?.takeIf { it.size == 2 } ?: listOf(595.28, 841.89)
        val record = createNotebook(
            library, doc.title, style,
            scale = size[0] / size[1].coerceAtLeast(1.0),
        )
        // Starts at 1, so a document of 3 pages calls addPages for pages 1 and 2 only.
        for (page in 1 until pages.size) addPages(library, record, page)
        readerHost.addDoc(doc, record.key, "pdf")
        readerHost.syncAll()
        return record
    }

    /** Finds the records holding a copy of the same document (identified by its fingerprint). */
    suspend fun findRecordsForDoc(doc: SharedDoc) = withContext(Dispatchers.IO) {
        // A candidate matches only if it has a PDF file present on this device whose page-size
        // description equals the document's fingerprint.
        library.mergedBooks.filter { candidate ->
            val file = candidate.files.firstOrNull { it.format == BookFormat.pdf } ?: return@filter false
            val local = library.findLocalFile(candidate, file) ?: return@filter false
            PdfPageSizes.describePageSizes(local) == doc.fingerprint
        }
    }

    /**
     * Shares a PDF book through the link-sharing manager so it can be edited together;
     * returns the manager's result or a message telling why the book cannot be shared.
     */
    suspend fun editPdfPages(
        record: BookRecord,
        pages: List<Pair<Int, String>>,
        extra: Pair<Int, String>?,
    ): String? {
        val file = record.files.firstOrNull { it.format == BookFormat.pdf }
            ?: return localize("Only a PDF can be edited together here.")
        val local = library.findLocalFile(record, file)
            ?: return localize("The book's file is not on this device.")
        val sizes = withContext(Dispatchers.IO) { PdfPageSizes.readPageSizes(local) }
        // A null fingerprint means the page sizes could not produce one, which is reported as an
        // unreadable PDF.
        val fingerprint = MessageFingerprint.fingerprint(sizes)
            ?: return localize("The PDF could not be read.")
        val format = file.formatName.lowercase()
        val paper = paperTypeOf(library, record)
        // Books without a paper type are shared as plain PDFs; notebooks also send their paper
        // name and first page size.
        return if (paper == null) {
            readerHost.createPdfShare(
                record.key, format, record.title, fingerprint, sizes.size, pages, extra,
            )
        } else {
            // A notebook whose PDF yields no sizes falls back to a default page size.
            val pageSize = sizes.firstOrNull() ?: (595.28 to 841.89)
            readerHost.shareNotebook(
                record.key, format, record.title, paper.name, pageSize, sizes.size, pages, extra,
            )
        }
    }

    /** Runs [body] on the book with [bookKey]; true only if the book exists and [body] succeeds. */
    private suspend fun runWithRecord(bookKey: String, body: suspend (BookRecord) -> Unit): Boolean {
        val record = library.allBooks.firstOrNull { it.key == bookKey } ?: return false
        // Exceptions from body are caught and turned into false rather than rethrown.
        return runCatching { body(record) }.isSuccess
    }
}
