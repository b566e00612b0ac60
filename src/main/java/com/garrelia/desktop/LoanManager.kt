package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.export.ImportedItem
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.BookFileSelector
import com.garrelia.core.readers.BookSelection
import com.garrelia.core.readers.LoanMemory
import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.ReadersException
import com.garrelia.core.readers.ReadersLoan
import com.garrelia.core.readers.ReaderMessageFormatter
import com.garrelia.core.readers.SettingsTab
import com.garrelia.core.readers.TransferService
import com.garrelia.core.readers.ReadersRemote
import com.garrelia.core.readers.parseIncludes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class LoanManager(private val core: LibraryController) {

    // Loan state kept on disk between runs.
    private val loanStore = JsonFileStore(
        java.io.File(AppDirectories.stateDir, "loans.json"),
        LoanMemory.serializer(),
        ::LoanMemory
    )

    /** Bumped whenever the sync manager reports a change. */
    var loanTick by mutableIntStateOf(0)
        private set

    /** The local book a loan points at. */
    fun findRecord(loan: ReadersLoan): BookRecord? =
        BookFileSelector.findRecordForLoan(loan, core.allBooks)

    /** The files that can be sent for a loan; empty when its book is not found. */
    fun filesFor(loan: ReadersLoan): List<BookFile> {
        val record = findRecord(loan) ?: return emptyList()
        return BookFileSelector.selectDeliverableFiles(record)
    }

    /** The imported item recorded for this loan, if it is still listed. */
    fun findBookEntry(loan: ReadersLoan): ImportedItem? {
        // Returns null when no path is recorded for the loan id, or when no listed item has that
        // file name.
        val fileName = loans.findBookPath(loan.id) ?: return null
        return core.libraryRepository.items.value.find { it.fileName == fileName }
    }

    /** The local record a loan was opened as; for a lender, else the one found for the loan itself. */
    fun resolveRecord(loan: ReadersLoan): BookRecord? {
        // The recorded title is matched against record keys. When none matches, a borrower gets
        // null, while a lender falls back to the record found for the loan.
        loans.findOpenBookTitle(loan.id)?.let { title ->
            core.allBooks.find { it.key == title }?.let { return it }
        }
        return if (loan.isLender) findRecord(loan) else null
    }

    /** The largest file a loan sends, as the messages show it. */
    private fun maxSendSizeLabel(): String = ReaderMessageFormatter().formatSize(BookFileSelector.maxFileSize())

    /** Lets the sync manager look for loan changes when signed in. */
    fun syncLoans() {
        if (!core.navigationState.isSignedIn) return
        core.scope.launch { loans.syncLoans() }
    }

    val loans: LoanSyncManager = LoanSyncManager(
        clientProvider = { core.navigationState.client },
        storage = object : TransferService {
            override suspend fun prepareLoanFiles(loan: ReadersLoan, prefs: List<String>): Pair<File, String> {
                val record = findRecord(loan) ?: throw ReadersException(
                    Localizer.localize("“%1\$@” is not in your libraries any more.", loan.title)
                )
                // This keeps only the notes entry, so the list is empty when the loan does not
                // include notes.
                val sendNotes = parseIncludes(loan).filter { it == SettingsTab.notes }

                when (val selection = BookFileSelector.resolveAttachment(record, prefs, sendNotes)) {
                    is BookSelection.OneFile -> {
                        val file = selection.file ?: throw ReadersException(
                            Localizer.localize("“%1\$@” has no file of %2\$@ or less to send.", record.title, maxSendSizeLabel())
                        )
                        // Prefer a copy already on disk; otherwise export one.
                        val copy = core.findLocalFile(record, file)
                            ?: core.exportBookFile(record, file)
                            ?: throw ReadersException(
                                if (record.isLocal) Localizer.localize("%1\$@ could not be read.", record.title)
                                else Localizer.localize("%1\$@: not connected to its server.", record.title)
                            )
                        return copy to copy.name
                    }
                    is BookSelection.WholeFormats -> {
                        // Saved copies are written under the data directory in "lending", which is
                        // created if absent.
                        val scratch = java.io.File(AppDirectories.dataDir, "lending").apply { mkdirs() }
                        val note = parseIncludes(loan).any { it == SettingsTab.notes }
                        val sent = saveBookFiles(core, record, selection.formats, scratch, true, true, note)
                        // Zero files and more than one file both count as failure.
                        val sole = sent.files.singleOrNull()
                            ?: throw ReadersException(Localizer.localize("“%1\$@” could not be made ready.", loan.title))
                        // The size is checked only after saving, because the notes added with the
                        // formats can push the file past the limit.
                        if (sole.length() > BookFileSelector.maxFileSize()) throw ReadersException(
                            Localizer.localize("“%1\$@” with what goes with it is larger than 2 GB.", loan.title)
                        )
                        return sole to sole.name
                    }
                }
            }

            override suspend fun extractText(file: File, loan: ReadersLoan): String = withContext(Dispatchers.IO) {
                // The import runs on the IO dispatcher, and the imported item's file name is
                // returned.
                core.libraryRepository.importFile(file, true).fileName
            }

            override val storageDir: File get() = File(AppDirectories.dataDir, "arriving").apply { mkdirs() }

            override fun toSafeName(fileName: String): String = LibraryActions.libraryNameById(core, fileName)

            override fun peer(listener: ReadersRemote.Listener): ReadersRemote = WebRtcTransport(listener)

            override suspend fun downloadLoan(
                fileName: String, url: String, authHeader: String, loan: ReadersLoan
            ): String {
                val existing = core.libraryRepository.items.value.find { it.fileName == fileName }
                    ?: throw ReadersException(Localizer.localize("“%1\$@” could not be added.", loan.title))
                // Take this snapshot before scanAndAdd runs. The new record is found as the one id
                // missing from it, so a snapshot taken after the scan would match nothing and the
                // call would throw.
                val knownIds = core.recentBooks.map { it.id }.toSet()

                val scan = BookImporter.scanFiles(core, listOf(existing.file))

                // The added book is the one whose id was not there before the scan.
                val record = core.recentBooks.find { it.id !in knownIds }
                    ?: throw ReadersException(
                        scan.notAdded.firstOrNull()
                            ?: Localizer.localize("“%1\$@” could not be added.", loan.title)
                    )

                withContext(Dispatchers.Main) {
                    LibraryActions.reassignLocalBooks(core, knownIds, url)
                    // Look the record up again after reassignment so its current entry is used. If
                    // the id is no longer found, fall back to the record from the scan.
                    val arrived = core.recentBooks.find { it.id == record.id } ?: record
                    // The book goes on a shelf only when one was chosen.
                    authHeader.takeIf { it.isNotEmpty() }?.let { core.toggleBookOnShelf(arrived, it, true) }
                    core.libraryRepository.deleteItem(existing)
                }

                // The returned key is what acknowledge later matches against, so acknowledging it
                // removes the book added here.
                return (core.recentBooks.find { it.id == record.id } ?: record).key
            }

            override suspend fun cancel(fileName: String) {
                withContext(Dispatchers.Main) {
                    core.libraryRepository.items.value
                        .firstOrNull { it.fileName == fileName }
                        ?.let { core.libraryRepository.deleteItem(it) }
                }
            }

            override suspend fun acknowledge(fileName: String) {
                withContext(Dispatchers.Main) {
                    core.recentBooks.find { it.key == fileName }?.let { core.removeBook(it) }
                }
            }
        },
        scope = core.scope,
        initialMemory = loanStore.load(),
        onMemoryChanged = { loanStore.save(it) }
    ).apply {
        // The tick is bumped from core.scope, not inside the sync manager's callback.
        onChanged = { core.scope.launch { loanTick++ } }
    }

    /**
     * This block must stay below the loans property. Kotlin runs initializers in declaration
     * order, and this block reads loans.
     */
    init {
        loans.notifier = { core.scope.launch { core.showMessage(it) } }

        // Every 20 seconds, while signed in and a loan is under way,
        // look for loan changes.
        core.scope.launch {
            while (true) {
                // 20,000 ms is 20 seconds. The first check waits a full interval instead of
                // running at start.
                delay(20_000)
                if (core.navigationState.isSignedIn && loans.hasPendingWork()) loans.syncLoans()
            }
        }
    }
}
