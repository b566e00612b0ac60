/*
 * Creates PDF notebooks and changes their pages, and provides the dialog that starts one. A new
 * notebook is written on the IO dispatcher as a one-page PDF with a rendered cover, then added to
 * `AppState` on the Main dispatcher. Alternatively, the PDF is attached to an existing local
 * record that holds only `isCalibreHighlights` files. Page inserts and deletes go through
 * `applyPageChange`, which records the `Edit` before changing the file. After the change, it moves
 * or drops the book's PDF markups and notes to match and bumps `localBookVersion`. The dialog
 * draws each paper style from the same `PdfNotebook.buildRules` data used for the pages.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.markup.Edit
import com.garrelia.core.markup.PageRemapper
import com.garrelia.core.notebook.NotebookException
import com.garrelia.core.notebook.PageStyle
import com.garrelia.core.notebook.PdfNotebook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookFile
import java.util.UUID

/**
 * The `when` has one branch per `PageStyle` entry shown here, and each label passes through
 * `Localizer`.
 */
fun paperTypeLabel(style: PageStyle): String = when (style) {
    PageStyle.plain -> Localizer.localize("Plain")
    PageStyle.lined -> Localizer.localize("Lined")
    PageStyle.squared -> Localizer.localize("Squared")
}

/**
 * Characters replaced with '-' when a title becomes a file name.
 */
private val fileNameIllegal = charArrayOf('/', '\\', ':', '?', '%', '*', '|', '"', '<', '>')

/**
 * Replaces each listed character with '-' and keeps the first 80 characters. A blank result falls
 * back to the unlocalized "Notebook", and ".pdf" is always appended. For example, "a/b:c" gives
 * "a-b-c.pdf" and "   " gives "Notebook.pdf".
 */
private fun sanitizeFileName(name: String): String {
    val trimmed = name.map { if (it in fileNameIllegal) '-' else it }.joinToString("").take(80)
    val base = trimmed.ifBlank { "Notebook" }
    return "$base.pdf"
}

/**
 * Create a notebook named [name] in the chosen paper and add it to the shelf. Returns the new
 * record.
 */
suspend fun createNotebook(
    appState: AppState,
    name: String,
    style: PageStyle,
    scale: Double = 0.75,
): BookRecord {
    // A name that is empty after trimming gets the localized "Notebook" as its title.
    val named = name.trim().ifEmpty { Localizer.localize("Notebook") }
    // The file and cover are written off the main thread. The shelf is changed only afterwards, on
    // Main, so the record is added only when both files exist.
    val record = withContext(Dispatchers.IO) { createLocalBook(named, style, scale) }
    withContext(Dispatchers.Main) { appState.addBook(record) }
    return record
}

/**
 * Turn a book that has no readable files into a PDF notebook in the chosen paper and update it on
 * the shelf. Returns the updated record.
 */
suspend fun createNotebookFromRecord(
    appState: AppState,
    record: BookRecord,
    style: PageStyle,
    scale: Double = 0.75,
): BookRecord {
    // Only a local book whose files are all flagged `isCalibreHighlights` may be converted; any
    // other book is rejected before anything is written.
    if (!isMissingFiles(appState, record)) throw NotebookException.NotPdfException()
    val updated = withContext(Dispatchers.IO) { attachPdfToRecord(record, style, scale) }
    withContext(Dispatchers.Main) { appState.updateBook(updated) }
    return updated
}

/** Is this a local book with no readable text files of its own? */
fun isMissingFiles(appState: AppState, record: BookRecord): Boolean {
    // Because `all` is true on an empty list, a local book with no files at all also counts as
    // missing files.
    if (!record.isLocal) return false
    return record.files.all { it.isCalibreHighlights }
}

// Page-style detection and the add/delete-page operations -------------------------------------

