/*
 * Connects the library controller to a club reading manager. The manager gets a repository that
 * finds on-disk copies of books by a title-and-author key, parses their chapter indexes off the
 * main thread and serves their notes. Reading memory is loaded from a JSON file in the state
 * directory when the store is built, and saved back through the manager's callback. Each manager
 * change bumps a Compose counter that getNotes reads, so readers of notes recompose. Chapter
 * loading prefers a reflowable copy over a PDF and exports a copy that is not on disk.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.readers.BookKeyBuilder
import com.garrelia.core.readers.ChapterIndex
import com.garrelia.core.readers.ClubBook
import com.garrelia.core.readers.ClubCopyKey
import com.garrelia.core.readers.ClubReadingManager
import com.garrelia.core.readers.ClubReadingMemory
import com.garrelia.core.readers.ReaderRepository
import com.garrelia.core.readers.ReadersClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClubReadingStore(private val bookSource: LibraryController) {

    private val memoryStore = JsonFileStore(
        file = File(AppDirectories.stateDir, "club-reading.json"),
        serializer = ClubReadingMemory.serializer(),
        fallback = { ClubReadingMemory() },
    )
    /**
     * Compose state that only the manager's onChanged callback changes. Its value matters only as
     * a change signal.
     */
    var refreshCount by mutableIntStateOf(0)
        private set
    private val documentCache = mutableMapOf<ClubCopyKey, ChapterIndex?>()

    val readersSession: ClubReadingManager = ClubReadingManager(
        clientProvider = { createClient() },
        userIdProvider = { currentUserId() },
        noteSource = object : ReaderRepository {
            // Only records whose built key equals the query exactly are kept. Each such record
            // yields one key per file that has a format and is found on disk. distinct drops the
            // repeat when a record has two files of the same format, e.g. two EPUB files give one
            // EPUB key.
            override fun searchBooks(query: String): List<ClubCopyKey> {
                return bookSource.allBooks
                    .filter { BookKeyBuilder.buildKey(it.title, it.authors) == query }
                    .flatMap { record ->
                        record.files.mapNotNull { file ->
                            val format = file.format ?: return@mapNotNull null
                            if (bookSource.findLocalFile(record, file) == null) {
                                return@mapNotNull null
                            }
                            ClubCopyKey(record.key, format)
                        }
                    }
                    .distinct()
            }

            override suspend fun fetchDetails(key: ClubCopyKey): ChapterIndex? {
                // A cached null is not returned here, so a copy that failed to parse is parsed
                // again on the next call.
                documentCache[key]?.let { return it }
                // The record is found by the key's listID and the file by the first match on
                // format. A missing record, file or local copy gives null without touching the
                // cache.
                val record = bookSource.allBooks.firstOrNull { it.key == key.listID } ?: return null
                val file = record.files.firstOrNull { it.format == key.format } ?: return null
                val local = bookSource.findLocalFile(record, file) ?: return null
                val index = withContext(Dispatchers.IO) {
                    // PDF failures are turned into null by runCatching. Other formats give null
                    // when openReader returns none.
                    if (key.format == BookFormat.pdf) {
                        runCatching { PdfDocument.open(local).use { ChapterIndex.fromSections(it) } }.getOrNull()
                    } else {
                        // The reader is closed in the finally block, so this runs even when
                        // building the index throws.
                        openReader(local, key.format, record.title)
                            ?.let { opened -> try { ChapterIndex.fromBook(opened) } finally { opened.close() } }
                    }
                }
                // Keeps only a few parsed documents around.
                if (documentCache.size >= 3) documentCache.clear()
                // Because of the clear above, the cache never holds more than three entries. A
                // fourth key empties it first.
                documentCache[key] = index
                return index
            }

            override fun loadNotes(key: ClubCopyKey): List<ReadingNote> {
                return bookSource.getNotes(key.listID, key.format)
            }
        },
        scope = bookSource.scope,
        memory = memoryStore.load(),
        onMemoryChanged = ::saveMemory,
        onChanged = { refreshCount += 1 },
    )

    /**
     * The key is built from the record key and format, the same shape searchBooks produces.
     */
    fun getNotes(record: BookRecord, format: BookFormat): List<ReadingNote> {
        // Read so that observers are refreshed when the notes change.
        refreshCount
        return readersSession.getNotesFor(ClubCopyKey(record.key, format))
    }

    /**
     * The copy of [record] to read: a reflowable copy (EPUB, KEPUB, MOBI or
     * AZW3) that is on disk first, then any reflowable copy, then a PDF.
     */
    fun pickBookFile(record: BookRecord): BookFile? {
        val preferred = record.files.filter {
            it.format in setOf(BookFormat.epub, BookFormat.kepub, BookFormat.mobi, BookFormat.azw3)
        }
        // Example: files [PDF, EPUB not on disk, MOBI on disk] give the MOBI. With the MOBI also
        // missing they give the EPUB.
        return preferred.firstOrNull { bookSource.findLocalFile(record, it) != null }
            ?: preferred.firstOrNull()
            ?: record.files.firstOrNull { it.format == BookFormat.pdf }
    }

    /**
     * A book with an off-disk EPUB and an on-disk PDF gives false, because pickBookFile still
     * picks the EPUB.
     */
    fun hasReadableFile(record: BookRecord): Boolean {
        val file = pickBookFile(record)
        return file != null && bookSource.findLocalFile(record, file) != null
    }

    /**
     * Chapters of [record] from its readable copy, exported first when it is
     * not on disk. [ClubBook.sampleChapters] when [noChapters] is set, when
     * the chapters can't be read, for a PDF-only book whose copy can't be had
     * and for a book with only PDF or plain text copies; null when there is no
     * readable copy at all or a reflowable copy can't be had.
     */
    suspend fun loadChapters(
        record: BookRecord,
        noChapters: Boolean,
        onProgress: (Double) -> Unit,
    ): List<ClubBook.Chapter>? {
        if (noChapters) return ClubBook.sampleChapters()
        val preferred = record.files.filter {
            it.format in setOf(BookFormat.epub, BookFormat.kepub, BookFormat.mobi, BookFormat.azw3)
        }
        val pdfFile = record.files.firstOrNull { it.format == BookFormat.pdf }
        // A missing PDF is exported with progress reported. If the export also fails, the result
        // is sample chapters rather than null.
        if (preferred.isEmpty() && pdfFile != null) {
            val local = bookSource.findLocalFile(record, pdfFile)
                ?: bookSource.exportBookFile(record, pdfFile, onProgress)
                ?: return ClubBook.sampleChapters()
            return withContext(Dispatchers.IO) {
                runCatching { PdfDocument.open(local).use { ChapterIndex.chaptersFromSections(it) } }.getOrNull()
            } ?: ClubBook.sampleChapters()
        }
        val bookFile = preferred.firstOrNull { bookSource.findLocalFile(record, it) != null }
            ?: preferred.firstOrNull()
            ?: return if (record.files.any { it.format == BookFormat.pdf || it.format == BookFormat.txt }) {
                ClubBook.sampleChapters()
            } else {
                null
            }
        val local = bookSource.findLocalFile(record, bookFile)
            ?: bookSource.exportBookFile(record, bookFile, onProgress)
            ?: return null
        return withContext(Dispatchers.IO) {
            // The format is not null because the filter kept only files whose format is in the
            // reflowable set.
            openReader(local, bookFile.format!!, record.title)
                ?.let { opened -> try { ChapterIndex.chaptersFromBook(opened) } finally { opened.close() } }
        } ?: ClubBook.sampleChapters()
    }

    private fun createClient(): ReadersClient {
        return bookSource.navigationState.client
    }

    /**
     * A user still held while signed out gives null, so the manager sees no user.
     */
    private fun currentUserId(): Int? {
        val signedInUser = bookSource.navigationState.user ?: return null
        return if (bookSource.navigationState.isSignedIn) signedInUser.id else null
    }

    private fun saveMemory(memory: ClubReadingMemory) {
        memoryStore.save(memory)
    }
}
