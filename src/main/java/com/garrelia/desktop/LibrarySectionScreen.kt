/*
 * Builds the Compose screen for one library section from shared app state read through composition
 * locals, using the books of the library identified by key. Dynamic sections become a selectable
 * book grid that also takes progress and completion. Other sections become scrollable rows of
 * grouped values with counts, and each row opens a record through LibraryStorageViews. Derived
 * lists are cached with remember and rebuilt only when their listed keys change.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.LastReadComparator
import com.garrelia.core.localization.Localizer
import com.garrelia.core.store.BrowseSection

// Renders one library section: its header, its empty state and its entries.
@Composable
fun LibrarySectionScreen(key: String, section: BrowseSection) {
    val state = LocalAppState.current
    // Despite its name, this comes from LocalActions and is only passed on to each row's open
    // handler.
    val theme = LocalActions.current
    // Rebuilt only when key, state.retryCount or state.recentBooks change; other state changes
    // reuse the cached list.
    val books = remember(key, state.retryCount, state.recentBooks) {
        LibraryActions.booksInLibrary(state, key)
    }
    // Not remembered, so it is looked up again on every recomposition; it is used only in the
    // empty-state message.
    val libraryName = LibraryActions.libraryNameById(state, key)
    Column(Modifier.fillMaxSize()) {
        TopBar(section.title)

        if (section.isDynamic) {
            // Dynamic entries also take progress and completion, so this is keyed on readingPlaces
            // too and they are re-read when it changes; Read Books also on the reading log's finish times.
            val items = remember(books, section, state.readingPlaces, state.readingLog) {
                BrowseSection.books(section, books, state.progressByBookId(books), state.completedBookIds(books))
                    // Read Books: the last finished first.
                    .let { list -> if (section == BrowseSection.read) LastReadComparator(state.readingLog).let { order -> list.sortedWith { a, b -> order.compare(a.key, b.key) } } else list }
            }
            if (items.isEmpty()) {
                EmptyState(
                    Localizer.localize("Nothing here"), section.emptyMessage(libraryName))
            } else {
                // One selection object is shared by the grid and the selection bar, so both act on
                // the same chosen books.
                val sel = rememberBookSelection()
                BookGrid(items, Modifier.weight(1f), selection = sel)
                BookSelectionBar(sel, items)
            }
        } else {
            // Keyed only on books and section, so changes to progress or the reading log do not
            // rebuild the groups.
            val items = remember(books, section) { BrowseSection.groups(section, books) }
            if (items.isEmpty()) {
                EmptyState(
                    Localizer.localize("Nothing here"), section.emptyMessage(libraryName))
            } else {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                ) {
                    items.forEach { e ->
                        val title = section.formatValue(e.value) { languageDisplayName(it) }
                        // The title is formatted once and reused as both the row label and the
                        // record passed on dispatch.
                        linkRow(
                            title,
                            value = "${e.count}",
                            open = { LibraryStorageViews.dispatchLibraryRecord(theme, key, section, e, title) },
                        )
                    }
                }
            }
        }
    }
}
