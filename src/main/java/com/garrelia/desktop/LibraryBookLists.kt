/*
 * Builds the desktop library's Compose UI: the overflow menu, the overlays drawn on covers, the
 * book list row, and three book-list screens. Every composable reads shared state from
 * LocalAppState (the repository) and, where it navigates, LocalActions. Each screen remembers its
 * book list under keys such as repo.retryCount and the display settings, so the list is rebuilt
 * only when one of those values changes. Each screen then feeds the same list to its selection
 * toggle, BookGrid and BookSelectionBar. A tap on a row goes through requestBookAction, which
 * offers the book to the repository before opening the book screen.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.BookRecordHelper
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.sync.SyncMode
import kotlin.ranges.coerceIn
import androidx.compose.material3.Text

/** Overflow menu of the library screen: sync, import and create actions, plus the two dialogs
 *  it can open. */
@Composable
internal fun LibraryActionsMenu() {
    val repo = LocalAppState.current
    val actions = LocalActions.current
    // These three flags are separate: one click can close the menu and open a dialog, and the
    // dialogs are drawn outside the Box so they outlive the closed menu.
    var menuOpen by remember { mutableStateOf(false) }
    var newBookOpen by remember { mutableStateOf(false) }
    var newNoteOpen by remember { mutableStateOf(false) }
    // retryCount is read before the storage index is checked
    val hasLibraryAccounts = repo.libraryAccounts.isNotEmpty() ||
        repo.retryCount.let { repo.storageIndex.libraries.isNotEmpty() }
    Box {
        IconButton(onClick = { menuOpen = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = null)
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Refresh and full sync appear when there are library accounts or the storage index
            // lists libraries, and both stay disabled while repo.isRefreshing is true.
            if (hasLibraryAccounts) {
                DropdownMenuItem(text = { Text(LibraryMenuItems.entry(0)) },
                    onClick = { menuOpen = false; repo.refresh() }, enabled = !repo.isRefreshing)
                DropdownMenuItem(text = { Text(LibraryMenuItems.entry(1)) },
                    onClick = { menuOpen = false; repo.setSyncStatus(SyncMode.full) }, enabled = !repo.isRefreshing)
                HorizontalDivider()
            }
            // Upload needs real library accounts; a storage-index library alone does not show this
            // entry.
            if (repo.libraryAccounts.isNotEmpty()) DropdownMenuItem(
                text = { Text(LibraryMenuItems.entry(2)) },
                onClick = { menuOpen = false; actions.addItem(DesktopScreen.Upload) })
            // The menu closes before the chooser opens, so it stays closed even when the user
            // cancels; a null result returns from the click lambda and nothing is imported.
            DropdownMenuItem(text = { Text(LibraryMenuItems.entry(3)) }, onClick = {
                menuOpen = false
                (chooseImportFiles() ?: return@DropdownMenuItem).let { BookImporter.addFiles(repo, it) }
            })
            // The chosen folder goes in as a one-element list to the same BookImporter.addFiles
            // used for single files.
            DropdownMenuItem(text = { Text(LibraryMenuItems.entry(4)) }, onClick = {
                menuOpen = false
                val dir = chooseFolder() ?: return@DropdownMenuItem
                BookImporter.addFiles(repo, listOf(dir))
            })
            // Media files and folders go to repo.importFiles rather than BookImporter.
            DropdownMenuItem(text = { Text(LibraryMenuItems.entry(5)) }, onClick = {
                menuOpen = false
                val paths = chooseMediaFiles() ?: return@DropdownMenuItem
                repo.importFiles(paths)
            })
            DropdownMenuItem(text = { Text(LibraryMenuItems.entry(6)) }, onClick = {
                menuOpen = false
                val dir = chooseMediaFolder() ?: return@DropdownMenuItem
                repo.importFiles(listOf(dir))
            })
            // These two entries only raise a flag; the dialogs themselves are composed after the
            // Box.
            DropdownMenuItem(text = { Text(LibraryMenuItems.entry(7)) },
                onClick = { menuOpen = false; newBookOpen = true })
            DropdownMenuItem(text = { Text(LibraryMenuItems.entry(8)) },
                onClick = { menuOpen = false; newNoteOpen = true })
            HorizontalDivider()
            DropdownMenuItem(text = { Text(LibraryMenuItems.entry(9)) },
                onClick = { menuOpen = false; actions.addItem(DesktopScreen.Tasks) })
            // The Downloaded screen entry follows the same condition as refresh and sync.
            if (hasLibraryAccounts) DropdownMenuItem(text = { Text(LibraryMenuItems.entry(10)) },
                onClick = { menuOpen = false; actions.openScreen(AppAction.Downloaded) })
            DropdownMenuItem(text = { Text(LibraryMenuItems.entry(11)) },
                onClick = { menuOpen = false; actions.openScreen(AppAction.Settings) })
        }
    }
    // Each dialog clears only its own flag on dismiss, so the next recomposition removes it.
    if (newBookOpen) NewNotebookDialog(onDismiss = { newBookOpen = false })
    if (newNoteOpen) NewManuscriptDialog(onDismiss = { newNoteOpen = false })
}