/** The local PDF file of a book we can read, or null when it is not a readable PDF. */
private fun findPdfFile(appState: AppState, record: BookRecord): File? {
    // Non-local books never resolve to a file.
    if (!record.isLocal) return null
    // Prefers the shelf's copy of the record, whose file list may be newer than the one passed in,
    // and falls back to the given record when the shelf has no match.
    val book = appState.recentBooks.firstOrNull { it.id == record.id } ?: record
    val file = book.files.firstOrNull { it.format == BookFormat.pdf } ?: return null
    // Only the first PDF entry is used; any later PDF entries are ignored.
    return appState.findLocalFile(record, file)
}

/**
 * The paper this notebook PDF is built on, or null when the file is not a notebook PDF.
 */
fun paperTypeOf(appState: AppState, record: BookRecord): PageStyle? {
    // `detectStyle` returns null for a PDF that is not a notebook, so callers can use a non-null
    // result as the test for "is a notebook".
    val file = findPdfFile(appState, record) ?: return null
    return PdfNotebook.detectStyle(file)
}

/**
 * Require a notebook PDF, remember the page change (so the highlights and notes can follow) and run
 * the underlying page operation on its file.
 */
private suspend fun applyPageChange(
    appState: AppState,
    record: BookRecord,
    change: Edit,
    transform: (File) -> Unit,
) {
    // Both a missing PDF and a PDF that is not a notebook are rejected with the same exception, so
    // only notebook files are ever changed.
    val file = findPdfFile(appState, record) ?: throw NotebookException.NotPdfException()
    if (PdfNotebook.detectStyle(file) == null) throw NotebookException.NotPdfException()

    // The edit is stored under the book key and the "pdf" format before the file is touched.
    appState.markupStore.markupEdits.record(record.key, "pdf", change)

    // `transform` receives the resolved file and runs on the IO dispatcher.
    withContext(Dispatchers.IO) { transform(file) }

    // The shelf entry is refreshed so each PDF file entry reports the file's new length after the
    // page change.
    val current = appState.recentBooks.find { it.id == record.id }
    if (current != null) {
        val files = current.files.map {
            if (it.format == BookFormat.pdf) it.copy(sizeBytes = file.length()) else it
        }
        appState.updateBook(current.copy(files = files))
    }

    // Move the highlights and notes on the shifted pages along with them.
    val pdfMarkups = appState.pageTurnCallback.getMarkups(record.key)
        .filter { it.format.equals("pdf", ignoreCase = true) }
    // Only markups whose format equals "pdf", ignoring case, are remapped; each adjusted markup is
    // saved back through `saveMarkup`.
    for (adjusted in PageRemapper.remapMarks(pdfMarkups, change)) {
        appState.saveMarkup(record, adjusted)
    }
    // `remapNotes` splits the notes into ones to rewrite with new positions and the ids of notes
    // to drop.
    val (movedNotes, deletedIds) = PageRemapper.remapNotes(
        appState.getNotes(record, BookFormat.pdf), change,
    )
    // Moved notes are written back before the removals are worked out.
    for (moved in movedNotes) appState.updateNote(moved)
    // A set makes each id lookup constant-time.
    val deleted = deletedIds.toSet()
    // Notes are read again so each removal gets the full stored note object that `removeNote`
    // takes, matched by id.
    val removed = appState.getNotes(record, BookFormat.pdf).filter { it.id in deleted }
    // Notes whose ids were returned for deletion are removed here.
    for (note in removed) appState.removeNote(note)

    // Signal that the local book has changed.
    appState.localBookVersion += 1
}

/** Add a page after the page [afterPageIndex]. */
suspend fun addPages(appState: AppState, record: BookRecord, afterPageIndex: Int) =
    applyPageChange(
        appState,
        record,
        Edit.Inserted(afterPageIndex),
    ) { PdfNotebook.insertPage(afterPageIndex, it) }

/** Remove the page [pageIndex]. */
suspend fun removePages(appState: AppState, record: BookRecord, pageIndex: Int) =
    applyPageChange(
        appState,
        record,
        Edit.Deleted(pageIndex),
    ) { PdfNotebook.removePage(pageIndex, it) }

