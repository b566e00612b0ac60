/*
 * Imports notes and highlights from calibre highlights JSON, clippings, CSV, markdown and zip
 * archives, and shows a dialog that binds each imported file to a library book before saving its
 * notes. The routing helpers decide whether a file is a notes file or a notes archive. The import
 * functions parse the file into per-book highlight files and match each one to a library record
 * with mergeBookRecords. They then put a ChooserState on AppState, and NotesImportDialog renders
 * it. The dialog keeps its per-entry state in remembered snapshot maps keyed by entry id, all
 * reset when arrival.id changes. A LaunchedEffect fills those maps by calling loadBookNotes for
 * each matched book. Setting typedAlias or viewerFor to an entry id swaps the main dialog for the
 * book chooser or for the reworded-notes list. saveNotes writes markup and notes once the import
 * is confirmed, and countImportedNotes uses it to import without the dialog.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NotesImportCheck
import com.garrelia.core.notes.NotesImportCheck.RewordChoice
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import com.garrelia.core.model.BookRecord
import com.garrelia.core.epub.TextDecoder
import com.garrelia.core.notes.ClippingsParser
import com.garrelia.core.notes.HighlightParser
import com.garrelia.core.notes.HighlightsFile
import com.garrelia.core.notes.HighlightsJson
import com.garrelia.core.notes.NoteFileDetector
import com.garrelia.core.notes.NoteMatcher
import java.io.File
import java.util.Collections
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.garrelia.core.markup.ImageCache.ImageInliner
import com.garrelia.core.model.BookFormat
import com.garrelia.core.notes.NoteChangeDetector
import com.garrelia.desktop.ChooserState.ChooserItem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.RowScope
import java.util.Locale
import com.garrelia.desktop.BookFileMatcher.BookChooserDialog
import com.garrelia.desktop.BookFileMatcher.DismissMessageButton
import com.garrelia.desktop.BookFileMatcher.chooseBook
import com.garrelia.desktop.BookFileMatcher.closeImport
import com.garrelia.desktop.BookFileMatcher.confirmButtonAction
import com.garrelia.desktop.BookFileMatcher.dismissMessage
import com.garrelia.desktop.BookFileMatcher.stopChoosing

/**
 * Orange-red tint for the headline of RewordedRows; it has the same value as AccentOrange and
 * WarningColor.
 */
private val WarnTint = Color(0xFFC93400)

/**
 * Shows one reworded note as its earlier wording, taken from check.reworded, and its wording in
 * this book, followed by a menu of three choices whose current value is check.choiceFor(note.id).
 */
@Composable
private fun RewordedRow(note: ReadingNote, check: NotesImportCheck, onChoose: (RewordChoice) -> Unit) {
    // Each pair links a choice to its label. The first halves become the menu items, and the same
    // list is searched to label any choice.
    val options = listOf(
        RewordChoice.withOriginalWords to Localizer.localize("Accept, with the Words It Had"),
        RewordChoice.asIs to Localizer.localize("Accept"),
        RewordChoice.discard to Localizer.localize("Discard")
    )
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The reworded map is keyed by note id. A note with no entry shows empty quotes rather
        // than failing.
        val was = check.reworded[note.id].orEmpty()
        Text(Localizer.localize("Was: “%1\$@”", was), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(Localizer.localize("Here: “%1\$@”", note.quote.orEmpty()), style = MaterialTheme.typography.bodySmall)
        // The label lookup uses first, so it throws if choiceFor returns a choice that is not one
        // of the three listed.
        ChoiceRow(
            Localizer.localize("Take In"),
            check.choiceFor(note.id),
            options.map { it.first },
            { choice -> options.first { it.first == choice }.second }
        ) { onChoose(it) }
    }
}

/**
 * Reports the reworded notes of one check under a warning headline. It then offers either bulk
 * answers or one row per note, and it draws nothing when no note is reworded.
 */
@Composable
private fun RewordedRows(
    check: NotesImportCheck,
    onAll: (RewordChoice) -> Unit,
    onOneByOne: () -> Unit,
    onChoose: (ReadingNote, RewordChoice) -> Unit
) {
    val notes = check.notesWithRewording()
    if (notes.isEmpty()) return
    // The singular text is chosen only when the count is exactly 1. For example, a count of 4
    // fills the plural template as "4 passages …".
    val headline = if (notes.size == 1) {
        Localizer.localize("1 passage is worded otherwise in this book: another edition, changed a little.")
    } else {
        Localizer.localize("%1\$@ passages are worded otherwise in this book: another edition, changed a little.", notes.size)
    }
    CheckRow(headline, Icons.Outlined.Warning, WarnTint)
    // Over ten, offer one answer for all of them, or a way to take them one by one.
    if (notes.size > 10) {
        // Each bulk button uses the four-argument RewordedRow, which prefixes its label with a
        // check mark once every reworded note already has that choice.
        listOf(
            RewordChoice.withOriginalWords to Localizer.localize("Accept All, with the Words They Had"),
            RewordChoice.asIs to Localizer.localize("Accept All as This Edition Words Them"),
            RewordChoice.discard to Localizer.localize("Discard All of Them")
        ).forEach { (choice, label) ->
            TextButton(onClick = { onAll(choice) }) { RewordedRow(choice, label, check, this) }
        }
        // The caller's onOneByOne sets viewerFor to the entry id. NotesImportDialog then swaps to
        // the NoteList dialog for that entry.
        TextButton(onClick = onOneByOne) {
            Text(Localizer.localize("Take Them One by One"))
        }
    } else {
        // Each row's callback passes its own note along with the chosen answer.
        notes.forEach { note -> RewordedRow(note, check) { onChoose(note, it) } }
    }
}

