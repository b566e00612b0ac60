/*
 * Builds the library's book lists: covers with their badges, a lazy grid or list of books, the
 * choosing of several books with a bar of bulk actions, and the dialogs and pickers these share.
 * Decoded covers are kept in one access-ordered cache that each Cover reads and fills under its
 * lock. BookGrid lays books out by the library's layout preference and holds two states, one for
 * the read-list dialog and one for the shelf dialog, which it passes to every item and which the
 * dialogs clear on dismiss. BookSelectionBar works on the SearchSession from
 * rememberBookSelection, shows itself only while that session is active, and opens one dialog at a
 * time through a single string state.
 */
package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.export.ExportFormat
import com.garrelia.core.home.BookRecordHelper
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookLayout
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.LibrarySort
import java.awt.FileDialog
import java.io.File
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

// The pieces every book list of the library is built from: covers, the grid or list of books,
// the selection of books and its actions, the empty state and the small dialogs they share.

/** The books chosen on one screen; a fresh selection each time the screen is shown. */
@Composable
fun rememberBookSelection(): SearchSession = remember { SearchSession() }

/** Covers already decoded, by book key and cover address; the oldest go first past 300. */
private val coverBitmaps = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
    // With accessOrder true, reads as well as writes move an entry to the newest end, so the
    // eldest is the least recently used; once an insert makes the size 301, that entry is dropped.
    // Because even get reorders the map, every access below is wrapped in synchronized.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean = size > 300
}

/**
 * A book's cover at 2:3. Until the picture is read, or when the book has none, a plain card
 * stands in, with the book's title on it unless [hideTitleOverlay].
 */
