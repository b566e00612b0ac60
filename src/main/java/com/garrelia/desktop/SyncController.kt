package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ReadingProgress
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.BookRef
import com.garrelia.core.readers.PlaceSyncMemory
import com.garrelia.core.readers.ProgressRepository
import com.garrelia.core.readers.ProgressRecorder
import com.garrelia.core.readers.ProgressSyncState
import com.garrelia.core.readers.ReaderType
import com.garrelia.core.readers.ReadersLibrary
import com.garrelia.core.readers.ReadersSync
import com.garrelia.core.readers.SyncApi
import com.garrelia.core.readers.SyncFileHashes
import com.garrelia.core.readers.SyncHeld
import com.garrelia.core.readers.SupportGate
import com.garrelia.core.readers.SyncState
import com.garrelia.core.readers.SyncWorker
import com.garrelia.core.readers.VocabularySync
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Keeps the held books' reading places and notes in step with the Readers
// sync service, and mirrors the sync's state for the views.
class SyncController(private val app: AppState) {
    private val memoryStore = JsonFileStore(
        File(AppDirectories.stateDir, "place-sync.json"),
        PlaceSyncMemory.serializer(),
        { PlaceSyncMemory() },
    )
    // Hashes of the local book files, kept on disk between runs.
    private val fileHashes = SyncFileHashes(File(AppDirectories.stateDir, "sync-file-hashes.json"))
    private val memoryState = mutableStateOf(memoryStore.load())
    private val runningState = mutableStateOf(false)
    private val statusMessage = mutableStateOf<String?>(null)
    private val detailMessage = mutableStateOf<String?>(null)
    private val errorText = mutableStateOf<String?>(null)
    private val syncStateValue = mutableStateOf<SyncState?>(null)
    // Set once the window has opened; flushes wait for it.
    private var active = false
    // The saved progress sync state, read at start and rewritten after changes.
    private val progressFile = File(AppDirectories.stateDir, "progress-in-step.json")
    private var saveJob: Job? = null
    /**
     * progressSync is built before syncWorker. Its onSynced lambda reads syncWorker only when it
     * is called, after construction has finished.
     */
    val progressSync = ProgressRecorder(SyncCallbacks(), loadInitialProgress(), ::saveProgressSoon, deviceName).also { it.setOnSynced { syncWorker.start() } }
    val syncWorker: SyncWorker = SyncWorker(
        app.scope,
        { app.navigationState.isSignedIn && canSyncNow() && progressSync.syncSettings.hasAny },
        { memory.lastRun },
    ) { runSync(true) }
    /**
     * This must come after progressSync is built, because it reads progressSync.syncSettings for
     * its first value.
     */
    private val progressState = mutableStateOf(progressSync.syncSettings)

    var memory by memoryState
        private set
    var running by runningState
        private set
    var status by statusMessage
        private set
    var detail by detailMessage
        private set
    var error by errorText

    var syncState by syncStateValue

    var progressSettings by progressState
        private set

    private fun saveMemory(memory: PlaceSyncMemory) {
        // The views see the change before it is written to disk.
        this.memory = memory
        memoryStore.save(memory)
    }

    /**
     * True when this account's support allows a pass now: its own support, else the sync state,
     * then the signed word on the support or the state, checked on this computer.
     */
    fun canSyncNow(): Boolean {
        // With no known sync state, no pass may run.
        val sync = syncState ?: return false
        val user = app.navigationState.user
        return SupportGate.canSync(user?.id, user?.support, sync) == true
    }

    /** True when the sync state is known and not unlocked. */
    fun isLocked(): Boolean {
        val state = syncState
        return state != null && !state.unlocked
    }

    /** Whether the book with this key takes part in the sync. */
    fun isSyncEnabled(key: String): Boolean = !memory.off.contains(key)

    fun setSyncEnabled(enabled: Boolean, key: String) {
        // Set plus and minus make repeat calls harmless: excluding an excluded key or including an
        // included one changes nothing.
        saveMemory(memory.copy(off = if (enabled) memory.off - key else memory.off + key))
    }

    fun setSyncAtStart(enabled: Boolean) {
        saveMemory(memory.copy(atStart = enabled))
    }

    fun includeAllBooks() {
        saveMemory(memory.copy(off = emptySet()))
    }

    suspend fun refreshSyncState() {
        if (!app.navigationState.isSignedIn) return
        // Any failure leaves syncState null, which makes canSyncNow false and isLocked false.
        syncState = runCatching { SyncApi.getSyncState(app.navigationState.client) }.getOrNull()
    }

    /** Clears this account's sync data on the server and starts again. */
    suspend fun clearSync() {
        try {
            SyncApi.clearSync(app.navigationState.client)
            // The cursor and push mark go back to 0 only after the server clear succeeds. If it
            // throws, the memory is left as it was.
            saveMemory(memory.copy(cursor = 0, pushedAt = 0))
            refreshSyncState()
        } catch (e: Exception) {
            error = e.message
        }
    }