/** Reading-progress strip at a cover's bottom edge; nothing is drawn at 1 % or less. */
@Composable
internal fun ReadingProgressBar(book: BookRecord, modifier: Modifier = Modifier) {
    val repo = LocalAppState.current
    // A book with no stored progress counts as 0.0.
    val progress = repo.getReadingPlaces().let { repo.getReadingProgress(book) ?: 0.0 }
    // Progress of 0.01 or less draws nothing: 0.005 and 0.01 are skipped, while 0.02 draws a
    // strip.
    if (progress <= 0.01) return
    val barColor = MaterialTheme.colorScheme.primary
    // BoxWithConstraints supplies maxWidth for the fill. With a 200 dp track, progress 0.4 gives
    // an 80 dp fill, and 1.3 is clamped to the full 200 dp. The spoken text rounds progress times
    // 100, so 0.456 reads as 46.
    BoxWithConstraints(modifier.fillMaxWidth().height(4.dp).background(Color.Black.copy(alpha = 0.35f))
        .semantics { contentDescription = Localizer.localize("Read %1\$@ %", Math.round(progress * 100)) }) {
        Box(
            Modifier.width(maxWidth * progress.toFloat().coerceIn(0f, 1f)).fillMaxHeight().background(barColor)
        )
    }
}

/** "No file yet" tag with a bookmark icon, drawn over a cover. */
@Composable
internal fun NoFileBadge(modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) rounds by 50 percent, so the tag is a capsule over an 85 percent
    // opaque surface colour.
    Row(
        modifier.background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f), RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Bookmark, contentDescription = null, modifier = Modifier.size(11.dp))
        Spacer(Modifier.width(3.dp))
        Text(
            Localizer.localize("No file yet"),
            style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold
        )
    }
}

/** A cover with the reading-progress strip at its bottom edge and, where needed, the no-file badge. */
@Composable
internal fun MarkedCover(book: BookRecord, modifier: Modifier = Modifier) {
    Box(modifier) {
        // Children draw in order, so the progress strip and the badge sit above the cover.
        Cover(book, Modifier.fillMaxWidth())
        ReadingProgressBar(book, Modifier.align(Alignment.BottomCenter))
        if (BookRecordHelper.hasNoFiles(book)) NoFileBadge(Modifier.align(Alignment.BottomStart).padding(5.dp))
    }
}

/** One book as a list row: small cover, then title, authors and a line built from the fields
 *  that are set: series, formats, total size and, where it matters, the library name. */
