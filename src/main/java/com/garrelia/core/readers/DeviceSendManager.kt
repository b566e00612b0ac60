/*
 * Sends books to a user's other devices through a server and takes books that arrive from them,
 * keeping state (device lists, room limits, failed sends, send progress, the latest arrival) that
 * UI code reads after each onChanged call. A send first exports or copies the book into a fresh
 * "sent-" folder under the store's directory. uploadFile then checks room, hashes and uploads the
 * copy, and on failure records a NotSent entry that keeps the folder for a later resend. A receive
 * downloads into a fresh "arrived-" folder, checks the SHA-256, hands the file to the store and
 * records the arrival in DeviceBookMemory, whose setter reports every change to onMemoryChanged.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.DuplicateFinder
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * clientProvider is called anew on each use rather than captured, so signing out between calls
 * makes the network methods return early or fail; errorMessages builds a new formatter each time
 * it is used.
 */
class DeviceSendManager(
    private val clientProvider: () -> ReadersClient?,
    private val store: BookReader,
    initialMemory: DeviceBookMemory,
    private val onMemoryChanged: (DeviceBookMemory) -> Unit,
    private val errorMessages: () -> ReaderMessageFormatter = { ReaderMessageFormatter() },
) {
    // A failed send kept for retry. file is the path of the prepared copy inside its "sent-"
    // folder, which stays on disk until the entry is removed, resent successfully or cleared. id
    // is random per entry, and removeNotSent matches on it.
    data class NotSent(
        val id: String = UUID.randomUUID().toString(),
        val title: String,
        val authors: List<String>,
        val reason: String,
        val deviceNames: String,
        val targets: DeviceScope,
        val kind: DeviceBook.ExportScope,
        val file: String,
        val cover: ByteArray?,
        val at: Long = System.currentTimeMillis(),
    )

    // This class only adds entries at 0.0, keyed by a random id, and removes them when the send
    // ends; progress has an internal setter, so other code in the module can change fraction.
    data class SendProgress(val title: String, val fraction: Double)

    // Called after every runUpdate and by the setters of arrival and statusMessage; assigning a
    // new lambda replaces the previous listener.
    var onChanged: () -> Unit = {}

    var devices: List<DeviceBook> = emptyList()
        private set
    var otherDevices: List<DeviceBook> = emptyList()
        private set
    var room: DeviceBookRoom? = null
        private set
    var notSent: List<NotSent> = emptyList()
        private set
    // Holds a book id only while receiveBook is working on it: the id is added before the download
    // and removed in its finally block.
    var handledIds: Set<String> = emptySet()
        private set
    var progress: Map<String, SendProgress> = emptyMap()
        internal set
    var arrival: DeviceArrival? = null
        set(value) { field = value; onChanged() }
    var statusMessage: String? = null
        set(value) { field = value; onChanged() }

    // Every assignment, even a copy that changes nothing, is reported to onMemoryChanged; this
    // setter does not call onChanged.
    private var memory: DeviceBookMemory = initialMemory
        set(value) { field = value; onMemoryChanged(value) }

    val isAvailable: Boolean get() = memory.takesAtOnce
    val isReadersEnabled: Boolean get() = clientProvider() != null && ReadersRules.current.hasDeviceBookLimits
    val isStoreReady: Boolean get() = store.isReady()
    // The server's room value wins, then the rules value, then 8; with room null and
    // deviceBookHours null the result is 8. buildNotices shows this number as hours.
    val maxBooks: Int get() = room?.hours ?: (ReadersRules.current.deviceBookHours ?: 8)
    // With room null and deviceBooksMB null this is 10 * 1024 * 1024 = 10,485,760 bytes; 1024L
    // keeps the product in Long.
    val maxBytes: Long get() = room?.mostBytes ?: ((ReadersRules.current.deviceBooksMB ?: 10) * 1024L * 1024L)

    fun setAvailable(value: Boolean) { memory = memory.copy(takesAtOnce = value); onChanged() }

    // Runs the mutation, then publishes the change.
    internal fun runUpdate(block: () -> Unit) { block(); onChanged() }

    // Unlike refreshDevices, this throws an ApiException with code 401 when signed out and lets
    // DeviceApi errors propagate. Only room is stored; the device lists stay as they were.
    suspend fun fetchDevices(): DeviceBookDevices {
        val client = clientProvider() ?: throw ApiException(401, "signed_out",
            localized("Sign in to your Calibre Reader account first."))
        val result = DeviceApi.fetchDevices(client)
        runUpdate { room = result.room }
        return result
    }

    suspend fun refreshDevices() {
        if (!isReadersEnabled) return
        val client = clientProvider() ?: return
        // Any failure other than cancellation returns quietly and leaves the previous lists in
        // place; cancellation is rethrown so the coroutine still stops.
        val fetched = try { DeviceApi.fetchDeviceBooks(client) } catch (c: CancellationException) { throw c } catch (e: Exception) { return }
        runUpdate {
            devices = fetched.incoming
            otherDevices = fetched.outgoing
            room = fetched.room
        }
    }

    // The random suffix keeps concurrent sends apart, and the "sent-" prefix is what
    // removeNotSent, clearNotSent and cleanUpFiles check before deleting a folder.
    private fun createSentDir(): File = File(store.getFile(), "sent-" + UUID.randomUUID().toString()).also { it.mkdirs() }

    suspend fun sendBook(record: BookRecord, formats: List<String>, fullCopy: Boolean, scope: DeviceScope, deviceName: String): Boolean {
        // A store that is not ready is closed and the send fails without a status message.
        if (!store.isReady()) { store.close(); return false }
        val prepId = UUID.randomUUID().toString()
        // The entry is added before export and the same prepId is passed to uploadFile, so one
        // progress entry covers both phases; the finally block removes it on success, failure or
        // cancellation.
        runUpdate { progress = progress + (prepId to SendProgress(record.title, 0.0)) }
        try {
            // A cover that cannot be loaded becomes null instead of stopping the send.
            val cover = runCatching { store.loadBookBytes(record) }.getOrNull()
            val sentDir = createSentDir()
            val file = try {
                withProgress(
                    localized(
                        "Preparing “%1$@” for %2$@…",
                        record.title,
                        deviceName,
                    )
                ) {
                    store.exportBook(record, formats, fullCopy, sentDir)
                }
            } catch (e: CancellationException) {
                // The partly written folder is deleted before cancellation is rethrown; only other
                // errors set a status message.
                sentDir.deleteRecursively(); throw e
            } catch (e: Exception) {
                sentDir.deleteRecursively()
                val reason = e.message ?: localized("The book could not be prepared.")
                statusMessage = localized(
                    "“%1$@” was not sent: %2$@",
                    record.title,
                    reason,
                )
                return false
            }
            return uploadFile(file, DeviceBook.ExportScope.wholeBook, record.title, record.authors, cover, scope, deviceName, prepId)
        } finally {
            runUpdate { progress = progress - prepId }
        }
    }

    suspend fun sendFile(file: File, title: String, targets: DeviceScope, deviceNames: String): Boolean {
        if (!store.isReady()) { store.close(); return false }
        // The file name is checked before anything is copied. Unlike sendBook, the progress entry
        // is added only after the copy succeeds.
        if (!BookFormats.isSupportedFile(file.name)) {
            statusMessage = localized(
                "Only books can be sent to your devices (EPUB, PDF, MOBI, comics and the like), not sound, films, pictures or other files.",
            )
            return false
        }
        val sentDir = createSentDir()
        val destination = try {
            withContext(Dispatchers.IO) { file.copyTo(File(sentDir, file.name)) }
        } catch (e: Exception) {
            sentDir.deleteRecursively()
            statusMessage = localized(
                "“%1$@” was not sent: %2$@",
                title,
                (e.message ?: e::class.java.simpleName),
            )
            return false
        }
        val uploadId = UUID.randomUUID().toString()
        runUpdate { progress = progress + (uploadId to SendProgress(title, 0.0)) }
        return try {
            uploadFile(destination, DeviceBook.ExportScope.file, title, emptyList(), null, targets, deviceNames, uploadId)
        } finally {
            runUpdate { progress = progress - uploadId }
        }
    }

    private suspend fun uploadFile(file: File, kind: DeviceBook.ExportScope, title: String, authors: List<String>, cover: ByteArray?, targets: DeviceScope, deviceNames: String, progressId: String): Boolean {
        // Signed out returns false with no status message and no NotSent entry.
        val client = clientProvider() ?: return false
        val size = file.length()
        // With room known, any result of checkAddBytes other than Fits records a failure without
        // contacting the server; with room null the check is skipped.
        room?.checkAddBytes(size)?.let { limit ->
            if (limit != StorageCheck.Fits) {
                val message = errorMessages().formatRoomLimit(limit)
                return failSend(title, authors, deviceNames, targets, kind, file, cover, message)
            }
        }
        return try {
            val sha = withContext(Dispatchers.IO) { BookFormats.computeSha256(file) }
            val pending = DeviceApi.uploadBook(client, targets, kind, file.name, size, sha, title, authors, cover)
            val sent = withProgress(localized("Sending “%1\$@” to %2\$@…", title, deviceNames)) {
                DownloadTask(client, pending, file, this, progressId, size).run()
            }
            // Success deletes the whole "sent-" folder and drops any NotSent entry with this path,
            // which is how a successful resend clears its entry.
            withContext(Dispatchers.IO) { file.parentFile?.deleteRecursively() }
            removeNotSentByFile(file)
            statusMessage = localized(
                "“%1$@” is on its way to %2$@. It waits on the server until %3$@ at the latest, and leaves it as soon as it is taken.",
                title,
                deviceNames,
                errorMessages().formatTime(sent.expiresAtInstant),
            )
            store.setLocation(
                localized(
                    "“%1$@” sent to %2$@.",
                    title,
                    deviceNames,
                )
            )
            refreshDevices()
            true
        } catch (c: CancellationException) { throw c }
        catch (e: ApiException) {
            // Other codes refresh first, so formatSyncError sees the updated room. For
            // "device_books_need_support" the folder and entry are removed, the store is closed,
            // and the method returns false with no status message and no new entry.
            if (e.code != "device_books_need_support") refreshDevices()
            if (e.code == "device_books_need_support") {
                withContext(Dispatchers.IO) { file.parentFile?.deleteRecursively() }
                removeNotSentByFile(file); store.close()
                false
            } else {
                val message = errorMessages().formatSyncError(e, room)
                failSend(title, authors, deviceNames, targets, kind, file, cover, message)
            }
        }
        catch (e: Exception) {
            val reason = e.message ?: e::class.java.simpleName
            failSend(title, authors, deviceNames, targets, kind, file, cover, reason)
        }
    }

    // The new entry goes first and older entries with the same path are dropped, so a failed
    // resend replaces its entry. Example: [A(x), B(y)] failing on x again gives [new x, B]. The
    // file is left on disk for the next try.
    private fun failSend(title: String, authors: List<String>, deviceNames: String, targets: DeviceScope, kind: DeviceBook.ExportScope, file: File, cover: ByteArray?, reason: String): Boolean {
        runUpdate {
            notSent = listOf(
                NotSent(
                    title = title,
                    authors = authors,
                    reason = reason,
                    deviceNames = deviceNames,
                    targets = targets,
                    kind = kind,
                    file = file.path,
                    cover = cover,
                )
            ) + notSent.filter { it.file != file.path }
        }
        statusMessage = localized(
            "“%1$@” was not sent: %2$@",
            title,
            reason,
        )
        store.setLocation(statusMessage!!)
        return false
    }

    suspend fun resendNotSent(item: NotSent): Boolean {
        val file = File(item.file)
        // If the prepared copy is gone, the entry and its folder are dropped and the user must
        // send again from the book's page.
        if (!file.isFile) {
            removeNotSent(item)
            statusMessage = localized(
                "“%1$@” is no longer ready to send: send it again from its page.",
                item.title,
            )
            return false
        }
        // Refreshing first lets uploadFile check room against current limits. The old entry is not
        // removed here: success drops it by path, and failure replaces it by path with a new id.
        refreshDevices()
        val resendId = UUID.randomUUID().toString()
        runUpdate { progress = progress + (resendId to SendProgress(item.title, 0.0)) }
        return try {
            uploadFile(file, item.kind, item.title, item.authors, item.cover, item.targets, item.deviceNames, resendId)
        } finally {
            runUpdate { progress = progress - resendId }
        }
    }

    fun removeNotSent(item: NotSent) {
        runUpdate { notSent = notSent.filter { it.id != item.id } }
        val parent = File(item.file).parentFile
        // Only a parent folder named "sent-…" is deleted, so an entry whose path lies elsewhere
        // never removes another folder; deletion runs on the calling thread.
        if (parent != null && parent.name.startsWith("sent-")) parent.deleteRecursively()
    }

    private fun removeNotSentByFile(file: File) {
        runUpdate { notSent = notSent.filter { it.file != file.path } }
    }

    // Deletes every entry's "sent-" folder, resets device state and room, and empties told, so
    // buildNotices may announce waiting books again; handledIds and arrivals are kept.
    fun clearNotSent() {
        notSent.forEach { item ->
            File(item.file).parentFile?.let { dir -> if (dir.name.startsWith("sent-")) dir.deleteRecursively() }
        }
        runUpdate { devices = emptyList(); otherDevices = emptyList(); room = null; notSent = emptyList() }
        memory = memory.copy(told = emptyList())
    }

    fun cleanUpFiles() {
        // Deletes every "sent-" folder not named by a NotSent entry and every "arrived-" folder. A
        // send in progress has no entry yet and a receive in progress works in an "arrived-"
        // folder, so both would lose their files.
        val kept = notSent.mapNotNull { File(it.file).parentFile?.path }.toSet()
        store.getFile().listFiles()?.forEach { child ->
            val isSent = child.name.startsWith("sent-") && child.path !in kept
            val isArrived = child.name.startsWith("arrived-")
            if (isSent || isArrived) child.deleteRecursively()
        }
    }

    suspend fun acknowledgeBook(book: DeviceBook) {
        val client = clientProvider() ?: return
        // On failure the raw message, possibly null, becomes the status; the lists are refreshed
        // either way.
        try { DeviceApi.deleteBook(client, book.id) } catch (c: CancellationException) { throw c }
        catch (e: Exception) { statusMessage = e.message }
        refreshDevices()
    }

    suspend fun dismissBook(book: DeviceBook) {
        val client = clientProvider() ?: return
        // Same pattern as acknowledgeBook, but declines the book on the server.
        try { DeviceApi.declineBook(client, book.id) } catch (c: CancellationException) { throw c }
        catch (e: Exception) { statusMessage = e.message }
        refreshDevices()
    }

    suspend fun receivePendingBooks() {
        refreshDevices()
        // Automatic receiving happens only when takesAtOnce is set and the store is open. Books
        // already being handled, or for which seekTo(book.size) returns false, are skipped. The
        // loop walks the list read at its start, since receiveBook assigns a new list to devices.
        if (!isAvailable || !store.isOpen()) return
        for (book in devices) {
            if (book.id in handledIds) continue
            if (!store.seekTo(book.size)) continue
            receiveBook(book, fromBackground = true)
        }
    }

    suspend fun receiveBook(book: DeviceBook, fromBackground: Boolean = false) {
        val client = clientProvider() ?: return
        if (book.id in handledIds) return
        // No suspension point lies between the check and the add, so a second call for the same id
        // that starts before this one finishes returns at the check.
        runUpdate { handledIds = handledIds + book.id }
        val dir = File(store.getFile(), "arrived-" + UUID.randomUUID().toString())
        try {
            val file = File(dir, BookFormats.sanitizeFileName(book.name, book.kind))
            DeviceApi.downloadBookFile(client, book.id, file)
            val sha = withContext(Dispatchers.IO) { BookFormats.computeSha256(file) }
            // A mismatch goes to the catch block, which shows a message unless called from the
            // background; the finally block still deletes the download.
            if (sha != book.sha256) throw IncompleteBookException(localized("The book did not arrive whole. Try again."))
            val id = store.readText(file)
            val current = DeviceArrival(book.id, id, book.title, book.authors, book.from.device, System.currentTimeMillis())
            // Arrivals are remembered for 30 days.
            val cutoff = System.currentTimeMillis() - 2592000000L
            // The new arrival goes first, any earlier record with the same server id is dropped,
            // and records older than the cutoff are pruned; told keeps only its 200 most recent
            // ids, so a 201st id drops the oldest.
            memory = memory.copy(
                arrivals = (listOf(current) + memory.arrivals.filter { it.serverID != book.id })
                    .filter { it.at > cutoff },
                told = (memory.told + book.id).takeLast(200),
            )
            // A failure to mark the book taken is ignored, and the book is still removed from the
            // local list.
            runCatching { DeviceApi.markTaken(client, book.id, book.sha256) }
            runUpdate { devices = devices.filter { it.id != book.id } }
            arrival = current
            store.setLocation(
                localized(
                    "“%1$@” came from your %2$@.",
                    book.title,
                    book.from.device,
                )
            )
            refreshDevices()
        } catch (c: CancellationException) { throw c }
        catch (e: Exception) {
            if (!fromBackground) {
                val message = e.message ?: e::class.java.simpleName
                statusMessage = localized(
                    "“%1$@” could not be taken: %2$@",
                    book.title,
                    message,
                )
            }
            refreshDevices()
        } finally {
            // Runs on success, failure and cancellation, after store.readText has read the file.
            withContext(Dispatchers.IO) { dir.deleteRecursively() }
            runUpdate { handledIds = handledIds - book.id }
        }
    }

    suspend fun buildNotices(): List<ReadersNotice> {
        refreshDevices()
        // Books are marked told before their notices are built, so each produces at most one
        // notice unless told is cleared or its id falls out of the 200 kept.
        val fresh = devices.filter { it.id !in memory.told }
        if (fresh.isEmpty()) return emptyList()
        memory = memory.copy(told = (memory.told + fresh.map { it.id }).takeLast(200))
        return fresh.map { book ->
            val from = book.from.device.ifEmpty { localized("Other Device") }
            val bookHours = maxBooks
            // maxBooks picks singular or plural wording; a value of 1 gives the "1 hour" text.
            val body = if (bookHours == 1) {
                localized(
                    "“%1\$@” waits on the server for up to 1 hour. Open Calibre Reader to take it.",
                    book.title,
                )
            } else {
                localized(
                    "“%1\$@” waits on the server for up to %2\$@ hours. Open Calibre Reader to take it.",
                    book.title,
                    bookHours,
                )
            }
            ReadersNotice(mapOf(
                "kind" to "deviceBook", "deviceBook" to book.id,
                "title" to localized("A Book from Your %1\$@", from),
                "body" to body,
            ))
        }
    }

    // Matches itemID, the value store.readText returned, not the server id.
    fun findArrival(id: String): DeviceArrival? = memory.arrivals.firstOrNull { it.itemID == id }

    // Titles are compared after DuplicateFinder.normalizeTitle and authors trimmed and lowercased;
    // an arrival without authors matches any record with the same title, and the first match in
    // list order wins.
    fun findMatchingBook(arrival: DeviceArrival, in_: List<BookRecord>): BookRecord? {
        val key = DuplicateFinder.normalizeTitle(arrival.title)
        val authors = arrival.authors.map { it.trim().lowercase() }.toSet()
        return in_.firstOrNull { record ->
            DuplicateFinder.normalizeTitle(record.title) == key &&
                (authors.isEmpty() || record.authors.any { it.trim().lowercase() in authors })
        }
    }

    fun removeArrival(arrival: DeviceArrival) {
        memory = memory.copy(arrivals = memory.arrivals.filter { it.serverID != arrival.serverID })
        // The current arrival is cleared only if it is the one removed; onChanged is called anyway
        // because memory changed.
        if (this.arrival?.serverID == arrival.serverID) this.arrival = null
        onChanged()
    }

    // Runs the work under the store's progress tracker when there is one and it yields a result;
    // otherwise runs the work directly.
    private suspend fun <T> withProgress(label: String, work: suspend () -> T): T {
        val tracker = store.getSettings()
        if (tracker != null) {
            // A null result from tracker.run falls through to running the work directly.
            tracker.run(label) { work() }?.let { return it }
        }
        return work()
    }
}