// Part of the NotesImportDialog file: the book chooser content, with its text
// field and scrolling list of books. It uses these members of the same file:
//   private fun getText2(state: MutableState<String>): String
//   private fun setText2(state: MutableState<String>, value: String)
//   private fun getBooks(state: MutableState<List<BookRecord>>): List<BookRecord>
@Composable
internal fun BookChooserContent(
    queryState: MutableState<String>,
    booksState: MutableState<List<BookRecord>>,
    onPick: (BookRecord) -> Unit
) {
    // The chooser has a fixed 480 by 460 dp size, with the search field above a scrolling list.
    Column(Modifier.width(480.dp).height(460.dp)) {
        // The field only edits queryState. The onValueChange lambda is remembered, so the same
        // instance is kept across recompositions.
        OutlinedTextField(
            value = getText2(queryState),
            onValueChange = remember { { s: String -> setText2(queryState, s) } },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search books…") },
            singleLine = true
        )
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The list is not filtered here; it shows booksState as it stands. Clicking anywhere
            // in a row passes that book to onPick.
            getBooks(booksState).forEach { book ->
                Column(
                    Modifier.fillMaxWidth().clickable { onPick(book) }
                        .padding(vertical = 8.dp)
                ) {
                    Text(book.title, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    // Calibre highlight files are left out of the format list
                    val fmt = book.files.filter { !it.isCalibreHighlights }
                        .joinToString(", ") { it.formatName }
                    // For example, authors A and B with EPUB and PDF files give the line "A, B ·
                    // EPUB, PDF". With no authors the line starts with " · ".
                    Text(
                        "${book.authors.joinToString(", ")} · " +
                        fmt,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * These have the same values as MatchColor and WarningColor.
 */
private val AccentGreen = Color(0xFF248A3D)
private val AccentOrange = Color(0xFFC93400)

/**
 * Lowercases identifier schemes so that "ISBN" and "isbn" compare as one key. If two keys differ
 * only by case, mapKeys keeps the value of the later one.
 */
private fun lowercaseKeys(record: BookRecord): Map<String, String> =
  record.identifiers.mapKeys { it.key.lowercase() }

/** Finds the library book matching [highlights], looking at recent books before the full library, de-duplicated. */
fun mergeBookRecords(state: AppState, highlights: HighlightsFile): BookRecord? {
  // seen.add returns true only the first time a key is met. A book present in both lists therefore
  // keeps its place among the recent books.
  val seen = mutableSetOf<String>()
  // Recent books come first, and that order is passed on unchanged to NoteMatcher.findCandidate.
  val ordered = (state.recentBooks + state.allBooks).filter { seen.add(it.key) }
  // Each candidate carries the record itself along with its title, authors and lowercased
  // identifiers for matching.
  val candidates = ordered.map { b ->
    NoteMatcher.Candidate(b, b.title, b.authors, lowercaseKeys(b))
  }
  return NoteMatcher.findCandidate(highlights, candidates)
}

// ── Note / highlights import helpers ────────────────────────────────────────

/** Open the notes chooser for [bytes]; returns false if no books decoded. */
fun importFromBytes(state: AppState, bytes: ByteArray, forCurrentBook: BookRecord? = null): Boolean {
  // A parse exception and an empty result both end in false, so the caller cannot tell them apart.
  val highlights = runCatching { HighlightsJson.parseHighlights(bytes) }.getOrNull()
  if (highlights.isNullOrEmpty()) return false
  // When forCurrentBook is given, every item is bound to it without matching. Otherwise each item
  // is matched on its own and may get null, which leaves a choose-book button in the dialog.
  val items = highlights.map { h ->
    ChooserState.ChooserItem(h, forCurrentBook ?: mergeBookRecords(state, h))
  }
  // forBook records whether the items were bound to a given book rather than matched.
  state.setCurrentView(ChooserState(items, forBook = forCurrentBook != null))
  return true
}

/**
 * Reads and decodes the whole file and picks a parser from its name or content. It returns false
 * when the file cannot be read or when importHighlights finds nothing with annotations.
 */
fun importFile(state: AppState, file: File): Boolean {
  val bytes = runCatching { file.readBytes() }.getOrNull() ?: return false
  val text = TextDecoder.decode(bytes)
  val books: List<ClippingsParser.Entry> = when {
    // The clippings test comes first: a clippings file name or a "\n==========" separator line is
    // enough. The CSV test follows, and markdown parsing, which also gets the file name, is the
    // fallback.
    ClippingsParser.isClippingsFile(file.name) || text.contains("\n==========") ->
      ClippingsParser.mergeClippings(ClippingsParser.parseClippings(text))
    HighlightParser.isHighlightsCsv(text) -> HighlightParser.parseCsvHighlights(text)
    else -> HighlightParser.parseMarkdown(text, file.name)
  }
  return importHighlights(state, books)
}

/**
 * Groups the entries into per-book highlight files and drops books with no annotations. It opens
 * the chooser with each remaining book matched against the library, or returns false when none
 * remain.
 */
fun importHighlights(state: AppState, books: List<ClippingsParser.Entry>): Boolean {
  val matchable = ClippingsParser.toBooks(books).filter { it.annotations.isNotEmpty() }
  if (matchable.isEmpty()) return false
  val items = matchable.map { h -> ChooserState.ChooserItem(h, mergeBookRecords(state, h)) }
  state.setCurrentView(ChooserState(items))
  return true
}

/** Accepts calibre highlights files, highlights JSON and clippings files; notes go to [currentBook] when given. */
fun importFileForBook(state: AppState, file: File, currentBook: BookRecord? = null): Boolean {
  val bytes = runCatching { file.readBytes() }.getOrNull() ?: return false
  // A file counts as highlights JSON by its .calibre_highlights extension, in any case, or when
  // NoteFileDetector accepts its name and bytes.
  val isJson = file.name.endsWith(".calibre_highlights", ignoreCase = true) ||
    NoteFileDetector.isHighlightsJson(file.name, bytes)
  if (isJson) return importFromBytes(state, bytes, currentBook)
  if (ClippingsParser.isClippingsFile(file.name)) {
    // With no book, clippings go through importFile's general matching. With a book, every book
    // found in the clippings is bound to currentBook.
    if (currentBook == null) return importFile(state, file)
    val clippings = ClippingsParser.mergeClippings(ClippingsParser.parseClippings(TextDecoder.decode(bytes)))
    val matchable = ClippingsParser.toBooks(clippings).filter { it.annotations.isNotEmpty() }
    if (matchable.isEmpty()) return false
    state.setCurrentView(ChooserState(matchable.map { ChooserState.ChooserItem(it, currentBook) }, forBook = true))
    return true
  }
  // CSV and markdown files are not accepted on this path and return false, unlike importFile.
  return false
}

/**
 * Imports highlights JSON straight to the library without the dialog and returns how many notes
 * were added or updated. If the bytes do not parse, it returns 0.
 */
suspend fun countImportedNotes(state: AppState, bytes: ByteArray, currentBook: BookRecord? = null): Int {
  val files = runCatching { HighlightsJson.parseHighlights(bytes) }.getOrDefault(emptyList())
  var count = 0
  for (hf in files) {
    // A file whose book is not in the library is skipped, as is one that fails to load; the rest still count.
    val book = currentBook ?: mergeBookRecords(state, hf) ?: continue
    val checked = runCatching { loadBookNotes(state, hf, book) }.getOrNull() ?: continue
    // saveNotes runs on the Main dispatcher with clear set to false. For example, 3 added and 2
    // updated notes add 5 to the count, while unchanged notes add nothing.
    val changes = withContext(Dispatchers.Main) { saveNotes(state, checked, book, false) }
    count += changes.added.size + changes.updated.size
  }
  return count
}

// ── File routing helpers ────────────────────────────────────────────────────

fun isNotesFile(file: File): Boolean =
  NoteFileDetector.isHighlightsFile(file.name) ||
    (file.extension.equals("json", ignoreCase = true) &&
      runCatching { NoteFileDetector.isHighlightsJson(file.name, file.readBytes()) }.getOrDefault(false))

/**
 * Accepts only .zip files whose non-directory entries all pass
 * NoteFileDetector.containsOnlyHighlights. Any exception while opening or listing the archive
 * gives false.
 */
fun isNotesArchive(file: File): Boolean {
  if (!file.extension.equals("zip", ignoreCase = true)) return false
  return runCatching {
    ZipFile(file).use { zip ->
      val names = Collections.list(zip.entries()).filter { !it.isDirectory }.map { it.name }
      NoteFileDetector.containsOnlyHighlights(names)
    }
  }.getOrDefault(false)
}

/**
 * A file that is not a notes archive goes to importFileForBook with no current book. An archive
 * has each highlight entry parsed, and every book with annotations is matched against the library.
 */
fun importAnnotations(self: AppState, file: File): Boolean {
    if (!isNotesArchive(file)) return importFileForBook(self, file)
    val items = mutableListOf<ChooserItem>()
    ZipFile(file).use { zip ->
        val names = zip.entries().asSequence().filter { !it.isDirectory }.map { it.name }.toList()
        for (name in NoteFileDetector.highlightEntries(names)) {
            // Each listed entry is read fully into memory before it is parsed.
            val bytes = zip.getInputStream(zip.getEntry(name)).readBytes()
            // Clippings entries are decoded as text and merged. Any other entry is read as
            // highlights JSON, where a parse failure yields no books for that entry and the loop
            // moves on.
            val books = if (ClippingsParser.isClippingsFile(name)) {
                val hl = ClippingsParser.parseClippings(TextDecoder.decode(bytes))
                ClippingsParser.toBooks(ClippingsParser.mergeClippings(hl))
            } else runCatching { HighlightsJson.parseHighlights(bytes) }.getOrElse { emptyList() }
            for (h in books.filter { it.annotations.isNotEmpty() }) {
                items.add(ChooserItem(h, mergeBookRecords(self, h)))
            }
        }
    }
    // Returns false only when no entry in the archive held any annotated book.
    if (items.isEmpty()) return false
    self.setCurrentView(ChooserState(items))
    return true
}

/**
 * Extracts the text of a library book in the given format: PDFs are read page by page,
 * other formats through an opened reader. Returns null when the file is missing or unreadable.
 */
private suspend fun extractText(
    self: AppState,
    book: BookRecord,
    format: BookFormat
): List<Pair<String, String>>? = withContext(Dispatchers.IO) {
    // Uses the first file of the requested format. The result is null when the book has no such
    // file or no local copy of it.
    val remote = book.files.firstOrNull { it.format == format } ?: return@withContext null
    val local = self.findLocalFile(book, remote) ?: return@withContext null
    // A PDF is opened and turned into page pairs. Any exception during that step gives null
    // instead of propagating.
    if (format == BookFormat.pdf) {
        return@withContext runCatching {
            PdfDocument.open(local).use { NoteMatcher.pagesAsPairs(it) }
        }.getOrNull()
    }
    // Other formats need a reader from openReader, and a null reader ends with null.
    val reader = self.openReader(BookSession(book, remote, local)) ?: return@withContext null
    try {
        NoteMatcher.chapterTexts(reader)
    } finally {
        // Runs even when chapterTexts throws, so the reader is always closed after use.
        reader.close()
    }
}

/**
 * Builds the import check for one highlights file against one library book. It passes book
 * metadata and two loaders that buildBook may call: one gets the reflowable reader on the IO
 * dispatcher, and one extracts the text of a given format. The formats list leaves out calibre
 * highlight files and files with no format.
 */
suspend fun loadBookNotes(
    self: AppState,
    highlights: HighlightsFile,
    book: BookRecord
): NotesImportCheck =
    NoteMatcher.buildBook(
        file = highlights,
        bookId = book.key,
        title = book.title,
        authors = book.authors,
        identifiers = lowercaseKeys(book),
        formats = book.files.filter { !it.isCalibreHighlights }.mapNotNull { it.format },
        loadReflowable = { withContext(Dispatchers.IO) { self.readerForBook(book) } },
        loadLinks = { extractText(self, book, it) }
    )

/**
 * Stores markup first and then the notes chosen by NoteMatcher.toPresentation, and returns the
 * changes so callers can count them. With clear set, toPresentation is told to clear; what that
 * removes is decided there.
 */
fun saveNotes(
    self: AppState,
    notes: NotesImportCheck,
    book: BookRecord,
    clear: Boolean
): NoteChangeDetector.Changes {
    // A stored note is only replaced when the imported one is newer.
    notes.markup.map { ImageInliner.externalizeImages(it, self.selectionState) }.forEach { n ->
        val existing = self.pageTurnCallback.findMarkup(book.key, n.format, n.pageIndex)
        // Equal timestamps keep the stored copy. For example, a stored updatedMs of 1000 is
        // replaced by an import at 1001 but not by one at 1000.
        if (existing == null || n.updatedMs > existing.updatedMs) self.pageTurnCallback.saveMarkup(book.key, n)
    }
    // The colorScheme counter is bumped once per call whenever any markup came in, even if none of
    // it was newer.
    if (notes.markup.isNotEmpty()) self.colorScheme++

    val changes = NoteMatcher.toPresentation(notes, clear, self.notesFor(book))
    // Only added and updated notes are written; notes the import leaves unchanged are not saved
    // again.
    self.saveNotes(changes.added + changes.updated)
    return changes
}

/**
 * Dialog for importing notes and highlights into the books of [arrival]. While a book chooser or a
 * note viewer is open, that is shown instead of the main dialog.
 */
@Composable
internal fun NotesImportDialog(arrival: ChooserState) {
  // The app state is read from the composition local and is also used as the controller for the
  // buttons and the content.
  val appTheme = LocalAppState.current
  // Maps entry id to the chosen book. It starts with the entries that already have a book and
  // gains the rest from the book chooser.
  val entries = remember(arrival.id) {
    mutableStateMapOf<String, BookRecord>().apply { arrival.entries.forEach { e -> e.book?.let { put(e.entryId, it) } } }
  }
  // Import checks are stored by entry id and filled by the LaunchedEffect below. Rewording choices
  // replace an entry's check with an updated copy.
  val checks = remember(arrival.id) { mutableStateMapOf<String, NotesImportCheck>() }
  // Holds the per-entry state of the switch that also takes in notes that do not fit; a missing
  // entry reads as off.
  val selected = remember(arrival.id) { mutableStateMapOf<String, Boolean>() }
  // Holds the result message; while it is null, the Import button shows and the dismiss button
  // reads Cancel.
  val resolved = remember(arrival.id) { mutableStateOf<String?>(null) }
  // Holds the books listed under the result message, each with a button that closes the dialog and
  // opens that book.
  val ambiguous = remember(arrival.id) { mutableStateListOf<BookRecord>() }
  // Holds the id of the entry whose book chooser is open, or null when no chooser is open.
  val typedAlias = remember(arrival.id) { mutableStateOf<String?>(null) }
  // Holds the id of the entry whose reworded-notes list is open, or null when no list is open.
  val viewerFor = remember(arrival.id) { mutableStateOf<String?>(null) }
  val dismiss = remember(appTheme) { { closeImport(appTheme) } }

  // Load the notes of every matched book that has not been checked yet.
  LaunchedEffect(arrival.id, entries.toMap()) {
    // The effect is keyed on a copy of entries, so it restarts when a book is assigned. Entries
    // that already have a check are skipped, so only new matches load, one after another.
    arrival.entries.forEach { entry ->
      val record = entries[entry.entryId] ?: return@forEach
      if (checks[entry.entryId] == null) checks[entry.entryId] = loadBookNotes(appTheme, entry.file, record)
    }
  }

  // While an entry id is set, the whole dialog is replaced by the book chooser, with the query
  // prefilled from the book title in that entry's file.
  val chooserEntryId = getMessage(typedAlias)
  if (chooserEntryId != null) {
    val book = arrival.entries.firstOrNull { it.entryId == chooserEntryId }
    BookChooserDialog(
      query = book?.file?.book?.title.orEmpty(),
      back = remember(typedAlias) { { stopChoosing(typedAlias) } },
      choose = remember(entries, chooserEntryId, checks, typedAlias) { { pick -> chooseBook(entries, chooserEntryId, checks, typedAlias, pick) } },
    )
    return
  }
  // While viewerFor holds an entry id, that entry's reworded notes are shown instead. A missing
  // check leaves the dialog body empty.
  val notesCompanionTitle = getTitle(viewerFor)
  if (notesCompanionTitle != null) {
    val viewer = checks[notesCompanionTitle]
    AlertDialog(
      onDismissRequest = remember(viewerFor) { { dismissMessage(viewerFor) } },
      confirmButton = { DismissMessageButton(viewerFor) },
      title = NotesImportDialogSingletons.wordedOtherwiseLabel,
      text = { viewer?.let { NoteList(it, checks, notesCompanionTitle) } },
    )
    return
  }
  // The main dialog is reached only when neither the chooser nor the viewer is open.
  AlertDialog(
    onDismissRequest = dismiss,
    confirmButton = { ImportConfirmButton(ambiguous, arrival, checks, entries, appTheme, selected, resolved) },
    dismissButton = { ImportDismissButton(dismiss, resolved) },
    title = NotesImportDialogSingletons.notesAndHighlightsLabel,
    text = { notesImportContent(arrival, entries, typedAlias, checks, selected, viewerFor, resolved, ambiguous, dismiss, appTheme) },
  )
}

/**
 * For example, 5 annotations with one flagged removed, for book Title by A and B, give "4 notes
 * and highlights · Title — A, B". With no book info, only the count is shown.
 */
private fun summaryText(item: ChooserItem): String {
    // Entries flagged "removed" are not counted.
    val kept = item.file.annotations.count { (it["removed"] as? JsonPrimitive)?.content != "true" }
    val bookTitle = item.file.book?.let { info ->
        if (info.authors.isEmpty()) info.title else "${info.title} — ${info.authors.joinToString(", ")}"
    }
    var line = Localizer.localize("%1\$@ notes and highlights", kept)
    bookTitle?.let { line += " · $it" }
    return line
}

/**
 * With an icon, the tint colors both the icon and the text. Without one, the tint is ignored and
 * the text uses onSurfaceVariant.
 */
@Composable
private fun CheckRow(text: String, icon: ImageVector?, tint: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, color = if (icon != null) tint else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

private val MatchColor = Color(0xFF248A3D)
private val WarningColor = Color(0xFFC93400)

// The rows that report how a chosen file's notes match the book, with the doubtful-match switch.
@Composable
private fun CheckRows(
    check: NotesImportCheck?,
    doubtfulToo: Boolean,
    onDoubtful: (Boolean) -> Unit,
) {
    // A null check shows only the spinner row, so none of the rows below and no switch appear
    // until it loads.
    if (check == null) {
        // The check is still running.
        Row(
            Modifier.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                Localizer.localize("Checking them against the book\u2026"),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        return
    }

    // When sameBook is null, no row is shown about which book the file is for.
    when (check.sameBook) {
        false -> CheckRow(
            Localizer.localize("The file is for \u201c%1$@\u201d, not this book.", check.fileTitle ?: ""),
            Icons.Outlined.Warning,
            WarningColor
        )
        true -> CheckRow(
            Localizer.localize("The same book."),
            Icons.Outlined.CheckCircle,
            MatchColor
        )
        null -> {}
    }
    // Each count row below appears only when its list is non-empty, so a file that fully fits
    // shows just the fitting row.
    if (check.fitting.isNotEmpty())
        CheckRow(
            Localizer.localize("%1$@ found in the book's text where they say.", check.fitting.size),
            Icons.Outlined.CheckCircle,
            MatchColor
        )
    if (check.misplaced.isNotEmpty())
        CheckRow(
            Localizer.localize(
                "%1$@ not found in the book's text where they say \u2014 another edition, perhaps.",
                check.misplaced.size
            ),
            Icons.Outlined.Warning,
            WarningColor
        )
    // The count comes from otherFormat but the names come from formatsMissing, so three notes
    // in two absent formats read as "3 for AZW3, PDF".
    if (check.otherFormat.isNotEmpty())
        // toUpperLabel is remembered, so the transform passed to joinToString stays the same
        // across recompositions.
        CheckRow(
            Localizer.localize(
                "%1$@ for %2$@, which this book does not have.",
                check.otherFormat.size,
                check.formatsMissing.joinToString(
                    ", ",
                    transform = remember<(BookFormat) -> CharSequence> { ::toUpperLabel }
                )
            ),
            Icons.Outlined.Warning,
            WarningColor
        )
    if (check.unchecked.isNotEmpty())
        CheckRow(
            Localizer.localize("%1$@ with no passage to check.", check.unchecked.size),
            Icons.AutoMirrored.Outlined.Notes,
            MaterialTheme.colorScheme.onSurfaceVariant
        )
    // Only offered when some notes match doubtfully.
    if (check.countNotFitting > 0) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                Localizer.localize("Take In Those That Do Not Fit Too"),
                modifier = Modifier.weight(1f)
            )
            // The switch only reports changes; its checked state comes from the caller's
            // selections map.
            Switch(checked = doubtfulToo, onCheckedChange = onDoubtful)
        }
    }
}

// Scrollable list of notes whose rewording can be chosen; a choice is stored as an
// updated copy of the check under the entry's id.
@Composable
private fun NoteList(
    check: NotesImportCheck?,
    choices: SnapshotStateMap<String, NotesImportCheck>,
    entryId: String,
) {
    // The list has a fixed 520 by 480 dp size, and with a null check the column stays empty.
    Column(
        Modifier
            .width(520.dp)
            .height(480.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // Each callback is remembered per note and rebuilt when the check changes. It adds or
        // replaces this note's choice in a copy of the check it was built with.
        check?.notesWithRewording()?.forEach { note ->
            val onChoice = remember(choices, entryId, check, note) {
                { choice: NotesImportCheck.RewordChoice ->
                    choices[entryId] = check.copy(rewordedChoices = check.rewordedChoices + (note.id to choice))
                    Unit
                }
            }
            RewordedRow(note = note, check = check, onChoose = onChoice)
        }
    }
}

// Shown only while no result text is set; enabled once at least one entry has both a
// check and a matching book.
@Composable
private fun ImportConfirmButton(
    imported: SnapshotStateList<BookRecord>,
    chooser: ChooserState,
    checks: SnapshotStateMap<String, NotesImportCheck>,
    matches: SnapshotStateMap<String, BookRecord>,
    library: LibraryController,
    metadata: SnapshotStateMap<String, Boolean>,
    resultText: MutableState<String?>,
) {
    // Once resultText holds a message the button is not drawn at all, so the import cannot be
    // confirmed twice.
    if (getText(resultText) == null) {
        val onConfirm = remember(imported, chooser, checks, matches, library, metadata, resultText) {
            { confirmButtonAction(imported, chooser, matches, checks, library, metadata, resultText) }
        }
        // For example, with three entries where only one has both a loaded check and a book, the
        // button is enabled.
        TextButton(
            onClick = onConfirm,
            enabled = chooser.entries.any { entry -> checks[entry.key] != null && matches[entry.key] != null },
        ) {
            Text(Localizer.localize("Import"))
        }
    }
}

@Composable
private fun ImportDismissButton(onDismiss: () -> Unit, resultText: MutableState<String?>) {
    TextButton(onClick = onDismiss) {
        // The same button closes the dialog before and after the import; only its label changes.
        Text(if (getText(resultText) == null) Localizer.localize("Cancel") else Localizer.localize("Done"))
    }
}

@Composable
private fun notesImportContent(chooser: ChooserState, recordsByEntry: SnapshotStateMap<String, BookRecord>, queryState: MutableState<String?>, checks: SnapshotStateMap<String, NotesImportCheck>, selections: SnapshotStateMap<String, Boolean>, resetState: MutableState<String?>, messageState: MutableState<String?>, pickedBooks: SnapshotStateList<BookRecord>, onRefresh: () -> Unit, controller: LibraryController) {
    // The content has a fixed 540 by 520 dp size and scrolls as a whole.
    Column(modifier = Modifier.width(540.dp).height(520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each entry shows its summary and then either its bound book with check rows or a button
        // to choose a book.
        chooser.entries.forEach { entry ->
            FormHeader(summaryText(entry))
            val record = recordsByEntry[entry.entryId]
            if (record != null) {
                // Clicking the row sets queryState to this entry's id. The dialog is given
                // typedAlias here, so this reopens the book chooser for the entry.
                Row(Modifier.fillMaxWidth().clickable { setStateFromItem(entry, queryState) }.padding(vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text(Localizer.localize("Into"), Modifier.weight(1f))
                    Text(record.title, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                val check = checks[entry.entryId]
                // An entry with no stored selection reads as false, so the switch starts off.
                val checked = selections[entry.entryId] == true
                CheckRows(check, checked) { putSelection(selections, entry, it) }
                // Rewording rows appear only after the entry's check has loaded. "One by one" sets
                // resetState, which is viewerFor here, to open the note list.
                checks[entry.entryId]?.let { current -> RewordedRows(current, { setAllChoices(checks, entry, current, it) }, { resetStateFromItem(entry, resetState) }) { note, choice -> setNoteChoice(checks, entry, current, note, choice) } }
            } else TextButton({ assignStateFromItem(entry, queryState) }, content = NotesImportDialogSingletons.chooseBookRow)
            HorizontalDivider(Modifier.padding(vertical = 6.dp))
        }
        // The message appears once it is set, followed by one button per book in pickedBooks that
        // first calls onRefresh and then opens the book.
        getText(messageState)?.let { message ->
            Text(message, Modifier.padding(vertical = 8.dp))
            pickedBooks.forEach { TextButton({ runThenRefresh(onRefresh, controller, it) }) { OpenBookRow(it, this) } }
        }
    }
}

/**
 * Stores the entry id in the given state; assignStateFromItem does the same.
 */
private fun setStateFromItem(item: ChooserState.ChooserItem, state: MutableState<String?>) {
    setMessage(state, item.entryId)
}

/**
 * Records the switch value for this entry, overwriting any earlier value.
 */
private fun putSelection(
    map: SnapshotStateMap<String, Boolean>,
    item: ChooserState.ChooserItem,
    keep: Boolean,
) {
    map[item.entryId] = keep
}

/**
 * For example, reworded keys n1 and n2 with discard give the map {n1: discard, n2: discard}. This
 * replaces any one-by-one choices, and the keys come from reworded rather than from the earlier
 * choices.
 */
private fun setAllChoices(
    items: SnapshotStateMap<String, NotesImportCheck>,
    item: ChooserState.ChooserItem,
    b1: NotesImportCheck,
    choice: NotesImportCheck.RewordChoice,
) {
    items[item.entryId] =
        b1.copy(rewordedChoices = b1.reworded.keys.associateWith { choice })
}

/**
 * Stores the entry id in the given state, which opens the note list when that state is viewerFor.
 */
private fun resetStateFromItem(item: ChooserState.ChooserItem, state: MutableState<String?>) {
    setTitle(state, item.entryId)
}

/**
 * Adds this note's choice to the check's choices and keeps the other notes' choices. A choice made
 * earlier for the same note is replaced.
 */
private fun setNoteChoice(
    items: SnapshotStateMap<String, NotesImportCheck>,
    item: ChooserState.ChooserItem,
    b1: NotesImportCheck,
    note: ReadingNote,
    choice: NotesImportCheck.RewordChoice,
) {
    items[item.entryId] =
        b1.copy(rewordedChoices = b1.rewordedChoices + (note.id to choice))
}

private fun assignStateFromItem(item: ChooserState.ChooserItem, state: MutableState<String?>) {
    setMessage(state, item.entryId)
}

private fun runThenRefresh(
    function: () -> Unit,
    refreshState: AppState,
    record: BookRecord,
) {
    // The dialog closes before the book opens in the reader.
    function()
    // Opens the record through the app state after the given function has run.
    refreshState.openBook(record)
}

@Composable
private fun OpenBookRow(record: BookRecord, scope: RowScope) {
    // The label reads Open followed by the book title in curly quotes.
    Text(Localizer.localize("Open \u201c%1\$@\u201d", record.title))
}

/**
 * For example, pdf becomes "PDF". Locale.ROOT keeps the result the same whatever the default
 * locale is.
 */
private fun toUpperLabel(b1: BookFormat): CharSequence {
    return b1.name.uppercase(Locale.ROOT)
}

// True when every reworded note is set to the given choice.
private fun allChoicesAre(b1: NotesImportCheck, choice: NotesImportCheck.RewordChoice): Boolean {
    // With no reworded keys this returns true, since all holds over an empty set.
    return b1.reworded.keys.all { b1.choiceFor(it) == choice }
}

/**
 * Passes the choice straight to the given callback.
 */
private fun invokeChoice(
    function: (NotesImportCheck.RewordChoice) -> Unit,
    it: NotesImportCheck.RewordChoice,
) {
    function(it)
}

@Composable
private fun RewordedRow(a1: NotesImportCheck.RewordChoice, s: String, b1: NotesImportCheck, scope: RowScope) {
    val display = if (allChoicesAre(b1, a1)) "✓ $s" else s
    val tint = if (a1 == NotesImportCheck.RewordChoice.discard) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Text(display, color = tint)
}

/**
 * Passes the note and the choice straight to the given callback.
 */
private fun invokeNoteChoice(
    function: (ReadingNote, NotesImportCheck.RewordChoice) -> Unit,
    note: ReadingNote,
    it: NotesImportCheck.RewordChoice,
) {
    function(note, it)
}

/**
 * Throws NoSuchElementException when the choice is not in the list.
 */
private fun labelForChoice(list: List<Pair<NotesImportCheck.RewordChoice, String>>, a1: NotesImportCheck.RewordChoice): String {
    return list.first { it.first == a1 }.second
}

/**
 * Passes the choice straight to the given callback.
 */
private fun invokeChoiceCallback(
    function: (NotesImportCheck.RewordChoice) -> Unit,
    it: NotesImportCheck.RewordChoice,
) {
    function(it)
}

private fun getText2(state: MutableState<String>): String {
    return state.value
}

private fun setText2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getBooks(state: MutableState<List<BookRecord>>): List<BookRecord> {
    return state.value
}

private fun setBooks(state: MutableState<List<BookRecord>>, value: List<BookRecord>) {
    state.value = value
}

/**
 * Only forwards clicks to requestDismiss.
 */
@Composable
internal fun BookChooserCancelButton(requestDismiss: () -> Unit) {
    TextButton(onClick = requestDismiss) {
        Text(Localizer.localize("Cancel"))
    }
}

private fun getText(state: MutableState<String?>): String? = state.value

private fun getMessage(state: MutableState<String?>): String? = state.value

private fun getTitle(state: MutableState<String?>): String? = state.value

private fun setMessage(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun setTitle(state: MutableState<String?>, value: String) {
    state.value = value
}

/** A [label] and the [current] one of [choices] on a button; the button opens a menu of all of them. */
@Composable
private fun <T> ChoiceRow(label: String, current: T, choices: List<T>, labelFor: (T) -> String, onChoose: (T) -> Unit) {
    // The menu is closed before onChoose runs, and items appear in the order of choices.
    DropdownChoice(label, labelFor(current)) { dismiss ->
        choices.forEach { choice ->
            DropdownMenuItem(text = { Text(labelFor(choice)) }, onClick = { dismiss(); onChoose(choice) })
        }
    }
}

/**
 * Asks for a file of notes or highlights and brings them into [record]; false when the chosen
 * file holds none this app reads. Nothing chosen counts as done.
 */
suspend fun addNote(state: AppState, record: BookRecord): Boolean {
    // The AWT file dialog is created and shown on the Main dispatcher.
    val file = withContext(Dispatchers.Main) {
        val dialog = createFileDialog(Localizer.localize("Import Notes & Highlights…"), java.awt.FileDialog.LOAD)
        try {
            // A LOAD FileDialog is modal, so this call returns only after the user picks a file or
            // cancels.
            dialog.isVisible = true
            // dialog.file is null on cancel, which leads to returning true without importing
            // anything.
            dialog.file?.let { File(dialog.directory, it) }
        } finally {
            // The dialog is disposed in finally even if building the File throws.
            dialog.dispose()
        }
    } ?: return true
    return importFileForBook(state, file, record)
}
