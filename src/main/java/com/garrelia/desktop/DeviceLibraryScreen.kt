/*
 * Shows one library kept on this computer: a top bar with the library's name and row actions, then
 * either an empty state with an open button or a book grid over a selection bar. It also holds a
 * fixed list of cache categories and a language-naming helper.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.store.CacheStore.CacheCategory
import java.util.Locale

internal val cacheCategories = listOf(
    CacheCategory.downloads,
    CacheCategory.onlinePDFs,
    CacheCategory.voices,
    CacheCategory.translationModels,
    CacheCategory.hearingModels,
    CacheCategory.readingHelperModel,
    CacheCategory.readingEngine,
    CacheCategory.unwatermarked,
    CacheCategory.covers,
    CacheCategory.readAlong,
    CacheCategory.linkedReading,
    CacheCategory.otherCaches,
    CacheCategory.temporary,
    CacheCategory.localLibrary,
    CacheCategory.yourFonts,
    CacheCategory.imported,
    CacheCategory.readingLooks,
    CacheCategory.notes,
    CacheCategory.chats,
    CacheCategory.catalogs
)

@Composable
fun DeviceLibraryScreen(libraryID: String) {
    val controller = LocalAppState.current
    // One selection is shared by the top bar's row, the grid and the selection bar, so a choice
    // made in one shows in all three.
    val selection = rememberBookSelection()
    val books = controller.recentBooks
    val settings = controller.displaySettings
    // books and settings are only keys here: a change to the recent books or the display settings
    // rebuilds the filtered, ordered list even though neither is passed in.
    val ordered = remember(books, settings, libraryID) { controller.orderedBooks(controller.booksInLibrary(libraryID)) }
    val title = LibraryActions.libraryNameById(controller, libraryID)

    Column(Modifier.fillMaxSize()) {
        TopBar(title = title) {
            LibraryStorageViews.LibraryRowContent(controller, libraryID, selection, ordered)
        }
        if (ordered.isEmpty()) {
            EmptyState(
                title = Localizer.localize("No books yet"),
                subtitle = Localizer.localize("This library is kept on this computer. Import EPUB, MOBI, AZW3, PDF or TXT files to begin.")
            ) {
                LibraryStorageViews.OpenLibraryButton(controller, libraryID)
            }
        } else {
            BookGrid(
                books = ordered,
                selection = selection,
                modifier = Modifier.weight(1f)
            )
            BookSelectionBar(selection, ordered)
        }
    }
}

// Returns the language's name in the app locale, or the tag itself when no distinct name is known.
fun languageDisplayName(code: String): String {
    val displayLanguage = Locale.forLanguageTag(code).getDisplayLanguage(AppLocale.locale())
    // An ill-formed tag gives an empty name and comes back as it was; so does a tag whose display
    // name equals the tag itself.
    return displayLanguage.takeIf { it.isNotEmpty() && it != code } ?: code
}