    fun open() {
        if (!app.navigationState.isSignedIn) return
        app.scope.launch {
            refreshSyncState()
            if (memory.atStart && canSyncNow()) runSync()
            // This is set only after the start pass, so flushes asked for during opening are
            // dropped rather than racing it.
            active = true
        }
    }

    /**
     * Syncs now. [auto] true is the quiet pass started by [syncWorker]
     * (it skips when sync may not run and keeps errors to itself), false
     * is the window's button (shows its own errors). Passes run one at a
     * time through [syncWorker].
     */
    suspend fun runSync(auto: Boolean = false) {
        if (!app.navigationState.isSignedIn) return
        // Quiet passes end here when sync may not run. Button passes go on and let the server
        // refuse with its own error.
        if (auto && !canSyncNow()) return
        syncWorker.runExclusive {
            // The check is repeated inside runExclusive, because waiting behind another pass can
            // outlast a sign-out.
            if (!app.navigationState.isSignedIn) return@runExclusive
            running = true
            if (!auto) error = null
            try {
                refreshSyncState()
                // Each device's name, for the places it sent.
                progressSync.setDeviceNames((syncState?.devices ?: emptyList()).associate { it.device to it.name })
                val result = ReadersSync(app.navigationState.client, deviceName).sync(
                    SyncStoreAdapter(),
                    memory,
                    { saveMemory(it) },
                    { text, _ -> if (!auto) status = Localizer.localize(text) },
                    app.navigationState.user?.id,
                    progressSync,
                )
                // A quiet pass that moved nothing keeps the last readout.
                if (!auto || result.sent + result.taken > 0) {
                    var summary = Localizer.localize("%1\$@ sent, %2\$@ taken in.", result.sent, result.taken)
                    // The server room is full: the rest waits for the named devices.
                    if (result.full) {
                        // With no device names given, a generic phrase fills the sentence.
                        val names = result.waitingFor.ifEmpty { listOf(Localizer.localize("your other devices")) }
                        summary += " " + Localizer.localize("The room kept for you is full until %1\$@ take what they have not had yet: the rest is sent then.", names.joinToString(", "))
                    }
                    detail = summary
                }
                refreshSyncState()
            } catch (e: ApiException) {
                if (auto) {
                    if (e.code == "sync_needs_unlock") {
                        // A quiet pass shows no message for a locked sync, but still marks the
                        // state as locked so the views can show it.
                        syncState = (syncState ?: SyncState()).copy(unlocked = false)
                    }
                } else {
                    showError(e)
                }
            } catch (e: Exception) {
                // An exception with no message shows its class name, so the error line is never
                // left blank.
                if (!auto) error = e.message ?: e::class.simpleName
            } finally {
                running = false
                // The progress line is cleared however the pass ends, while detail keeps the last
                // summary.
                status = null
            }
        }
    }

    fun setSendProgress(enabled: Boolean) {
        progressSync.setSyncEnabled(enabled)
        progressSettings = progressSync.syncSettings
    }

    fun setReceiveProgress(enabled: Boolean) {
        progressSync.setAutoSync(enabled)
        progressSettings = progressSync.syncSettings
    }

    /**
     * Before open() has finished, this does nothing.
     */
    fun flush() { if (active) syncWorker.flush() }

    /** Whether sync may run now for the signed-in account. */
    val isSyncReady: Boolean
        get() = app.navigationState.isSignedIn && canSyncNow()

