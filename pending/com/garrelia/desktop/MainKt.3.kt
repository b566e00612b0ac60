package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind
import com.garrelia.core.search.SearchScopeOptions

/**
 * Reading this without a provider calls missingAppState().
 */
val LocalAppState: ProvidableCompositionLocal<AppState> = compositionLocalOf { missingAppState() }

@Composable
fun SectionScreen(section: NavDestination) {
    val appState = LocalAppState.current
    // Keep the selected library in step with the shown section.
    LaunchedEffect(section) {
        when (section) {
            NavDestination.Local -> appState.selectLibrary("")
            is NavDestination.Library -> appState.selectLibrary(section.id)
            is NavDestination.Library2 -> {
                val id = section.id
                // Only ids with the "storage:" prefix become the selected library; any other
                // Library2 id clears the selection with null.
                appState.selectLibrary(if (id.startsWith("storage:")) id else null)
            }
            else -> Unit
        }
    }
    // Only Library and Library2 sections are checked against pendingLibraryIds.
    val libraryId = when (section) {
        is NavDestination.Library -> section.id
        is NavDestination.Library2 -> section.id
        else -> null
    }
    val pending = if (libraryId != null) {
        appState.readRevision()
        appState.pendingLibraryIds.contains(libraryId)
    } else {
        false
    }
    // Libraries that are still being prepared show a placeholder instead of their content.
    if (pending) {
        LibraryLoadingScreen()
        // Returning here skips the content, but the LaunchedEffect above is already registered, so
        // the library is still selected while it is pending.
        return
    }
    when (section) {
        is NavDestination.Library -> LibraryScreen(section.id)
        is NavDestination.LibraryView -> LibraryScreen(section.libraryId, section.view)
        NavDestination.Home -> HomeScreen()
        NavDestination.AllBooks -> BookListScreen(
            title = Localizer["All Books"],
            showLibraryBadge = true,
            items = { it.allBooks }
        )
        NavDestination.Local -> LocalBooksScreen()
        is NavDestination.Library2 -> {
            val state = LocalAppState.current
            state.readRevision()
            val library = state.storageLibraries().find(section.id)
            // The title falls back from the storage library title to the display name of an
            // account with the same id, then to the localized "Library".
            val title = library?.title ?: run {
                val account = state.accounts.firstOrNull { it.id == section.id }
                if (account != null) account.displayName else Localizer["Library"]
            }
            BookListScreen(
                title = title,
                subtitle = library?.subtitle,
                items = { it.storageBooks(section.id) }
            )
        }
        NavDestination.Shelves -> ShelvesScreen()
        // Each search kind gets its own key, so switching between kinds discards the previous
        // SearchScreen's remembered state instead of reusing it.
        NavDestination.Search -> key("search") { SearchScreen(SearchScopeOptions.Kind.search) }
        NavDestination.AdvancedSearch -> key("advanced") { SearchScreen(SearchScopeOptions.Kind.advanced) }
        NavDestination.FullTextSearch -> key("fullText") { SearchScreen(SearchScopeOptions.Kind.fullText) }
        is NavDestination.Media -> BookListScreen(
            title = when (section.kind) {
                MediaKind.audiobook -> Localizer["Audiobooks"]
                MediaKind.album -> Localizer["Albums"]
                MediaKind.series -> Localizer["TV Shows"]
                MediaKind.movie -> Localizer["Movies"]
            },
            actions = { MediaSectionActions(section.kind) },
            items = { it.mediaItems(section.kind) }
        )
        NavDestination.ImportedFiles -> ImportedFilesScreen()
        NavDestination.ReadLists2 -> ReadListsScreen()
        NavDestination.Playlists -> PlaylistsScreen()
        NavDestination.Vocabulary2 -> VocabularyScreen()
        NavDestination.Friends -> FriendsScreen()
        NavDestination.Settings -> SettingsScreen()
        NavDestination.Fonts -> FontsScreen()
        NavDestination.Support -> SupportScreen()
        NavDestination.Downloaded -> DownloadedScreen()
        NavDestination.WantToRead -> WantToReadScreen()
        NavDestination.Duplicates -> DuplicatesScreen()
        is NavDestination.Browse -> key(section.entry.id) {
            val entry = section.entry
            val account = LocalAppState.current.currentAccount
            BrowseScreen(entry, account?.id)
        }
    }
}