@Composable
internal fun BookRow(book: BookRecord) {
    val repo = LocalAppState.current
    val actions = LocalActions.current
    // Pieces are added only when they have a value and are joined with " · " in the third text
    // line.
    val extra = mutableListOf<String>()
    // Series "Dune" with index 2.0 becomes "Dune #2", with 2.5 "Dune #2.5", and with no index just
    // "Dune".
    book.series?.let { extra += book.seriesIndex?.let { idx -> "$it #${formatProgress(idx)}" } ?: it }
    // Files flagged isCalibreHighlights are left out; if no file remains, "No file yet" stands in
    // place of the format list.
    val formats = book.files.filter { !it.isCalibreHighlights }.map { it.formatName }
    extra += formats.ifEmpty { listOf(Localizer.localize("No file yet")) }.joinToString(", ")
    // Null sizes are skipped in the sum, and the size is added only when formatSize returns
    // non-empty text.
    formatSize(book.files.mapNotNull { it.sizeBytes }.sum()).takeIf { it.isNotEmpty() }?.let { extra += it }
    // The library name is shown when there is more than one account, or when the book is local or
    // in storage.
    if (repo.libraryAccounts.size > 1 || book.isLocal || book.isStorage) extra += repo.getLibraryName(book)
    Row(
        Modifier.fillMaxWidth().clickable { requestBookAction(repo, actions, book) }.padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(Modifier.width(46.dp)) {
            Cover(book, Modifier.fillMaxWidth(), false)
            ReadingProgressBar(book, Modifier.align(Alignment.BottomCenter))
            CoverBadge(book, true, Modifier.align(Alignment.BottomEnd))
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left after the 46 dp cover and the 14 dp
        // spacer.
        Column(Modifier.weight(1f)) {
            Text(
                book.title, style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2
            )
            if (book.authors.isNotEmpty()) Text(
                book.authors.joinToString(", "), style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Text(
                extra.joinToString(" · "), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 2
            )
        }
    }
}

/** "2" rather than "2.0" for whole numbers. */
internal fun formatProgress(p: Double): String = if (p % 1.0 == 0.0) p.toLong().toString() else p.toString()

/** Centered footer line under a book list. */
@Composable
internal fun BookListFooter(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(10.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
}

/** Saved books that have no file yet. */
@Composable
internal fun WantToReadScreen() {
    val repo = LocalAppState.current
    val retryCount = repo.retryCount
    val headerBooks = repo.recentBooks
    // recentBooks is only a remember key and is not passed to wantToRead; a change to it or to
    // retryCount rebuilds the list.
    val list = remember(retryCount, headerBooks) { repo.wantToRead() }
    val selection = rememberBookSelection()
    // Runs again whenever the sign-in state or the list changes.
    LaunchedEffect(repo.navigationState.isSignedIn, list) {
        // The effect restarts when either key changes and calls getWhoHas with the current list.
        repo.navigationState.getWhoHas(list)
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Want to Read")) { SelectionToggle(selection, list) }
        if (list.isEmpty()) EmptyState(
            Localizer.localize("Nothing to Read Yet"),
            Localizer.localize("Books you keep from Home, or from a book's page shared with the app, wait here until you add their file.")
        ) else {
            BookGrid(list, Modifier.weight(1f), selection = selection,
                slot = { Text(LibraryMenuItems.entry(LibraryMenu.WANTED_BOOKS_ACTION_INDEX)) })
            BookSelectionBar(selection, list)
            // The count footer shows only while no selection is active.
            if (!selection.isActive) BookListFooter(Localizer.localize("%1\$@ books without a file yet", list.size))
        }
    }
}

/** Every downloaded book; the footer also counts those still downloading. */
@Composable
internal fun DownloadedBooksScreen() {
    val repo = LocalAppState.current
    val retryCount = repo.retryCount
    val downloadedAt = repo.downloads.keys
    val prefs = repo.displaySettings
    // The download map's key set, retryCount and the display settings are all keys, so a new
    // download entry or a display change rebuilds the list.
    val list = remember(retryCount, downloadedAt, prefs) { repo.getDownloadedBooks() }
    // inFlight counts listed books whose key is in repo.downloads and is recomputed on every
    // recomposition. With five books, two of them keyed in downloads, the footer reads "5 books ·
    // 2 downloading".
    val inFlight = list.count { repo.downloads.containsKey(it.key) }
    val selection = rememberBookSelection()
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Downloaded Books")) {
            SelectionToggle(selection, list)
            // A null pick is ignored. Otherwise repo.displaySettings is set, and because it is a
            // remember key the list is rebuilt.
            DisplaySettingsPicker(repo.displaySettings) { it?.let { mode -> repo.displaySettings = mode } }
        }
        if (list.isEmpty()) EmptyState(
            Localizer.localize("No Downloaded Books"),
            Localizer.localize("Books you download are listed here, as soon as the download starts.")
        ) else {
            BookGrid(list, Modifier.weight(1f), selection = selection)
            BookSelectionBar(selection, list)
            // The footer uses the combined text when anything is downloading. Otherwise it is "1
            // book" for a single book and the plain count for any other size.
            if (!selection.isActive) BookListFooter(
                if (inFlight > 0) Localizer.localize("%1\$@ books · %2\$@ downloading", list.size, inFlight)
                else if (list.size == 1) Localizer.localize("1 book") else Localizer.localize("%1\$@ books", list.size)
            )
        }
    }
}

/** The saved-library books matching [value] for the given [kind], titled with [value]. */
@Composable
internal fun FilteredBooksScreen(kind: BookFilterType, value: String) {
    val repo = LocalAppState.current
    val retryCount = repo.retryCount
    val prefs = repo.displaySettings
    // A change to the filter kind or value rebuilds the list as well as the repository keys.
    val list = remember(kind, value, retryCount, prefs) {
        repo.getBooksForFilter(kind, value)
    }
    val selection = rememberBookSelection()
    Column(Modifier.fillMaxSize()) {
        // The filter value itself serves as the screen title.
        TopBar(value) {
            SelectionToggle(selection, list)
            DisplaySettingsPicker(repo.displaySettings) { it?.let { mode -> repo.displaySettings = mode } }
        }
        if (list.isEmpty()) EmptyState(
            Localizer.localize("No books"),
            Localizer.localize("Nothing in the saved library matches “%1\$@”.", value)
        ) else {
            BookGrid(list, Modifier.weight(1f), selection = selection)
            BookSelectionBar(selection, list)
        }
    }
}

/** Lets the repository handle the book first; if it does not, the book goes to [actions] as a
 *  finish action. */
internal fun requestBookAction(controller: LibraryController, dispatcher: NavigationState, book: BookRecord) {
    // playBookAudio reports whether it handled the book; only on false is a Book screen for it
    // added to the dispatcher.
    if (!controller.playBookAudio(book)) dispatcher.addItem(DesktopScreen.Book(book))
}