@Composable
fun Cover(book: BookRecord, modifier: Modifier = Modifier, hideTitleOverlay: Boolean = true) {
    val controller = LocalAppState.current
    // Keyed on the cover address as well as the book, so a new coverURL gives a new entry and a
    // fresh load while the old picture stays until evicted; a null coverURL still makes a key,
    // ending in null.
    val cacheKey = book.key + "|" + book.coverURL
    // The initial value comes from the cache at once, so a cover already decoded shows on the
    // first frame; the producer restarts whenever cacheKey changes.
    val bitmap by produceState(synchronized(coverBitmaps) { coverBitmaps[cacheKey] }, cacheKey) {
        // Read again inside the producer because produceState keeps the previous value when its
        // key changes, which would otherwise leave the old key's picture, and because another
        // Cover with the same key may have filled the cache meanwhile.
        value = synchronized(coverBitmaps) { coverBitmaps[cacheKey] }
        // Only a book with a cover address is loaded; without one, or when loading gives null, the
        // value stays null, nothing is cached and the placeholder is drawn, so a later composition
        // tries again.
        if (value == null && book.coverURL != null) {
            value = RecordCoverLoader(controller, book).loadBitmap(this)
                ?.also { synchronized(coverBitmaps) { coverBitmaps[cacheKey] = it } }
        }
    }
    // The Box takes its height from its width at 2:3, for example 128dp wide gives 192dp tall, so
    // the placeholder and the picture take the same space.
    Box(
        modifier.aspectRatio(2f / 3f).clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local val because bitmap is a delegated property, and the null check must
        // hold for the smart cast.
        val picture = bitmap
        if (picture != null) {
            // Crop fills the whole 2:3 box, cutting the edges of a picture of another ratio rather
            // than leaving bands.
            Image(picture, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (hideTitleOverlay) {
            Icon(Icons.AutoMirrored.Outlined.MenuBook, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(
                book.title,
                Modifier.padding(6.dp),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * What a cover shows of the book's file: a ring while it downloads, an arrow for a server book
 * that is not on this computer yet, or the no-file tag.
 */
@Composable
fun CoverBadge(book: BookRecord, small: Boolean, modifier: Modifier = Modifier) {
    val controller = LocalAppState.current
    val size = if (small) 14.dp else 20.dp
    // A key present in downloads means a download is running, and its value is used as the ring's
    // progress.
    val downloading = controller.downloads[book.key]
    when {
        // when takes the first true case, so a running download hides the other badges.
        downloading != null -> CircularProgressIndicator(
            progress = { downloading.toFloat() },
            modifier = modifier.padding(3.dp).size(size).background(MaterialTheme.colorScheme.surface, CircleShape),
            strokeWidth = 2.dp,
        )
        // A book with no files shows the no-file tag only at full size; at small size this branch
        // still matches, so nothing at all is drawn.
        BookRecordHelper.hasNoFiles(book) -> if (!small) NoFileBadge(modifier.padding(5.dp))
        // A server book gets the arrow only when none of its files is found on this computer, so
        // one local file hides it; a local book reaching this point shows no badge.
        !book.isLocal && book.files.none { controller.findLocalFile(book, it) != null } -> Icon(
            Icons.Outlined.Download,
            Localizer.localize("Not downloaded"),
            modifier = modifier.padding(3.dp).size(size).background(MaterialTheme.colorScheme.surface, CircleShape).padding(2.dp),
        )
    }
}

/** The tick of a chosen book, or an empty ring while choosing. */
@Composable
fun SelectionMark(selected: Boolean, modifier: Modifier = Modifier) {
    // Only the chosen state has a content description; the empty ring is not announced.
    Icon(
        if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
        contentDescription = if (selected) Localizer.localize("Selected") else null,
        modifier = modifier.background(MaterialTheme.colorScheme.surface, CircleShape),
        tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Lets a click choose [record] while [session] is choosing, or with Shift, Ctrl or Cmd held;
 * [tags] gives the keys shown, in order, for Shift's range.
 */
fun Modifier.selectOnTap(session: SearchSession?, record: BookRecord, tags: () -> List<String>): Modifier =
    if (session == null) this else pointerInput(session, record.key) {
        // Keyed on the session and the book's key, so the handler restarts for another book or
        // session, and awaitEachGesture calls invokeWithScope once per gesture for as long as the
        // modifier is attached; a null session returns the modifier unchanged.
        awaitEachGesture { invokeWithScope(session, record, tags) }
    }

/**
 * The books as covers or as a list, as the library's layout is set, each with its context menu;
 * [slot] adds something under each book, and [onLastShown] runs when the last one shows.
 */
@Composable
fun BookGrid(
    books: List<BookRecord>,
    modifier: Modifier = Modifier,
    selection: SearchSession = rememberBookSelection(),
    onLastShown: (() -> Unit)? = null,
    slot: (@Composable (BookRecord) -> Unit)? = null,
) {
    val controller = LocalAppState.current
    val navigation = LocalActions.current
    // Shared by all items: an item's menu sets one to its book, and the dialogs at the end open
    // for it and set it back to null, so at most one read-list and one shelf dialog are open at a
    // time.
    val readListRecord = remember { mutableStateOf<BookRecord?>(null) }
    val shelfRecord = remember { mutableStateOf<BookRecord?>(null) }
    // Remembered per books list; the lambda maps the keys anew each time it is called, so the list
    // is built only when a caller asks for it.
    val keys = remember(books) { { books.map { it.key } } }
    // The list preference gives a LazyColumn; any other layout value gives the grid.
    if (controller.preferences.layout == BookLayout.list) {
        LazyColumn(modifier.fillMaxWidth()) {
            // Items are keyed by book key, so keys in books must be unique, as Compose lazy lists
            // throw on a duplicate key; the key also lets an item's state follow its book when the
            // list reorders.
            items(books.size, key = { books[it].key }) { index ->
                BookRowItem(books, slot, onLastShown, books, selection, keys, controller, navigation, readListRecord, shelfRecord)
                    .renderItem(this, index)
            }
        }
    } else {
        // Adaptive fits as many columns of at least 128dp as the width allows: in 600dp less 20dp
        // padding each side, 560dp with 18dp gaps gives (560 + 18) / (128 + 18), so 3 columns of
        // about 175dp.
        LazyVerticalGrid(
            GridCells.Adaptive(128.dp),
            modifier.fillMaxWidth(),
            contentPadding = PaddingValues(20.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            items(books.size, key = { books[it].key }) { index ->
                with(BookGridItemContent(books, onLastShown, books, selection, keys, controller, navigation, slot, readListRecord, shelfRecord)) {
                    itemContent(index)
                }
            }
        }
    }
    // Each dialog gets a one-book list; dismissing sets the state to null, which removes the
    // dialog on the next composition.
    readListRecord.value?.let { AddToReadListDialog(listOf(it)) { readListRecord.value = null } }
    shelfRecord.value?.let { AddToShelfDialog(listOf(it)) { shelfRecord.value = null } }
}

/** A book with its context menu; the menu's shelf and read-list choices open their dialogs through the two states. */
@Composable
fun BookRecordEditorDialogs(
    controller: LibraryController,
    dispatcher: ActionDispatcher,
    book: BookRecord,
    readListRecord: MutableState<BookRecord?>,
    shelfDialogRecord: MutableState<BookRecord?>,
    content: @Composable () -> Unit,
) {
    // Rebuilt only when controller, book or dispatcher changes; the two states are passed through
    // so a menu choice can open the dialogs.
    val items = remember(controller, book, dispatcher) {
        ContextMenuItemsProvider(true, controller, book, dispatcher, readListRecord, shelfDialogRecord)
    }
    KeyedContextMenuArea(items = items, content = content)
}

/** "Select" to start choosing books, "Done" to stop. */
@Composable
fun SelectionToggle(selection: SearchSession, books: List<BookRecord>) {
    // With no books there is nothing to choose, so no toggle is drawn.
    if (books.isEmpty()) return
    TextButton(onClick = { if (selection.isActive) selection.deactivate() else selection.activate() }) {
        Text(if (selection.isActive) Localizer.localize("Done") else Localizer.localize("Select"))
    }
}

/** While books are being chosen: how many, and what can be done with them. */
@Composable
fun BookSelectionBar(selection: SearchSession, books: List<BookRecord>) {
    // Draws nothing while the session is inactive, so callers can place the bar under a list
    // without checking.
    if (!selection.isActive) return
    val controller = LocalAppState.current
    val scope = rememberCoroutineScope()
    // Keeps the order of books and counts only chosen keys present in this list: three tags of
    // which one book is not in books show 2 selected.
    val chosen = books.filter { it.key in selection.tags }
    // Names the open dialog, null for none; holding one value means opening a dialog replaces any
    // other.
    var dialog by remember { mutableStateOf<String?>(null) }
    // Remembered per controller, so isBusy, status and result survive recomposition for the export
    // button and the result dialog to read.
    val exporter = remember(controller) { BookExporter(controller, controller.scope) }
    HorizontalDivider()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Exactly one book takes the singular text; zero and two or more use the count.
        Text(
            if (chosen.size == 1) Localizer.localize("1 book selected") else Localizer.localize("%1\$@ books selected", chosen.size),
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        // toggleAll gets every key in books, not only the chosen ones.
        TextButton(onClick = { selection.queue.toggleAll(books.map { it.key }) }) {
            // Reads Choose None only when every book shown is chosen; with 5 books and 4 chosen it
            // reads Choose All.
            Text(if (chosen.size == books.size) Localizer.localize("Choose None") else Localizer.localize("Choose All"))
        }
        TextButton(enabled = chosen.isNotEmpty(), onClick = { dialog = "shelf" }) { Text(Localizer.localize("Add to Shelf…")) }
        TextButton(enabled = chosen.isNotEmpty(), onClick = { dialog = "readList" }) { Text(Localizer.localize("Add to Read List…")) }
        TextButton(enabled = chosen.isNotEmpty(), onClick = { dialog = "copy" }) { DesktopTransferViewLambdas.addToLibraryOrShelfLambda() }
        // Disabled while an export runs, and the exporter's status replaces the label whenever it
        // has one.
        TextButton(enabled = chosen.isNotEmpty() && !exporter.isBusy, onClick = { dialog = "export" }) {
            Text(exporter.status ?: Localizer.localize("Export…"))
        }
        // Offered only when the store reports that it can delete every chosen book.
        TextButton(enabled = chosen.isNotEmpty() && controller.store.canDeleteAll(chosen), onClick = { dialog = "delete" }) {
            Text(Localizer.localize("Delete…"), color = MaterialTheme.colorScheme.error)
        }
        TextButton(onClick = { selection.deactivate() }) { Text(Localizer.localize("Done")) }
    }
    when (dialog) {
        "shelf" -> AddToShelfDialog(chosen) { dialog = null }
        "readList" -> AddToReadListDialog(chosen) { dialog = null }
        "copy" -> CopyToLibraryDialog(chosen) { dialog = null }
        "export" -> ExportBooksDialog(chosen.size, onDismiss = { dialog = null }) { format ->
            dialog = null
            // The dialog closes before the export starts, so its progress shows in the export
            // button's status.
            exporter.exportBooks(chosen, format)
        }
        "delete" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text(Localizer.localize("Delete %1\$@ Books?", chosen.size)) },
            text = { Text(Localizer.localize("Their files are deleted from their libraries.")) },
            confirmButton = {
                TextButton(onClick = {
                    dialog = null
                    scope.launch {
                        // deleteBooks returns what it could not delete; the selection ends and the
                        // revision is bumped only after it returns, so reloaded lists reflect the
                        // deletions.
                        val left = controller.store.deleteBooks(chosen)
                        selection.deactivate()
                        controller.bumpRevision()
                        // At most 8 leftovers are listed under a heading, so with 11 left the
                        // message has 9 lines.
                        if (left.isNotEmpty()) controller.showMessage((listOf(Localizer.localize("Not deleted:")) + left.take(8)).joinToString("\n"))
                    }
                }) { Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text(Localizer.localize("Cancel")) } },
        )
    }
    // Hangs on exporter.result rather than on dialog, so it appears when an export finishes even
    // though the export dialog is closed; OK or dismiss clears it.
    exporter.result?.let { text ->
        AlertDialog(
            onDismissRequest = { exporter.result = null },
            title = { Text(Localizer.localize("Export")) },
            text = { Text(text) },
            confirmButton = { TextButton(onClick = { exporter.result = null }) { Text(Localizer.localize("OK")) } },
        )
    }
}

/** Asks how [count] books are exported; [onExport] gets the chosen way. */
@Composable
fun ExportBooksDialog(count: Int, onDismiss: () -> Unit, onExport: (ExportFormat) -> Unit) {
    // Starts at the first selectable format, so that list must not be empty, since first() throws
    // on an empty list; the choice lasts only while the dialog is shown.
    var format by remember { mutableStateOf(ExportFormat.selectableFormats.first()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (count == 1) Localizer.localize("Export 1 Book") else Localizer.localize("Export %1\$@ Books", count)) },
        text = {
            Column {
                for (option in ExportFormat.selectableFormats) {
                    // The whole row and its radio both set format, so a click on the label chooses
                    // too.
                    Row(
                        Modifier.fillMaxWidth().clickable { format = option },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = format == option, onClick = { format = option })
                        Text(option.label)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onExport(format) }) { Text(Localizer.localize("Export…")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Localizer.localize("Cancel")) } },
    )
}

/** The sort menu of a book list; a choice goes to [onChange]. */
@Composable
fun DisplaySettingsPicker(sort: LibrarySort, onChange: (LibrarySort?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Outlined.Sort, Localizer.localize("Sort")) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (option in LibrarySort.entries) {
                // Every LibrarySort entry is listed with the current one's radio on; the menu
                // closes before onChange runs, and the radio's null onClick leaves clicks to the
                // item.
                DropdownMenuItem(
                    text = { Text(Localizer.localize(option.displayName)) },
                    onClick = { open = false; onChange(option) },
                    leadingIcon = { RadioButton(selected = option == sort, onClick = null) },
                )
            }
        }
    }
}

/** Lets the user pick book files to add; null when cancelled. */
fun chooseImportFiles(): List<File>? {
    // A null owner frame gives the dialog no parent window; LOAD makes it a dialog for opening
    // files.
    val dialog = FileDialog(null as java.awt.Frame?, Localizer.localize("Import Books…"), FileDialog.LOAD)
    dialog.isMultipleMode = true
    // FileDialog is modal, so this call blocks until the user chooses or cancels, and files is
    // read only afterwards.
    dialog.isVisible = true
    // files is empty after a cancel; takeIf turns that into null, so callers get either null or a
    // non-empty list.
    return dialog.files?.toList()?.takeIf { it.isNotEmpty() }
}

/** Lets the user pick a folder of books to add; null when cancelled. */
fun chooseFolder(): File? = chooseFolder(Localizer.localize("Import a Folder…"))