    /** Writes the progress sync state shortly after the last change, replacing the file in one move. */
    private fun saveProgressSoon(state: ProgressSyncState) {
        // Each change cancels the pending write, so a burst of changes costs one write, 300 ms
        // after the last of them.
        saveJob?.cancel()
        saveJob = app.scope.launch(Dispatchers.IO) {
            delay(300)
            runCatching {
                progressFile.parentFile?.mkdirs()
                // The state is written to a side file and then moved over the old one. A failed
                // write leaves the previous file whole, and runCatching drops the error.
                val temp = File(progressFile.path + ".new")
                temp.writeText(ProgressSyncState.toJson(state))
                Files.move(temp.toPath(), progressFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    /** Shows a sync refusal; a locked sync gets its own message. */
    fun showError(e: ApiException) {
        if (e.code == "sync_needs_unlock") {
            error = Localizer.localize("Keeping places and notes in step between your devices is for supporters, with 10 MB kept for you on the server (Support Calibre Reader).")
            syncState = (syncState ?: SyncState()).copy(unlocked = false)
        } else error = e.message
    }

    /** This machine's name as other devices show it: the host name, else the OS name. */
    private val deviceName: String
        get() = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: System.getProperty("os.name") ?: "Computer"

    /**
     * A missing or unreadable file starts from an empty ProgressSyncState rather than failing
     * construction.
     */
    private fun loadInitialProgress(): ProgressSyncState = runCatching { ProgressSyncState.fromJson(progressFile.readText()) }.getOrElse { ProgressSyncState() }

    /** The held books' files, places and notes, as the place sync reads and writes them. */
    private inner class SyncStoreAdapter : ProgressRepository {
        override val wordSync: VocabularySync get() = app.vocabulary

        override suspend fun getBooks(): List<SyncHeld> = withContext(Dispatchers.IO) {
            // Every file of the included books that has a local copy, a
            // format and a hash.
            app.mergedBooks
                .filter { isSyncEnabled(it.key) }
                .flatMap { book ->
                    book.files.filter { !it.isCalibreHighlights }.mapNotNull { file ->
                        val local = app.findLocalFile(book, file) ?: return@mapNotNull null
                        // Files with no format or no computable hash are left out of the sync.
                        val format = file.format ?: return@mapNotNull null
                        val sha256 = fileHashes.fileSha256(local) ?: return@mapNotNull null
                        SyncHeld(book.key, format, file.formatName, BookRef(app.libraryName(book), sha256, book.title))
                    }
                }
        }

        override fun getProgress(held: SyncHeld): ReadingProgress? = app.readingProgress(held.bookId, held.formatName)

        override fun saveProgress(held: SyncHeld, progress: ReadingProgress) {
            app.saveReadingPlace(
                held.bookId,
                ReadingPlace(progress.page, -1, progress.fraction ?: 0.0, progress.updatedAt, progress.scroll, held.formatName),
            )
        }

        override fun getNotes(held: SyncHeld): List<ReadingNote> = app.notes(held.bookId, held.format)

        /** Each note's own timestamps. */
        override fun getTimestamps(held: SyncHeld): Map<String, Long> = app.notesTime(held.bookId, held.format)

        override fun addNote(held: SyncHeld, note: ReadingNote) {
            app.replaceNote(note)
        }

        override fun removeNote(held: SyncHeld, key: String) {
            app.removeNoteByKey(held.bookId, key)
        }
    }

    /** The app's books and reading places, as the progress sync reads and writes them. */
    private inner class SyncCallbacks : ReadersLibrary {
        /**
         * This is null when signed out, even if a user is still cached.
         */
        fun currentUserId(): Int? = if (app.navigationState.isSignedIn) app.navigationState.user?.id else null

        /**
         * When keys repeat, only the first book for each key is kept.
         */
        override val books: List<BookRecord> get() = app.allBooks.distinctBy { it.key }

        override fun isDownloaded(book: BookRecord): Boolean = this@SyncController.isSyncEnabled(book.key)

        override fun getProgress(book: BookRecord, file: BookFile): ReadingProgress? = app.readingProgress(book.key, file.formatName)

        override fun setProgress(book: BookRecord, file: BookFile, progress: ReadingProgress) {
            app.saveReadingPlace(
                book.key,
                ReadingPlace(
                    progress.page,
                    -1,
                    progress.fraction ?: 0.0,
                    progress.updatedAt,
                    progress.scroll,
                    file.formatName,
                ),
            )
        }

        override fun allowsFormat(book: BookRecord, file: BookFile): Boolean {
            val place = app.readingPlace(book)
            // With no place, or one never moved, incoming progress may always be installed.
            if (place == null || place.untouched) return true
            // A place read in another format does not take this file's progress.
            return app.getReadingPlace(book, file) != null
        }

        override fun getRevision(book: BookRecord, kind: ReaderType): Long? {
            // The place's own write time, when one is set.
            val mark = app.readingPlace(book)
            // A write time of 0 or less counts as no revision.
            return (mark?.at?.takeIf { it > 0 })
        }

        override fun setLastModified(book: BookRecord, at: Long) {
            app.saveReadingPlace(book.key, (app.readingPlace(book) ?: ReadingPlace()).copy(fraction = 1.0, at = at, untouched = false))
        }

        override fun deleteBook(book: BookRecord) {
            app.markUnread(book.key)
        }

        // When the book with this id was finished here: the time of its place read to the end.
        override fun findBookId(ffi: String): Long? =
            app.allBooks.firstOrNull { it.id == ffi }?.let { app.readingPlace(it) }?.takeIf { it.fraction >= 1.0 }?.at

        override fun isLocked(book: BookRecord): Boolean = app.currentItem?.book?.key == book.key

        /** Held for real: a local book, or one with any file still here. */
        override fun isArchived(book: BookRecord): Boolean = book.isLocal || book.files.any { app.findLocalFile(book, it) != null }

        /** How many books the library holds. */
        override val bookCount: Int get() = books.size

        /**
         * The notes revision is bumped at both ends of a pass, so views reload notes changed
         * during it.
         */
        override fun onSyncStart() {
            app.bumpNotesRevision()
        }

        override fun onSyncEnd() {
            app.bumpNotesRevision()
        }
    }
}
