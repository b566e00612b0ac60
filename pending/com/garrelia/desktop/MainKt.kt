package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.QueueMusic
import androidx.compose.material.icons.outlined.Album
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CollectionsBookmark
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.DownloadForOffline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind
import com.garrelia.core.storage.StorageLibrary
import com.garrelia.core.store.StoreSection
import androidx.compose.material3.Text as TextLabel

/**
 * There is no default value: reading this without a provider above throws.
 */
val LocalAppState = compositionLocalOf<AppState> { error("AppState not provided") }
/**
 * Like LocalAppState, reading this without a provider throws.
 */
private val LocalActionDispatcher = compositionLocalOf<ActionDispatcher> { error("ActionDispatcher not provided") }

/** The main window: a sidebar plus the current screen, or an open reader session. */
@Composable
fun AppRoot() {
    val appState = LocalAppState.current
    val actions = LocalActionDispatcher.current
    val session = appState.readerSession

    // Pending imports open the imported files screen.
    LaunchedEffect(appState.pendingImportCount) {
        if (appState.pendingImportCount > 0) {
            actions.navigate(AppAction.ImportedFiles)
        }
    }

    // A full-text search result switches to a search screen unless one is already shown.
    val searchResults = appState.fullTextSearch.results.collectAsState().value
    // The effect reruns only when the results object changes, and null results do nothing. Outside
    // the three search screens it switches to Full-Text Search. On a search screen with routes
    // stacked on top, the top route is what the main area shows, so the current screen is
    // navigated to again.
    LaunchedEffect(searchResults) {
        if (searchResults == null) {
            return@LaunchedEffect
        }
        // Search and Advanced Search count as search screens too, so results arriving there do not
        // switch to Full-Text Search.
        if (actions.current != AppAction.Search && actions.current != AppAction.AdvancedSearch &&
            actions.current != AppAction.FullTextSearch
        ) {
            actions.navigate(AppAction.FullTextSearch)
        } else if (actions.stack.isNotEmpty()) {
            actions.navigate(actions.current)
        }
    }
    // Keyed on Unit, so the load runs once when this composable first enters the composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        appState.fullTextSearch.load()
    }
    // The book is cleared after the push so it is opened only once. The rerun caused by setting
    // null finds nothing to do.
    LaunchedEffect(appState.bookToOpen) {
        appState.bookToOpen?.let { book ->
            actions.push(ClubAction.BookDetails(book))
            appState.bookToOpen = null
        }
    }
    // navigate comes before push so that the link's route, when it has one, is stacked on Friends
    // and Clubs. Clearing pending afterwards consumes the link, and the rerun with null does
    // nothing.
    LaunchedEffect(appState.clubLinks.pending) {
        appState.clubLinks.pending?.let { link ->
            actions.navigate(AppAction.FriendsAndClubs)
            link.route?.let { route ->
                actions.push(route)
            }
            appState.clubLinks.pending = null
        }
    }

    // An open reader session takes over the whole window.
    if (session != null) {
        val theme = LocalThemeState.current
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f)) {
                // Keying on the session gives each new session a fresh composition, so remembered
                // reader state is never carried from one session to the next.
                key(session) {
                    ReaderSurface {
                        SessionScreen(session)
                    }
                }
                // In fullscreen the task indicator is hidden. Otherwise it is offset 56 dp down
                // from the top edge.
                if (!theme.fullscreen) {
                    BackgroundTaskIndicator(Modifier.align(Alignment.TopEnd).padding(top = 56.dp, end = 12.dp))
                }
            }
            // The status bar is hidden while the reader menu is open, and the session box then
            // takes the full height.
            if (!theme.menuOpen) {
                StatusBar(session.currentItem.id)
            }
        }
        StatusOverlay()
        DialogContent()
        AppDialogs()
        // Returning here skips the sidebar, the main area and the sync and social error dialogs
        // below, so those errors do not show while a session is open.
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Sidebar navigation.
            Column(
                modifier = Modifier
                    .width(280.dp)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
                    .verticalScroll(rememberScrollState())
                    .padding(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Exactly one loading badge is shown. It sits before the title while the sync
                    // note is shown and after it otherwise.
                    if (appState.showSyncNote) {
                        LoadingBadge()
                    }
                    TextLabel(
                        text = Localizer.localize("Calibre Reader"),
                        modifier = Modifier.weight(1f).padding(12.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    if (!appState.showSyncNote) {
                        LoadingBadge()
                    }
                }

                SidebarRow(
                    title = Localizer.localize("Home"),
                    icon = Icons.Outlined.Home,
                    selected = actions.current == AppAction.Home,
                    onClick = { actions.navigate(AppAction.Home) },
                )
                SidebarRow(
                    title = Localizer.localize("All Books"),
                    icon = Icons.AutoMirrored.Outlined.LibraryBooks,
                    selected = actions.current == AppAction.AllBooks,
                    count = appState.libraryRevision.let { appState.bookList.size },
                    onClick = { actions.navigate(AppAction.AllBooks) },
                )
                if (!appState.readListsHidden) {
                    SidebarRow(
                        title = Localizer.localize("Read Lists"),
                        icon = Icons.AutoMirrored.Outlined.FormatListBulleted,
                        selected = actions.current == AppAction.ReadLists,
                        count = appState.readLists.lists.size,
                        onClick = { actions.navigate(AppAction.ReadLists) },
                    )
                }
                for ((title, kind, icon) in listOf(
                    Triple(Localizer.localize("Audiobooks"), MediaKind.audiobook, Icons.Outlined.Headphones),
                    Triple(Localizer.localize("Albums"), MediaKind.album, Icons.Outlined.Album),
                    Triple(Localizer.localize("TV Shows"), MediaKind.series, Icons.Outlined.Tv),
                    Triple(Localizer.localize("Movies"), MediaKind.movie, Icons.Outlined.Movie),
                )) {
                    // Kinds listed in mediaFilters are skipped. A kind with no items gets no row
                    // either.
                    if (appState.mediaFilters.contains(kind)) {
                        continue
                    }
                    val items = appState.mediaItems(kind)
                    if (items.isNotEmpty()) {
                        SidebarRow(
                            title = title,
                            icon = icon,
                            selected = actions.current == AppAction.Media(kind),
                            count = items.size,
                            onClick = { actions.navigate(AppAction.Media(kind)) },
                        )
                    }
                }
                val playlistCount = appState.playlists.items.size
                // Playlists is shown unless hidden, and then only when a playlist exists or some
                // book is a media item or an audiobook. With no playlists and no such books the
                // row stays hidden.
                if (!appState.playlistsHidden && (playlistCount > 0 || appState.libraryRevision.let {
                        appState.bookList.any { it.mediaKind != null || it.isAudiobook }
                    })
                ) {
                    SidebarRow(
                        title = Localizer.localize("Playlists"),
                        icon = Icons.AutoMirrored.Outlined.QueueMusic,
                        selected = actions.current == AppAction.Playlists,
                        count = playlistCount,
                        onClick = { actions.navigate(AppAction.Playlists) },
                    )
                }
                if (!appState.vocabularyHidden) {
                    SidebarRow(
                        title = Localizer.localize("Vocabulary"),
                        icon = Icons.Outlined.Translate,
                        selected = actions.current == AppAction.Vocabulary,
                        count = appState.vocabulary.words.size,
                        onClick = { actions.navigate(AppAction.Vocabulary) },
                    )
                }

                SidebarRow(
                    title = Localizer.localize("Shelves"),
                    icon = Icons.Outlined.Bookmarks,
                    selected = actions.current == AppAction.Shelves,
                    count = appState.shelves.size,
                    onClick = { actions.navigate(AppAction.Shelves) },
                )
                SidebarRow(
                    title = Localizer.localize("Search"),
                    icon = Icons.Outlined.Search,
                    selected = actions.current == AppAction.Search,
                    onClick = { actions.navigate(AppAction.Search) },
                )
                SidebarRow(
                    title = Localizer.localize("Advanced Search"),
                    icon = Icons.Outlined.ManageSearch,
                    selected = actions.current == AppAction.AdvancedSearch,
                    onClick = { actions.navigate(AppAction.AdvancedSearch) },
                )
                SidebarRow(
                    title = Localizer.localize("Full-Text Search"),
                    icon = Icons.Outlined.FindInPage,
                    selected = actions.current == AppAction.FullTextSearch,
                    onClick = { actions.navigate(AppAction.FullTextSearch) },
                )

                SidebarHeader(Localizer.localize("Libraries"))
                // Computed once per composition so each library row below only checks membership.
                val activeIds = appState.libraryRevision.let { activeLibraryIds(appState) }
                for (library in appState.libraryRevision.let { sidebarLibraries(appState) }) {
                    when (library) {
                        is BrowseEvent.Account -> SidebarRow(
                            title = library.account.displayTitle,
                            icon = Icons.Outlined.Dns,
                            selected = actions.current == AppAction.Library(library.account.id),
                            count = appState.libraryRevision.let { appState.booksInLibrary(library.account.id).size },
                            active = activeIds.contains(library.account.id),
                            onClick = { actions.navigate(AppAction.Library(library.account.id)) },
                        )
                        is BrowseEvent.Storage -> {
                            val icon = when (library.library.kind) {
                                StorageLibrary.StorageType.opds -> Icons.Outlined.Dns
                                StorageLibrary.StorageType.cloud -> Icons.Outlined.CloudDownload
                                else -> Icons.Outlined.FolderOpen
                            }
                            SidebarRow(
                                title = library.library.name,
                                icon = icon,
                                selected = actions.current == AppAction.Library(library.library.id),
                                count = appState.libraryRevision.let { appState.booksInLibrary(library.library.id).size },
                                active = activeIds.contains(library.library.id),
                                onClick = { actions.navigate(AppAction.Library(library.library.id)) },
                            )
                        }
                        // The local library has no active flag. Its count covers books whose ids
                        // match the "local:" prefix.
                        BrowseEvent.Local -> SidebarRow(
                            title = Localizer.localize("Local Library"),
                            icon = Icons.Outlined.Storage,
                            selected = actions.current == AppAction.LocalLibrary,
                            count = appState.libraryRevision.let { libraryBookCount(appState, "local:") },
                            onClick = { actions.navigate(AppAction.LocalLibrary) },
                        )
                        is BrowseEvent.Device -> SidebarRow(
                            title = library.device.name,
                            icon = Icons.Outlined.CollectionsBookmark,
                            selected = actions.current == AppAction.Device(library.device.id),
                            count = appState.libraryRevision.let { libraryBookCount(appState, library.device.id) },
                            active = activeIds.contains(library.device.id),
                            onClick = { actions.navigate(AppAction.Device(library.device.id)) },
                        )
                    }
                }

                // When a store library is current, the title names it, unless there are no
                // accounts, storage libraries or connected devices. Then it stays plain "Browse".
                val storeLibraryId = appState.storeRevision.let { currentLibraryId(appState) }
                val browseTitle: String = if (storeLibraryId != null) {
                    if (appState.accounts.isEmpty() && appState.storage.libraries.isEmpty() &&
                        appState.devices.connected.isEmpty()
                    ) {
                        Localizer.localize("Browse")
                    } else {
                        Localizer.localize("Browse %1\$@", libraryName(appState, storeLibraryId))
                    }
                } else if (appState.accounts.size > 1) {
                    Localizer.localize("Browse %1\$@", appState.currentAccount?.displayTitle ?: "")
                } else {
                    Localizer.localize("Browse")
                }
                SidebarHeader(browseTitle)
                // Downloaded Books appears only with at least one account or connected device.
                if (appState.accounts.isNotEmpty() ||
                    appState.libraryRevision.let { appState.devices.connected.isNotEmpty() }
                ) {
                    // Recounted only when the library revision or the set of download keys
                    // changes. Other recompositions reuse the cached count.
                    val downloadedCount = remember(appState.libraryRevision, appState.downloads.keys) {
                        appState.downloadedBooks.size
                    }
                    SidebarRow(
                        title = Localizer.localize("Downloaded Books"),
                        icon = Icons.Outlined.DownloadForOffline,
                        selected = actions.current == AppAction.DownloadedBooks,
                        count = downloadedCount,
                        onClick = { actions.navigate(AppAction.DownloadedBooks) },
                    )
                }
                // Recounted only when the library revision or the want-to-read state changes.
                val wantToReadCount = remember(appState.libraryRevision, appState.wantToRead) {
                    appState.wantToReadBooks.size
                }
                val importedFiles = appState.imports.files.collectAsState().value
                SidebarRow(
                    title = Localizer.localize("Imported Files"),
                    icon = Icons.Outlined.Inbox,
                    selected = actions.current == AppAction.ImportedFiles,
                    count = importedFiles.size,
                    onClick = { actions.navigate(AppAction.ImportedFiles) },
                )
                SidebarRow(
                    title = Localizer.localize("Want to Read"),
                    icon = Icons.Outlined.BookmarkBorder,
                    selected = actions.current == AppAction.WantToRead,
                    count = wantToReadCount,
                    onClick = { actions.navigate(AppAction.WantToRead) },
                )
                SidebarRow(
                    title = Localizer.localize("Duplicate Books"),
                    icon = Icons.Outlined.FileCopy,
                    selected = actions.current == AppAction.DuplicateBooks,
                    onClick = { actions.navigate(AppAction.DuplicateBooks) },
                )
                // A current store library shows its fixed store sections. Otherwise the sidebar
                // lists the browse entries from the app state.
                if (storeLibraryId != null) {
                    for (section in StoreSection.entries) {
                        SidebarRow(
                            title = section.title,
                            icon = sectionIcon(section),
                            selected = actions.current == AppAction.Store(storeLibraryId, section),
                            onClick = { actions.navigate(AppAction.Store(storeLibraryId, section)) },
                        )
                    }
                } else {
                    for (entry in appState.browseEntries) {
                        SidebarRow(
                            title = entry.title,
                            icon = entryIcon(entry),
                            selected = actions.current == AppAction.Browse(entry),
                            onClick = { actions.navigate(AppAction.Browse(entry)) },
                        )
                    }
                }

                SidebarHeader(Localizer.localize("People"))
                SidebarRow(
                    title = Localizer.localize("Friends and Clubs"),
                    icon = Icons.Outlined.People,
                    selected = actions.current == AppAction.FriendsAndClubs,
                    count = appState.social.unreadCount,
                    onClick = { actions.navigate(AppAction.FriendsAndClubs) },
                )

                SidebarHeader(Localizer.localize("Tools"))
                SidebarRow(
                    title = Localizer.localize("Fonts"),
                    icon = Icons.Outlined.TextFields,
                    selected = actions.current == AppAction.Fonts,
                    onClick = { actions.navigate(AppAction.Fonts) },
                )
                SidebarRow(
                    title = Localizer.localize("Settings"),
                    icon = Icons.Outlined.Settings,
                    selected = actions.current == AppAction.Settings,
                    onClick = { actions.navigate(AppAction.Settings) },
                )
                SidebarRow(
                    title = Localizer.localize("Support Calibre Reader"),
                    icon = Icons.Outlined.FavoriteBorder,
                    selected = actions.current == AppAction.Support,
                    emphasis = 2,
                    onClick = { actions.navigate(AppAction.Support) },
                )

                // The divider and status text appear only for a non-empty status line.
                if (appState.statusLine.isNotEmpty()) {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
                    TextLabel(
                        text = appState.statusLine,
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Main area: the current screen.
            Box(modifier = Modifier.fillMaxSize()) {
                // A pushed route covers the current destination. The destination screen shows only
                // when the stack is empty.
                val route = actions.stack.lastOrNull()
                if (route != null) {
                    RouteScreen(route)
                } else {
                    DestinationScreen(actions.current)
                }
                // Drawn after the screen so these indicators stack above it in the bottom end
                // corner.
                Column(
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).overlayInsets(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    BackgroundTaskIndicator()
                    FloatingStatus()
                    FloatingNotices()
                }
            }
        }

        StatusBar()
    }
    StatusOverlay()
    DialogContent()
    AppDialogs()

    // Every way out of the dialog clears the error, so it is not shown again on the next
    // recomposition. Confirming also opens Settings.
    appState.sync.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { appState.sync.clearError() },
            confirmButton = {
                TextButton(onClick = {
                    appState.sync.clearError()
                    actions.navigate(AppAction.Settings)
                }) {
                    TextLabel(Localizer.localize("Settings"))
                }
            },
            dismissButton = {
                TextButton(onClick = { appState.sync.clearError() }) {
                    TextLabel(Localizer.localize("Dismiss"))
                }
            },
            title = { TextLabel(Localizer.localize("Sync Error")) },
            text = { TextLabel(message) },
        )
    }
    // Cleared on confirm and on dismiss alike. This dialog and the sync dialog can both be open at
    // once.
    appState.social.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { appState.social.clearError() },
            confirmButton = {
                TextButton(onClick = { appState.social.clearError() }) {
                    TextLabel(Localizer.localize("OK"))
                }
            },
            title = { TextLabel(Localizer.localize("Friends and Clubs")) },
            text = { TextLabel(message) },
        )
    }
}
