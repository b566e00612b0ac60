/*
 * Shows one group of a library's books as a grid between a top bar and a selection bar, with both
 * bars working on the same filtered list.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garrelia.core.store.BrowseSection

@Composable
fun LibraryGroupScreen(
    key: String,
    section: BrowseSection,
    value: String,
    title: String,
) {
    val server = LocalAppState.current
    val sel = rememberBookSelection()
    // Recomputed when the library is refreshed or the recent books change.
    val books = remember(key, section, value, server.libraryRevision, server.recentBooks) {
        // Books for key are fetched first and then narrowed by section and value.
        BrowseSection.group(LibraryActions.booksInLibrary(server, key), section, value)
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(title)
        // weight(1f) gives the grid the height left over by the two bars, so the selection bar
        // stays at the bottom.
        BookGrid(books, Modifier.weight(1f), selection = sel)
        BookSelectionBar(sel, books = books)
    }
}
