package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Keeps the Readers loans of this device: syncs the loan lists, sends and receives loaned
 * books, places received books in the library and takes them back when their loan ends.
 */
class LoanSyncManager(
    private val clientProvider: () -> ReadersClient,
    private val storage: TransferService,
    private val scope: CoroutineScope,
    initialMemory: LoanMemory,
    private val onMemoryChanged: (LoanMemory) -> Unit,
    var onChanged: () -> Unit = {},
) {
    /** The lists synced from Readers, or null before the first sync. */
    var loans: ReadersLoans? = null
        private set

    /** The live loan downloads, by loan id. */
    val tasks = ConcurrentHashMap<Int, DirectTransfer>()

    /** The loan ids whose send is being prepared. */
    val pendingIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** The loan errors still to show, by loan id. */
    val errors = ConcurrentHashMap<Int, String>()

    /** How far each link download has come, as a fraction by loan id. */
    val progress = ConcurrentHashMap<Int, Double>()

    /** Receives the messages meant for the user. */
    var notifier: (String) -> Unit = {}

    /** The retry delay given to each new download. */
    private var progressIntervalMs: Long = 800L

    /** The loan ids whose finished download has already been handed on, so it happens once. */
    private val queuedIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    // Change memory only through replace, so every change is also passed to onMemoryChanged.
    private var memory: LoanMemory = initialMemory

    /* ---------- finders ---------- */

    fun findLoan(id: Int?): ReadersLoan? {
        if (id == null) return null
        val loans = loans ?: return null
        return (loans.lent + loans.borrowed).firstOrNull { it.id == id }
    }

    fun findBorrowedBook(bookId: String): BorrowedBook? =
        memory.borrowed.firstOrNull { it.bookID == bookId && bookId.isNotEmpty() }

    /** The library id of a loan's book once its file has been placed, or null. */
    fun findOpenBookTitle(loanId: Int): String? =
        memory.borrowed.firstOrNull { it.loanID == loanId && it.waiting == null }
            ?.bookID?.takeIf { it.isNotEmpty() }

    /** The path of a loan's received book that is still waiting to be placed. */
    fun findBookPath(loanId: Int): String? =
        memory.borrowed.firstOrNull { it.loanID == loanId }
            ?.waiting

    fun getPagesFor(loanId: Int): List<String>? = memory.lendFormats[loanId]

    /** A person's accepted loans, lent and borrowed. */
    fun loansOfPerson(personId: Int): List<ReadersLoan> {
        val loans = loans ?: return emptyList()
        return (loans.lent + loans.borrowed)
            .filter { it.friend?.id == personId && it.status == "accepted" }
    }

    /** Stores the files to send for a loan. */
    fun savePages(list: List<String>, loanId: Int) {
        // This replaces any list already stored for the loan.
        replace { it.copy(lendFormats = it.lendFormats + (loanId to list)) }
    }

    /** Whether a loan is still under way: a send waiting, a download running, or an open loan on Readers. */
    fun hasPendingWork(): Boolean {
        if (memory.sendsWhenTaken.isNotEmpty()) return true
        // A task counts as work until it is Done or Failed.
        if (tasks.values.any {
                it.state != DirectTransfer.ConnectionState.Done && it.state !is DirectTransfer.ConnectionState.Failed
            }
        ) return true
        val loans = loans ?: return false
        return (loans.lent + loans.borrowed).any {
            it.status in setOf("requested", "offered", "accepted", "later", "linked")
        }
    }

    /* ---------- sync ---------- */

    /**
     * Pulls the loan lists from Readers, then takes back finished or expired borrowed books
     * and continues the sends of accepted loans.
     */
    suspend fun syncLoans() {
        // A failed fetch keeps the previous lists and skips the expiry and resume steps.
        val found = runCatching { fetchLoans(clientProvider()) }.getOrNull() ?: return
        loans = found
        onChanged()
        // The expiry check and resume both read the lists that were just stored, so they must come
        // after the assignment.
        checkExpired()
        resumeLoans()
    }

    /** Asks a person to lend a book, then syncs the lists again. */
    suspend fun requestLoan(
        bookId: String,
        title: String,
        person: ReadersPerson,
    ): Boolean {
        if (runReporting { createLoan(clientProvider(), person.id, bookId) } == null) return false
        notifier(
            "Asked ${person.name} to lend you “$title”: the request is in your chat with ${person.name}, where the answer comes.",
        )
        syncLoans()
        return true
    }

    /**
     * Offers one of one's own books to one friend. The new loan is kept as one to send once
     * taken, together with the files to send if they are given.
     */
    suspend fun offerBook(
        bookId: String,
        title: String,
        list: List<String>,
        person: ReadersPerson,
        expiryDays: Int?,
        tags: List<SettingsTab> = emptyList(),
        formats: List<String>? = null,
    ): Boolean {
        val offered = runReporting {
            offerLoan(
                clientProvider(),
                person.id,
                bookId,
                title,
                list,
                expiryDays,
                tags,
            )
        } ?: return false
        replace { current ->
            current.copy(
                sendsWhenTaken = current.sendsWhenTaken + offered.id,
                lendFormats = if (formats != null) current.lendFormats + (offered.id to formats) else current.lendFormats,
            )
        }
        notifier("Offered “$title” to ${person.name}.")
        syncLoans()
        return true
    }

    /** Answers a lend request: stores the files to send and proposes the loan back. */
    suspend fun sendOffer(loan: ReadersLoan, days: Int?, tags: List<SettingsTab>, file: List<String>?) {
        // The files are stored before the accept and stay stored even if it fails.
        file?.let { savePages(it, loan.id) }
        if (runReporting { acceptLoanWithOptions(clientProvider(), loan.id, days, tags) } == null) return
        syncLoans()
    }

    /** Accepts a loan offer on Readers, syncs, and opens the loan's download. */
    suspend fun handleAccepted(loan: ReadersLoan) {
        val accepted = runReporting { acceptLoan(clientProvider(), loan.id) } ?: return
        syncLoans()
        // The synced copy is preferred. The accepted answer is used when the loan is not in the
        // fresh lists.
        val fresh = findLoan(accepted.id) ?: accepted
        openLoanDownload(fresh)
    }

    /** Starts, or restarts, the download of a borrowed loan's file. */
    fun openLoanDownload(loan: ReadersLoan) {
        // Only the borrowing side of an accepted loan downloads.
        if (loan.isLender || loan.status != "accepted") return

        val existing = tasks[loan.id]
        // A known task is restarted instead of starting a second download to a new file.
        if (existing != null) {
            existing.startConnecting()
            return
        }

        // The random part keeps a new download from reusing an earlier file name for the same
        // loan.
        val file = File(storage.storageDir, "Loan-${loan.id}-${UUID.randomUUID()}")
        val service = ClientSignalSource(clientProvider, loan.id)
        startDownload(DirectTransfer(service, ListenerPeerRef(storage), scope, null, file), loan)
    }

    /** Links a loan under the given name, then syncs again. */
    suspend fun renameBookOf(loan: ReadersLoan, name: String) {
        runReporting { linkLoan(clientProvider(), loan.id, name.trim()) }
        syncLoans()
    }

    /* ---------- control ---------- */

    /** Returns a borrowed book on Readers and takes it back from this device. */
    suspend fun returnBookById(loanId: Int) {
        val book = memory.borrowed.firstOrNull { it.loanID == loanId } ?: return
        // If the return fails on Readers, the book stays on this device.
        runReporting { returnLoan(clientProvider(), loanId) } ?: return
        // Passing false skips the "taken back" notice, since the user returned the book.
        expireLoan(book, returnedBook = false)
        syncLoans()
    }

    /** Ends a lent loan on Readers. */
    suspend fun returnLoan(loan: ReadersLoan) {
        runReporting { returnLoan(clientProvider(), loan.id) }
        syncLoans()
    }

    suspend fun cancelLoan(loan: ReadersLoan) {
        runReporting { cancelLoan(clientProvider(), loan.id) }
        syncLoans()
    }

    suspend fun declineLoan(loan: ReadersLoan) {
        runReporting { declineLoan(clientProvider(), loan.id) }
        syncLoans()
    }

    /* ---------- downloads ---------- */

    /**
     * Prepares the files of an accepted loan this device lends and starts sending them.
     * A loan whose send is already running or being prepared is left alone.
     */
    suspend fun acceptLoan(loan: ReadersLoan) {
        val existing = tasks[loan.id]
        if (existing != null) {
            existing.startConnecting()
            return
        }
        if (!loan.isLender || loan.status != "accepted") return
        // A false result means a preparation for this loan is already running. The finally below
        // removes the id again, whether the preparation succeeds or fails.
        if (!pendingIds.add(loan.id)) return

        errors.remove(loan.id)
        onChanged()
        try {
            val (file, name) = storage.prepareLoanFiles(loan, getPagesFor(loan.id).orEmpty())
            val service = ClientSignalSource(clientProvider, loan.id)
            startDownload(DirectTransfer(service, TransferPeerRef(storage), scope, file to name, null), loan)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errors[loan.id] = messageOf(e)
        } finally {
            pendingIds.remove(loan.id)
            onChanged()
        }
    }

    fun pauseDownloads(personId: Int) {
        for (loan in loansOfPerson(personId)) {
            tasks[loan.id]?.stop()
        }
    }

    fun resumeDownloads(personId: Int) {
        for (loan in loansOfPerson(personId)) {
            tasks[loan.id]?.startConnecting()
        }
    }

    /** Registers a loan download, starts it, and hands it on once, when it is done. */
    private fun startDownload(download: DirectTransfer, loan: ReadersLoan) {
        download.retryDelay = progressIntervalMs
        tasks[loan.id] = download
        download.onChanged = {
            onChanged()
            // queuedIds.add is true only the first time, so a download that reports Done more than
            // once is still handed on once.
            if (download.state == DirectTransfer.ConnectionState.Done && queuedIds.add(loan.id)) {
                scope.launch { TransferLoanJob(download, this@LoanSyncManager, loan).runIn(this) }
            }
        }
        download.startConnecting()
        onChanged()
    }

    /**
     * Stores a received loan file, records the borrowed book, removes the staging file and
     * syncs the lists again.
     */
    suspend fun importLinkedFile(file: File, loan: ReadersLoan) {
        val author = loan.friend?.name ?: ""
        try {
            val path = storage.extractText(file, loan)
            // A failed confirmation is not an error: the due date then comes from the loan's days.
            val paid = runCatching { confirmDelivery(clientProvider(), loan.id) }.getOrNull()
            // The book is recorded with an empty library id and its extracted path as waiting.
            // findOpenBookTitle reports it only after addToLibrary clears waiting and sets the id.
            replace { current ->
                current.copy(
                    borrowed = current.borrowed.filter { it.loanID != loan.id } +
                        BorrowedBook(loan.id, "", loan.title, author, paid?.dueAt ?: expiryDate(loan.days), path),
                )
            }
            notifier(
                Localizer.localize(
                    "“%1\$@” from %2\$@ has come: add it to a library or a shelf from your chat.",
                    loan.title,
                    author,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            notifier(messageOf(e))
        } finally {
            // downloadLinked puts each file in its own folder directly under storageDir, and that
            // whole folder is removed. Any other file is deleted alone. This runs on failure too.
            val dir = file.parentFile
            if (dir != null && dir.parentFile == storage.storageDir) dir.deleteRecursively()
            else file.delete()
        }
        syncLoans()
    }

    /* ---------- linked loans ---------- */

    private fun expiryDate(days: Int?): String? {
        if (days == null) return null
        // Each day counts as 86400 seconds, so 14 days adds 1209600 seconds. Truncating to seconds
        // leaves no fraction in the ISO text.
        return Instant.now().plusSeconds(days.toLong() * 86400).truncatedTo(ChronoUnit.SECONDS).toString()
    }

    /**
     * Downloads a loan's link and stores the book. Returns the link when it answered an
     * HTML page instead of a file, else null.
     */
    suspend fun fetchLinkedFile(loan: ReadersLoan): String? {
        val link = loan.link ?: return null
        // putIfAbsent lets only one link download per loan run at a time. A second call while the
        // first runs returns null at once, and the finally below removes the entry so a later call
        // can try again.
        if (progress.putIfAbsent(loan.id, 0.0) != null) return null
        errors.remove(loan.id)
        onChanged()
        try {
            val handoff = UrlUtils.normalizeUrl(link)
            val file = withContext(Dispatchers.IO) { downloadLinked(handoff, loan) }
                ?: return handoff // an HTML page, not a file
            importLinkedFile(file, loan)
            return null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errors[loan.id] = messageOf(e)
            return null
        } finally {
            progress.remove(loan.id)
            onChanged()
        }
    }

    /**
     * Downloads the handoff link into a fresh staging folder, counting what arrives into
     * [progress]; null when the link answered an HTML page.
     */
    private fun downloadLinked(handoff: String, loan: ReadersLoan): File? {
        // This is a blocking call, which fetchLinkedFile runs on Dispatchers.IO.
        val response = httpClient.newCall(Request.Builder().url(handoff).build()).execute()
        response.use { http ->
            val author = loan.friend?.name ?: ""
            // A non-success status throws, and fetchLinkedFile records the message as the loan's
            // error.
            if (!http.isSuccessful) {
                throw ReadersException("The link gave no book (${http.code}). Ask $author for another.")
            }
            val body = http.body ?: throw ReadersException("The link gave no book. Ask $author for another.")
            val stream = body.byteStream().buffered()
            // The mark allows 1024 bytes, more than the 512 read for the HTML check, so reset
            // rewinds to the start. Those first bytes are still written to the file.
            stream.mark(1024)
            val head = stream.readNBytes(512)
            stream.reset()
            val contentType = body.contentType()?.toString()
            if (UrlUtils.isHtml(contentType, head)) return null // an HTML page, not a file

            val staging = File(storage.storageDir, "link-${UUID.randomUUID()}")
            staging.mkdirs()
            // The name comes from Content-Disposition, else from the final URL after redirects,
            // else from the loan title.
            val name = UrlUtils.deriveFileName(
                UrlUtils.parseContentDispositionName(http.header("Content-Disposition")),
                http.request.url.toString(),
                loan.title,
            )
            val file = File(staging, name)
            val total = body.contentLength()
            try {
                file.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        downloaded += read
                        // contentLength is -1 when the size is unknown, and then no progress is
                        // recorded. For example, 32768 of 131072 bytes gives 0.25.
                        if (total > 0) {
                            progress[loan.id] = downloaded.toDouble() / total
                            onChanged()
                        }
                    }
                }
            } catch (e: Throwable) {
                staging.deleteRecursively()
                throw e
            }
            return file
        }
    }

    /* ---------- linked library ---------- */

    /** Places a received book in a library collection under the given file name. */
    suspend fun addToLibrary(loan: ReadersLoan, collection: String, filename: String): Boolean {
        val book = memory.borrowed.firstOrNull { it.loanID == loan.id } ?: return false
        val path = book.waiting ?: return false

        // A failed placement keeps the waiting path, so the book can be added again later.
        val bookId = try {
            storage.downloadLoan(path, collection, filename, loan)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = e.message
                ?: Localizer.localize("“%1\$@” could not be added.", loan.title)
            notifier(message)
            return false
        }
        replace { current ->
            current.copy(
                borrowed = current.borrowed.map {
                    if (it.loanID == loan.id) it.copy(bookID = bookId, waiting = null) else it
                },
            )
        }
        notifier(
            Localizer.localize(
                "“%1\$@” is in “%2\$@”.",
                loan.title,
                storage.toSafeName(collection),
            ),
        )
        onChanged()
        return true
    }

    /* ---------- termination ---------- */

    /**
     * Removes a loan's book from the library and from this device, each step on its own,
     * and forgets the book.
     */
    private suspend fun expireLoan(book: BorrowedBook, returnedBook: Boolean) {
        // An empty library id means the book was never placed, so there is nothing to acknowledge.
        if (book.bookID.isNotEmpty()) {
            // Each removal runs on its own, so a failure in one still lets the other run and the
            // book be forgotten.
            runCatching { storage.acknowledge(book.bookID) }
        }
        book.waiting?.let { runCatching { storage.cancel(it) } }
        replace { current ->
            current.copy(
                borrowed = current.borrowed.filter { it.loanID != book.loanID },
                lendFormats = current.lendFormats - book.loanID,
            )
        }
        if (returnedBook) {
            notifier("The loan of “${book.title}” is over; the book was taken back.")
        }
        onChanged()
    }

    /**
     * Takes back borrowed books whose loan is finished or past its date, then records the
     * due dates Readers confirms for the accepted loans it does not yet know were delivered.
     */
    private suspend fun checkExpired() {
        val loans = loans ?: return
        val gone = loans.borrowed.filter { it.isFinished }.map { it.id }.toSet()
        val now = Instant.now()

        // This loop works on a copy because expireLoan replaces memory while it runs.
        for (book in memory.borrowed.toList()) {
            val expired = book.dueAt?.let { parseInstant(it) }
            // A book is taken back when Readers lists its loan as finished or its due date has
            // passed. A missing or unreadable due date never expires a book by date.
            if (book.loanID !in gone && !(expired != null && expired < now)) continue
            expireLoan(book, returnedBook = true)
        }

        // This second pass sees only the books the first pass kept.
        for (book in memory.borrowed.toList()) {
            val loan = loans.borrowed.firstOrNull { it.id == book.loanID } ?: continue
            // Once Readers knows the book was delivered, it is not told again.
            if (loan.status != "accepted" || loan.deliveredAt != null) continue
            val confirmed = runCatching { confirmDelivery(clientProvider(), loan.id) }.getOrNull() ?: continue
            replace { current ->
                current.copy(
                    borrowed = current.borrowed.map {
                        if (it.loanID == loan.id) it.copy(dueAt = confirmed.dueAt) else it
                    },
                )
            }
        }
    }

    /**
     * Starts the sends of accepted loans this device offered, unless one is running, being
     * prepared or has failed, and forgets offers that ended otherwise.
     */
    private suspend fun resumeLoans() {
        val loans = loans ?: return
        val lending = memory.sendsWhenTaken
        for (loan in loans.lent.toList()) {
            if (loan.id !in lending) continue
            if (loan.status == "accepted") {
                // A recorded error stops the automatic retry on each sync. A direct call to
                // acceptLoan clears the error and tries again.
                if (tasks[loan.id] == null && loan.id !in pendingIds && !errors.containsKey(loan.id)) {
                    acceptLoan(loan)
                }
            } else if (loan.status != "offered") {
                replace { it.copy(sendsWhenTaken = it.sendsWhenTaken - loan.id) }
            }
        }
    }

    /* ---------- helpers ---------- */

    // ---- HTTP client for link downloads ----
    private val httpClient: OkHttpClient by lazy {
        // The read timeout applies to each read and not to the whole body, so a large book can
        // take longer.
        OkHttpClient.Builder()
            .readTimeout(5, TimeUnit.MINUTES)
            .followRedirects(true)
            .build()
    }

    // ---- memory mutation (persisted via [onMemoryChanged]) ----

    private fun replace(transform: (LoanMemory) -> LoanMemory) {
        // The lock keeps concurrent transforms from losing each other's changes. onMemoryChanged
        // is called inside it, so it receives the states in order.
        synchronized(this) {
            memory = transform(memory)
            onMemoryChanged(memory)
        }
    }

    private fun messageOf(e: Throwable): String =
        e.message ?: "Something went wrong."

    private suspend fun <T> runReporting(block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            notifier(messageOf(e))
            null
        }

    companion object {

        /** Reads a date as an ISO instant or, failing that, as a date-time with an offset. */
        fun parseInstant(s: String): Instant? {
            // runCatching is inline, so this return leaves parseInstant with the parsed value. A
            // failed parse falls through to the offset form.
            runCatching { return Instant.parse(s) }
            return runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        }
    }
}