/** The dialog asking for a name and a paper type, then creating the notebook. */
@Composable
fun NewNotebookDialog(
    /**
     * The book to turn into a PDF notebook, or null to create a fresh notebook in the library.
     * When set, the name field is hidden.
     */
    record: BookRecord? = null,
    onDismiss: () -> Unit,
) {
    // `creating` guards against double submission and blocks dismissal while work runs. `error`
    // replaces the hint text when set.
    val appState = LocalAppState.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val style = remember { mutableStateOf(PageStyle.lined) }
    val creating = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Ignore a dismissal while the notebook is being created.
    val dismiss = remember(onDismiss) { { if (!creating.value) onDismiss() } }

    // The same dialog serves two modes: a fresh notebook when `record` is null, and conversion of
    // `record` otherwise.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    creating.value = true
                    scope.launch {
                        // On success `onDismiss` is called directly, because `dismiss` would
                        // ignore it while `creating` is still true.
                        try {
                            if (record == null) {
                                // The name is trimmed and defaulted here as well as in
                                // `createNotebook`, so both paths give the same title.
                                val chosenName = name.value.trim().ifEmpty { Localizer.localize("Notebook") }
                                val created = createNotebook(appState, chosenName, style.value)
                                // Only a freshly created notebook is opened; a converted record
                                // just stays updated on the shelf.
                                appState.openRecord(created)
                            } else {
                                // Conversion keeps the record's own title, so the name field is
                                // not used in this mode.
                                createNotebookFromRecord(appState, record, style.value)
                            }
                            onDismiss()
                        } catch (e: Exception) {
                            // On failure the buttons are re-enabled and the exception message, or
                            // its string form when the message is null, is shown in place of the
                            // hint.
                            creating.value = false
                            error.value = e.message ?: e.toString()
                        }
                    }
                },
                enabled = !creating.value,
            ) { Text(Localizer.localize("Create")) }
        },
        dismissButton = {
            TextButton(onClick = dismiss, enabled = !creating.value) { Text(Localizer.localize("Cancel")) }
        },
        title = {
            Text(if (record == null) Localizer.localize("New Notebook") else Localizer.localize("Start a Notebook"))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The name field exists only for a fresh notebook.
                if (record == null) {
                    OutlinedTextField(
                        value = name.value, onValueChange = { name.value = it },
                        placeholder = { Text(Localizer.localize("Name")) },
                        singleLine = true,
                    )
                }
                Text(Localizer.localize("Paper"), style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // One clickable preview column is shown per `PageStyle` entry, and clicking it
                    // selects that style.
                    for (option in PageStyle.entries) {
                        val selected = option == style.value
                        Column(
                            modifier = Modifier
                                .width(96.dp)
                                .clickable { style.value = option },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The selected style gets a 3 dp primary-colour border; the others get
                            // a 1 dp light grey one.
                            PaperPreview(
                                option,
                                Modifier
                                    .width(96.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .border(
                                        if (selected) 3.dp else 1.dp,
                                        if (selected) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            Color(0xFFD0D0D0)
                                        },
                                        RoundedCornerShape(6.dp),
                                    ),
                            )
                            Text(
                                paperTypeLabel(option),
                                modifier = Modifier.padding(top = 6.dp),
                                color = if (selected) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                            )
                        }
                    }
                }
                // The error message, when set, takes the hint's place and uses the error colour.
                Text(
                    error.value
                        ?: Localizer.localize("Pages in the shape of an iPad. Write on them with the markup tools; add and delete pages from the reader."),
                    color = if (error.value != null) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

@Composable
private fun PaperPreview(style: PageStyle, modifier: Modifier) {
    // The preview always uses the page size for scale 0.75, the same default that creation uses.
    val (pageWidth, pageHeight) = PdfNotebook.pageSizeForScale(0.75)
    // The aspect ratio makes the canvas the page's shape, so one horizontal scale factor fits both
    // axes.
    Canvas(
        modifier = modifier
            .aspectRatio((pageWidth / pageHeight).toFloat())
            .background(Color.White),
    ) {
        // Rule coordinates are in page units. For example, with a page 600 units wide on a 300 px
        // canvas, the scale is 0.5, so a rule at y = 100 is drawn at y = 50.
        val scale = size.width / pageWidth.toFloat()
        val rules = PdfNotebook.buildRules(style, pageWidth, pageHeight)
        for (rule in rules) {
            drawLine(
                color = Color(0xFFC7C7C7),
                start = Offset((rule.x1 * scale).toFloat(), (rule.y1 * scale).toFloat()),
                end = Offset((rule.x2 * scale).toFloat(), (rule.y2 * scale).toFloat()),
                strokeWidth = 1f,
            )
        }
    }
}


/**
 * On success `onDone` runs before the created record is exported. On failure the localized message
 * is filled with the cause's message and `saving` is cleared so the form can be retried.
 */
private suspend fun runCreateNotebook(
    record: BookRecord?,
    controller: LibraryController,
    paperType: MutableState<PageStyle>,
    text: MutableState<String>,
    onDone: () -> Unit,
    error: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    kotlin.runCatching {
        if (record != null) createNotebookFromRecord(controller, record, paperType.value) else createNotebook(controller, text.value, paperType.value)
    }.onSuccess { created ->
        onDone()
        controller.exportBookFile(created)
    }.onFailure { cause ->
        error.value = Localizer.localize("The notebook could not be made: %1\$@", cause.message)
        saving.value = false
    }
}

private suspend fun attachPdfToRecord(record: BookRecord, style: PageStyle, scale: Double): BookRecord {
    // The PDF goes in a directory named by the record id, under the local book directory.
    val dir = File(AppDirectories.localDir, record.id).apply { mkdirs() }
    val file = File(dir, sanitizeFileName(record.title))
    PdfNotebook.writeSinglePage(style, scale, file)
    // An existing cover is kept. Otherwise a cover is rendered from the title and style and stored
    // as `<id>.img` in the covers directory.
    val cover = record.coverURL ?: run {
        File(AppDirectories.coversDir, "${record.id}.img").apply {
            parentFile.mkdirs()
            writeBytes(CoverImageRenderer.renderCoverImage(record.title, style))
        }.toURI().toString()
    }
    // The new PDF is appended after the existing files, so the highlight files stay on the record,
    // while `fileSizeBytes` reflects only the PDF.
    return record.copy(
        files = record.files + BookFile("PDF", BookFormat.pdf, file.toURI().toString(), file.length()),
        coverURL = cover,
        fileSizeBytes = file.length(),
    )
}

private suspend fun createLocalBook(title: String, style: PageStyle, scale: Double): BookRecord {
    // A random UUID behind the "local-" prefix gives the new book its id and its directory name.
    val localId = "local-" + UUID.randomUUID()
    val dir = File(AppDirectories.localDir, localId).apply { mkdirs() }
    val file = File(dir, sanitizeFileName(title))
    PdfNotebook.writeSinglePage(style, scale, file)
    // The cover file is named after the same id, so book and cover can be matched.
    val cover = File(AppDirectories.coversDir, "$localId.img").apply {
        parentFile.mkdirs()
        writeBytes(CoverImageRenderer.renderCoverImage(title, style))
    }
    val url = file.toURI().toString()
    // The record points at local file URIs and is stamped with the current time as `updatedAt`.
    return BookRecord(
        id = localId, title = title,
        files = listOf(BookFile("PDF", BookFormat.pdf, url, file.length())),
        coverURL = cover.toURI().toString(), updatedAt = System.currentTimeMillis(), fileSizeBytes = file.length(),
        libraryID = "local:",
    )
}
