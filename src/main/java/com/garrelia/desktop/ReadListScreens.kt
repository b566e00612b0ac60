/*
 * Composable screens for read lists: an overview of all lists with a strip of covers for each, a
 * detail screen for one list, and a dialog for adding books to lists. Every screen reads the list
 * store from LocalAppState and navigates through LocalActions, pushing DesktopScreen.ReadList or
 * DesktopScreen.Book entries and popping with removeLastItem. Store calls are made only from click
 * handlers, and the screens show whatever the store returns on the next recomposition, keeping no
 * local copy of list contents. Dialog visibility lives in remembered Boolean state, and each
 * NameDialog callback clears its flag before it acts on the entered name.
 */
package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garrelia.core.home.ReadList
import com.garrelia.core.home.ReadLists
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import androidx.compose.material3.Text

/**
 * Lists every read list from the store under a top bar whose button opens the new-list dialog.
 * With no lists, an explanatory empty state is shown, and the scrolling column below then renders
 * nothing.
 */
@Composable
fun ReadListsScreen() {
    val library = LocalAppState.current
    val navigator = LocalActions.current
    val store = library.readListStore
    // Set by both the top-bar button and the empty-state button, and remembered so that the open
    // dialog survives recomposition.
    var createDialogShown by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBar(Localizer.localize("Read Lists")) {
            IconButton(onClick = { createDialogShown = true }, content = ReadListComposables.instance.newReadListIcon())
        }
        if (store.getLists().isEmpty()) {
            EmptyState(Localizer.localize("No Read Lists Yet"), Localizer.localize("A read list keeps books to read, in the order you give them, ticked as you read them. Make one here, or add books to one from a book’s page or a right-click on its cover (Add to Read List…).")) {
                Button(onClick = { createDialogShown = true }, content = ReadListComposables.instance.newReadListText())
            }
        }
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(22.dp), horizontalAlignment = Alignment.Start) {
            for (l in store.getLists()) {
                ReadListGlance(l)
            }
        }
    }
    if (createDialogShown) {
        NameDialog(title = Localizer.localize("New Read List"), confirm = Localizer.localize("Make")) { n ->
            createDialogShown = false
            // A null or blank name only closes the dialog. Otherwise the new list is opened
            // straight away by pushing its screen with the id the store returned.
            if (!n.isNullOrBlank()) {
                val l = store.createList(n)
                navigator.addItem(DesktopScreen.ReadList(l.id))
            }
        }
    }
}
@Composable
private fun ReadListGlance(l: ReadList) {
    val library = LocalAppState.current
    val navigator = LocalActions.current
    val store = library.readListStore
    val items = store.getSortedItems(l)
    val version = library.retryCount
    // Maps each book key to its record and is rebuilt only when retryCount changes, so each cover
    // lookup is a map hit rather than a scan of allBooks.
    val booksByKey = remember(version) { library.allBooks.associateBy { it.key } }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        KeyedContextMenuArea(items = {
            listOf(ContextMenuItem(Localizer.localize("Delete Read List")) { store.removeList(l.id) })
        }) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start
            ) {
                Column(modifier = Modifier.weight(1f).clickable { navigator.addItem(DesktopScreen.ReadList(l.id)) }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = l.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                    val read = store.countRead(l)
                    // The singular text is used only for exactly one entry. For example, 3 entries
                    // give the "%1$@ books" string filled with 3. The total counts l.items, not
                    // the sorted items shown below.
                    val count = if (l.items.size == 1) Localizer.localize("1 book") else Localizer.localize("%1\$@ books", l.items.size)
                    // The read count is appended only when it is positive: 3 books with 2 read
                    // show "3 books · 2 read", and with none read the text is just "3 books".
                    Text(text = if (read > 0) count + " · " + Localizer.localize("%1\$@ read", read) else count, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = { navigator.addItem(DesktopScreen.ReadList(l.id)) }, content = ReadListComposables.instance.moreText())
            }
        }
        // An empty result while l.items still has entries is reported as every book being read. A
        // list with no entries gets the no-books-yet text instead.
        if (items.isEmpty()) {
            Text(if (l.items.isEmpty()) Localizer.localize("No books on this list yet.") else Localizer.localize("Every book on this list is read."), modifier = Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        else {
            LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Tiles are keyed by book key, so each cover keeps its state with its book when
                // the order changes. Compose requires these keys to be unique within the row.
                items(items.size, key = { idx -> items[idx].book }) { i ->
                    val item = items[i]
                    // A null record means the key is not in allBooks. The tile is then drawn at
                    // 60% opacity and gets no click handler.
                    val book = booksByKey[item.book]
                    val done = store.isItemRead(item)
                    Column(modifier = Modifier.width(104.dp).alpha(if (book == null) 0.6f else 1f).then(
                        if (book != null) Modifier.clickable { requestBookAction(library, navigator, book) } else Modifier
                    ).semantics(mergeDescendants = true) {
                        // Merged semantics give screen readers one label per tile, for example
                        // "Title, Read" for a ticked item.
                        contentDescription = item.title + (if (done) ", " + Localizer.localizeInContext("Read", "status") else "")
                    }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // A book no longer in any library still shows a cover built from the list entry
                        val cover = book ?: BookRecord(id = "readlist:" + item.title, title = item.title, authors = item.authors)
                        Box {
                            Cover(cover, Modifier.fillMaxWidth())
                            // The check badge sits on a white circle at the cover's top-end corner
                            // and is drawn only for read items.
                            if (done) Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).background(Color.White, CircleShape), tint = MaterialTheme.colorScheme.primary)
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(text = item.title, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
@Composable
fun ReadListScreen(id: String) {
    val library = LocalAppState.current
    val navigator = LocalActions.current
    val store = library.readListStore
    val l = store.findList(id)
    if (l == null) {
        EmptyState(Localizer.localize("No Such Read List"), Localizer.localize("It was deleted."))
        return
    }
    var menuOpen by remember { mutableStateOf(false) }
    var renameDialogShown by remember { mutableStateOf(false) }
    var deleteDialogShown by remember { mutableStateOf(false) }
    val version = library.retryCount
    val booksByKey = remember(version) { library.allBooks.associateBy { it.key } }
    // Positions used by the move buttons below come from l.items, not from this result, so moves
    // always act on the full list.
    val items = store.getItems(l)
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBar(l.name) {
            // Unlike the overview header, this always shows the read count, even at zero, for
            // example "1 book · 0 read".
            val subtitle = (if (l.items.size == 1) Localizer.localize("1 book") else Localizer.localize("%1\$@ books", l.items.size)) + " · " + Localizer.localize("%1\$@ read", store.countRead(l))
            Text(text = subtitle, modifier = Modifier.padding(end = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Box {
                IconButton(onClick = { menuOpen = true }, content = ReadListComposables.instance.moreIcon())
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Each menu item closes the menu after acting. This checkbox has a null
                    // onCheckedChange, so clicks go to the menu item itself.
                    DropdownMenuItem(text = ReadListComposables.instance.hideReadBooksText(), onClick = { store.setListShared(!l.hidesRead, id); menuOpen = false }, leadingIcon = { Checkbox(checked = l.hidesRead, onCheckedChange = null) })
                    DropdownMenuItem(text = ReadListComposables.instance.renameText(), onClick = { renameDialogShown = true; menuOpen = false })
                    DropdownMenuItem(text = ReadListComposables.instance.deleteReadListText(), onClick = { deleteDialogShown = true; menuOpen = false })
                }
            }
        }
        if (items.isEmpty()) {
            // Both texts depend on whether l.items is empty. An empty list gets the "Read List"
            // heading with how-to-add text; otherwise "All Read" with the every-book-read message.
            EmptyState(if (l.items.isEmpty()) Localizer.localize("Read List") else Localizer.localize("All Read"), if (l.items.isEmpty()) Localizer.localize("No books on this list yet. Add one from its page or a right-click on its cover (Add to Read List…).") else Localizer.localize("Every book on this list is read."))
        }
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            for (item in items) {
                val book = booksByKey[item.book]
                val done = store.isItemRead(item)
                // This index drives the move buttons' enabled checks. For example, in a 4-entry
                // list the entry at 0 cannot move up and the entry at 3 cannot move down.
                val pos = l.items.indexOf(item)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The new checked value goes straight to setItemRead, and the tick is read
                    // back from isItemRead on the next recomposition.
                    Checkbox(checked = done, onCheckedChange = { store.setItemRead(it, item) })
                    if (book != null) Cover(book, Modifier.width(40.dp))
                    Column(
                        modifier = Modifier.weight(1f).clickable(enabled = book != null) {
                            book?.let { navigator.addItem(DesktopScreen.Book(it)) }
                        },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(text = item.title, color = if (done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface, overflow = TextOverflow.Ellipsis, maxLines = 2)
                        // Authors are shown only when the record exists. Otherwise the row says
                        // the book is not in your libraries now.
                        Text(text = book?.let { item.authors.joinToString(", ") } ?: Localizer.localize("Not in your libraries now"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // moveItem takes the position, a step of -1 or 1, and the list id.
                    IconButton(onClick = { store.moveItem(pos, -1, id) }, enabled = pos > 0, content = ReadListComposables.instance.moveUpIcon())
                    IconButton(onClick = { store.moveItem(pos, 1, id) }, enabled = pos < l.items.size - 1, content = ReadListComposables.instance.moveDownIcon())
                    // Passes this entry's book key, wrapped in a one-item list, to addBookIds
                    // together with the list id.
                    IconButton(onClick = { store.addBookIds(listOf(item.book), id) }, content = ReadListComposables.instance.removeIcon())
                }
                HorizontalDivider()
            }
        }
    }
    if (renameDialogShown) {
        // The dialog starts from the current name, and a null or blank result leaves the name
        // unchanged.
        NameDialog(title = Localizer.localize("Rename Read List"), confirm = Localizer.localize("Rename"), initial = l.name) { n ->
            renameDialogShown = false
            if (!n.isNullOrBlank()) {
                store.renameList(id, n)
            }
        }
    }
    // Confirming removes the list through the store, then pops this screen with removeLastItem so
    // that navigation leaves the removed list. Cancel or dismiss only hides the dialog.
    if (deleteDialogShown) {
        AlertDialog(
            onDismissRequest = { deleteDialogShown = false },
            confirmButton = {
                TextButton(onClick = {
                    deleteDialogShown = false
                    store.removeList(id)
                    navigator.removeLastItem()
                }, content = ReadListComposables.instance.deleteReadListButtonText())
            },
            dismissButton = { TextButton(onClick = { deleteDialogShown = false }, content = ReadListComposables.instance.cancelText()) },
            title = { Text(text = Localizer.localize("Delete “%1\$@”?", l.name)) },
            text = ReadListComposables.instance.descriptionText())
    }
}
@Composable
fun AddToReadListDialog(books: List<BookRecord>, dismiss: () -> Unit) {
        val library = LocalAppState.current
        val store = library.readListStore
        val reading = books.filter { ReadLists.isNonBook(it) }
        var creating by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss, content = ReadListComposables.instance.doneText()) },
            title = {
                val title = if (reading.size == 1) Localizer.localize("Add “%1\$@”", reading.first().title) else Localizer.localize("Add %1\$@ Books", reading.size)
                Text(text = title)
            },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // When the filter leaves nothing, only this message is shown, with no list
                    // rows and no new-list button.
                    if (reading.isEmpty()) Text(text = Localizer.localize("Read lists are for books: albums, series and films are kept in playlists."))
                    else {
                        for (list in store.getLists()) {
                            // Ticked when every book is already on the list; toggling then takes them off it
                            val all = reading.all { b -> list.items.any { it.book == b.key } }
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable { if (all) store.addBookIds(reading.map { it.key }, list.id) else store.addBooks(reading, list.id) }.padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(checked = all, onCheckedChange = { if (all) store.addBookIds(reading.map { it.key }, list.id) else store.addBooks(reading, list.id) })
                                Text(text = list.name, modifier = Modifier.weight(1f))
                                // Shows the list's total number of entries, not how many of the
                                // chosen books it holds.
                                Text(text = list.items.size.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        TextButton(onClick = { creating = true }, content = ReadListComposables.instance.newReadListRow())
                    }
                }
            })
        if (creating) {
            NameDialog(title = Localizer.localize("A New Read List"), confirm = Localizer.localize("Make")) { n ->
                creating = false
                // A null or blank name creates nothing. Otherwise createList receives reading, so
                // the new list starts with these books while the add dialog stays open.
                if (!n.isNullOrBlank()) {
                    store.createList(n, reading)
                }
            }
        }
}
