/*
 * Builds the library toolbar's notes menu and runs its actions: exporting to files, sending to and
 * importing from Readwise and Notion, importing a chosen file, and syncing every book's notes.
 * Most items close the menu and pass their work to runTask, which launches it on the composition's
 * scope and puts any returned message or failure into errorText, shown as an alert. When a service
 * lacks its credentials, pendingImport holds the service and direction, a setup dialog appears,
 * and confirming it retries the same action. Sync All Books creates a BulkSyncProgress, shows it
 * in a dialog and launches syncBookNotes, which writes status, fraction, errors and result into
 * that shared object; Cancel sets its cancelled flag, which the sync checks before each request
 * and each book.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.model.BookFormat as AnnotationKind
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NoteChangeDetector
import com.garrelia.core.notes.NoteExporter
import com.garrelia.core.notes.NoteRequest
import com.garrelia.core.notes.NoteSyncReport
import kotlinx.coroutines.launch
import kotlin.math.max
import androidx.compose.material3.Text

/**
 * The notes menu for the library toolbar: syncing the notes of every book,
 * exporting all notes and highlights, and importing highlights from files,
 * Readwise and Notion.
 */
@Composable
fun NotesLibraryMenu() {
    val appState = LocalAppState.current
    // Coroutines launched here are cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    // Non-null shows the alert at the end; set by runTask and by the two file imports, cleared by
    // OK or by dismissing.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Service waiting for an API key: (service, true when importing, false when sending).
    var pendingImport by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Non-null shows the sync dialog; it stays until Done sets it back to null.
    var progress by remember { mutableStateOf<BulkSyncProgress?>(null) }

    // Recomputed on each recomposition; when false, the Sync All Books item is left out but its
    // section heading stays.
    val hasBooksWithAnnotations = appState.books.any { appState.canSyncNotes(it) }

    fun closeMenu() {
        expanded = false
    }

    // Runs the task in the background; a non-empty message it returns, or its failure, is shown.
    // A failure of [service] (Readwise, Notion) says what went wrong there.
    fun runTask(service: String? = null, task: suspend () -> String?) {
        // Each call launches its own coroutine, so tasks may overlap and the last one to set
        // errorText is the message shown.
        scope.launch {
            // A task returning null or "" shows nothing; a thrown error is turned into text,
            // through describeError when a service is named.
            runCatching { task() }
                .getOrElse { if (service != null) NoteRequest.describeError(it, service) else it.message ?: it.toString() }
                ?.takeIf { it.isNotEmpty() }
                ?.let { errorText = it }
        }
    }

    // Readwise needs only its stored token; any other source is treated as Notion and needs a
    // token and a page id that extractPageId can read from the parent page setting.
    fun hasCredentials(source: String): Boolean =
        if (source == "Readwise") appState.storedToken("highlights:readwise") != null
        else appState.storedToken("highlights:notion") != null &&
            NoteExporter.extractPageId(appState.preferences.notionParentPage) != null

    fun importHighlights(source: String) {
        // Without credentials no request is made; the setup dialog's confirm calls back into this
        // function.
        if (!hasCredentials(source)) {
            pendingImport = source to true
            return
        }
        // The !! below rely on the credentials check just above.
        runTask(source) {
            val records = if (source == "Readwise") {
                NoteRequest.fetchHighlights(
                    appState.storedToken("highlights:readwise")!!, FileDialogs.notesTransport)
            } else {
                NoteRequest.collectBlocks(
                    appState.storedToken("highlights:notion")!!,
                    NoteExporter.extractPageId(appState.preferences.notionParentPage)!!,
                    FileDialogs.notesTransport)
            }
            // Calls the two-argument importHighlights, not this local one; false becomes a message
            // naming the source.
            if (importHighlights(appState, records)) null
            else localized("%1\$@ has no highlights to bring in.", source)
        }
    }

    fun sendHighlights(source: String) {
        if (!hasCredentials(source)) {
            // Same as importing, but false in the pair makes the setup dialog retry a send.
            pendingImport = source to false
            return
        }
        runTask(source) {
            // Readwise takes every exported book in one request, and its reply is turned into the
            // message.
            if (source == "Readwise") {
                NoteRequest.highlightsSentMessage(
                    NoteRequest.sendHighlights(NotesExporter.exportedBooks(appState), appState.storedToken("highlights:readwise")!!, DesktopPlatform.httpClient),
                )
            } else {
                // Notion: one page a book under the page set in Settings › Readwise & Notion.
                val books = NotesExporter.exportedBooks(appState)
                val parent = NoteExporter.extractPageId(appState.preferences.notionParentPage)!!
                // Pages are created one by one; a thrown error stops forEach, so later books are
                // not sent, and runTask shows the error.
                books.forEach { NoteRequest.createPage(it, appState.storedToken("highlights:notion")!!, parent, DesktopPlatform.httpClient) }
                // One book gives the singular sentence; 0 or 3 books give the plural one with the
                // count.
                if (books.size == 1) localized("1 book sent to Notion.") else localized("%1\$@ books sent to Notion.", books.size)
            }
        }
    }

    // The Box anchors the dropdown to the icon button.
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.MoreVert, localized("Notes & Highlights"))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            Text(
                localized("Notes & Highlights"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
            if (hasBooksWithAnnotations) {
                // Each run gets a fresh BulkSyncProgress, so old results and errors are not
                // carried over; it bypasses runTask because errors show in the progress dialog.
                DropdownMenuItem(
                    text = { Text(localized("Sync All Books…")) },
                    onClick = {
                        closeMenu()
                        val syncProgress = BulkSyncProgress()
                        progress = syncProgress
                        scope.launch { syncBookNotes(appState, syncProgress) }
                    },
                )
            }
            HorizontalDivider()
            Text(
                localized("Export All Notes & Highlights"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
            DropdownMenuItem(
                text = { Text("HTML…") },
                onClick = { closeMenu(); runTask { NotesExporter.exportHtmlFile(appState) } },
            )
            DropdownMenuItem(
                text = { Text("Markdown…") },
                onClick = { closeMenu(); runTask { NotesExporter.exportMarkdownFile(appState) } },
            )
            DropdownMenuItem(
                text = { Text(localized("Obsidian (a File a Book)…")) },
                onClick = { closeMenu(); runTask { LoadAuthorCoroutine(appState).runSuspend() } },
            )
            DropdownMenuItem(
                text = { Text("CSV…") },
                onClick = { closeMenu(); runTask { NotesExporter.exportCsvFile(appState) } },
            )
            DropdownMenuItem(
                text = { Text("JSON…") },
                onClick = { closeMenu(); runTask { NotesExporter.exportNotesFile(appState) } },
            )
            DropdownMenuItem(
                text = { Text(localized("Send to Readwise…")) },
                onClick = { closeMenu(); sendHighlights("Readwise") },
            )
            DropdownMenuItem(
                text = { Text(localized("Send to Notion…")) },
                onClick = { closeMenu(); sendHighlights("Notion") },
            )
            HorizontalDivider()
            // This import runs directly in the click handler, not through runTask; a cancelled
            // chooser returns null and does nothing.
            DropdownMenuItem(
                text = { Text(localized("Notes & Highlights from a File…")) },
                onClick = {
                    closeMenu()
                    FileDialogs.openFileDialog(localized("Import Notes & Highlights…"))?.let { file ->
                        if (!importFileForBook(appState, file)) {
                            // A false result from importFileForBook means nothing was read.
                            errorText = localized("That file holds no highlights or notes this app can read.")
                        }
                    }
                },
            )
            Text(
                localized("Import Highlights from Elsewhere"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
            // Same flow as the item above, but through importFile.
            DropdownMenuItem(
                text = { Text(localized("Highlights from a File (Kindle, Readwise, Markdown)…")) },
                onClick = {
                    closeMenu()
                    FileDialogs.openFileDialog(localized("A Highlights File (Kindle, Readwise, Markdown)…"))?.let { file ->
                        if (!importFile(appState, file)) {
                            errorText = localized("That file holds no highlights or notes this app can read.")
                        }
                    }
                },
            )
            DropdownMenuItem(
                text = { Text("Readwise") },
                onClick = { closeMenu(); importHighlights("Readwise") },
            )
            DropdownMenuItem(
                text = { Text("Notion") },
                onClick = { closeMenu(); importHighlights("Notion") },
            )
        }
    }

    errorText?.let { message ->
        AlertDialog(
            onDismissRequest = { errorText = null },
            confirmButton = { TextButton(onClick = { errorText = null }) { Text(localized("OK")) } },
            title = { Text(localized("Notes & Highlights")) },
            text = { Text(message) },
        )
    }

    // createOnly true means the dialog came from an import, false from a send.
    pendingImport?.let { (source, createOnly) ->
        HighlightServiceSetupDialog(
            source,
            { pendingImport = null },
            localized(if (createOnly) "Import" else "Send"),
            {
                // Cleared before retrying, so if credentials are still missing the retry sets it
                // again and the dialog returns.
                pendingImport = null
                if (createOnly) importHighlights(source) else sendHighlights(source)
            },
        )
    }

    progress?.let { p ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                if (p.result == null) {
                    // Cancel only sets the flag; the dialog stays until syncBookNotes sets result
                    // and Done replaces Cancel.
                    TextButton(onClick = { p.cancelled = true }) { Text(localized("Cancel")) }
                } else {
                    TextButton(onClick = { progress = null }) { Text(localized("Done")) }
                }
            },
            title = { Text(localized("Syncing Notes")) },
            text = {
                Column(modifier = Modifier.width(440.dp)) {
                    // result stays null while the sync runs.
                    if (p.result == null) {
                        LinearProgressIndicator(
                            progress = { p.fraction.toFloat() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(p.status, modifier = Modifier.padding(top = 8.dp))
                    } else {
                        Text(p.result!!)
                    }
                    // Errors show both while running and after the result.
                    p.errors.forEach { error ->
                        Text(error, color = MaterialTheme.colorScheme.error,
                             style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
}

/**
 * Collects the books to sync from local notes, note times, Calibre highlight files and server
 * annotations, then syncs and pushes each in turn, reporting through progress.
 */
suspend fun syncBookNotes(appState: AppState, progress: BulkSyncProgress) {
    progress.status = localized("Finding the books with notes…")
    // Only books canSyncNotes accepts are considered at any step below.
    val books = appState.books.filter { appState.canSyncNotes(it) }
    // notesTime yields the book key once per entry; the set keeps it once, so any kind with an
    // entry marks the book.
    val keysWithNotes = appState.notes.map { it.bookId }.toSet() +
        AnnotationKind.entries.flatMap { kind ->
            books.flatMap { book -> appState.notesTime(book.key, kind).keys.map { book.key } }
        }
    // Built as a mutable list so the server check can add more books.
    val toSync = books.filter { book ->
        book.key in keysWithNotes || book.files.any { it.isCalibreHighlights }
    }.toMutableList()
    // Books whose server holds annotations for them are synced as well.
    val byServer = books
        .filter { appState.connectionFor(it)?.deviceClient != null }
        .groupBy { it.libraryID ?: "" }
    for ((_, group) in byServer) {
        // The first book's connection serves its whole group; a group without a connection or
        // client is skipped.
        val connection = appState.connectionFor(group.first()) ?: continue
        val client = connection.deviceClient ?: continue
        // Requests go 40 books at a time, e.g. 95 books make requests of 40, 40 and 15.
        for (chunk in group.chunked(40)) {
            // break leaves only this group's loop, but each later group also stops at its first
            // check.
            if (progress.cancelled) break
            // Each book asks for two formats; a missing calibreId is sent as 0.
            val formats = chunk.flatMap { book ->
                listOf((book.calibreId ?: 0) to "EPUB", (book.calibreId ?: 0) to "CRNOTES")
            }
            // A failed request is added to the errors, and the books in that chunk are added
            // only if another check found them.
            val found = appState.runCatching {
                // A missing library name is sent as "".
                client.getAnnotations(formats, connection.account.calibreLibrary ?: "")
            }.onFailure { error ->
                progress.errors = progress.errors + (error.message ?: error.toString())
            }.getOrNull()
            if (found != null) {
                // Keys start with the book id, followed by ':'.
                val ids = found.filterValues { it.isNotEmpty() }.keys
                    .mapNotNull { it.split(':').firstOrNull()?.toIntOrNull() }
                    .toSet()
                // Books can be added here that are already listed; distinctBy below removes the
                // repeats.
                toSync += chunk.filter { it.calibreId in ids }
            }
        }
    }

    // Keeps the first book for each key.
    val unique = toSync.distinctBy { it.key }
    var added = emptyList<ReadingNote>()
    var updated = emptyList<ReadingNote>()
    var removed = emptyList<String>()
    var pushed = 0
    var attempted = 0
    for ((position, book) in unique.withIndex()) {
        if (progress.cancelled) break
        // Counts every book started, failed ones included; books skipped by Cancel are not
        // counted.
        attempted++
        progress.fraction = position.toDouble() / max(unique.size, 1)
        progress.status = localized("Syncing %1\$@ of %2\$@: %3\$@", position + 1, unique.size, book.title)
        // AppState is the receiver, so syncNotes, notesFor and pushNotes are called on appState;
        // one book's failure is recorded and the loop goes on.
        appState.runCatching {
            val changes = syncNotes(book)
            added = added + changes.added
            updated = updated + changes.updated
            removed = removed + changes.removed
            // Pushes after syncing, so the notes pushed include what the sync just brought in; if
            // the push throws, this book's changes are still counted.
            pushed += pushNotes(book, notesFor(book))
        }.onFailure { error ->
            progress.errors = progress.errors + "${book.title}: ${error.message ?: error}"
        }
    }
    // Runs after a full loop or a Cancel; setting result switches the dialog to its finished view.
    progress.fraction = 1.0
    progress.status = ""
    // For example "12 books. " followed by the report of added, updated and removed notes and the
    // pushed count.
    progress.result = localized("%1\$@ books.", attempted) + " " +
        NoteSyncReport(NoteChangeDetector.Changes(added, updated, removed), pushed).describe()
}

/** How far Sync All Books has come: what it does now, its errors, and its result once done. */
class BulkSyncProgress {
    /**
     * Shown under the progress bar while result is null.
     */
    var status by mutableStateOf("")
    /**
     * Ranges from 0.0 to 1.0 and drives the progress bar.
     */
    var fraction by mutableStateOf(0.0)

    /** What the sync did, in words; null while it runs. */
    var result by mutableStateOf<String?>(null)

    /** The books that failed, each with its error. */
    var errors by mutableStateOf<List<String>>(emptyList())

    /** Set by Cancel; the sync stops after the book or the request it is at. */
    @Volatile var cancelled = false
}

/** A Sync All Books run, as the notes action names it. */
typealias ImportRequest = BulkSyncProgress

/** The computer's side of the notes services: their web requests and the file chooser. */
private object DesktopPlatform {
    /**
     * One transport instance serves every Readwise and Notion request sent from this menu.
     */
    val httpClient: com.garrelia.core.notes.HttpClient = com.garrelia.core.notes.HttpTransport()

    /** Asks for one file to read, titled [title]; null when none is chosen. */
    fun pickFile(title: String): java.io.File? {
        // LOAD mode makes the dialog one for opening a file.
        val dialog = createFileDialog(title, java.awt.FileDialog.LOAD)
        // An AWT FileDialog is modal, so this call returns only once the chooser closes.
        dialog.isVisible = true
        // file is null when the chooser is cancelled; otherwise the name is joined to the chosen
        // directory.
        return dialog.file?.let { java.io.File(dialog.directory, it) }
    }
}
