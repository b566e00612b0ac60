package com.garrelia.desktop

import com.garrelia.core.media.MediaKind2
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.store.BrowseSection

/**
 * Sealed, so a `when` over actions must cover every case; adding one breaks non-exhaustive matches
 * at compile time.
 */
sealed interface AppAction {
    data object Home : AppAction

    data object AllBooks : AppAction

    data object Local : AppAction

    data class Library(val id: String) : AppAction

    /** A storage library (folder, WebDAV, FTP, cloud or OPDS), shown as a list of its books. */
    data class StorageLibrary(val id: String) : AppAction

    data object Shelves : AppAction

    data object Search : AppAction

    data object AdvancedSearch : AppAction

    data object FullTextSearch : AppAction

    data class Media(val kind: MediaKind2) : AppAction

    /**
     * Carries both a key and a section, so equal sections under different keys stay distinct
     * actions.
     */
    data class LibrarySection(val key: String, val section: BrowseSection) : AppAction

    data object Playlists : AppAction
    data object ReadLists : AppAction
    data object Vocabulary : AppAction

    data object Friends : AppAction

    data object Settings : AppAction
    data object Fonts : AppAction
    data object Support : AppAction

    data object Downloaded : AppAction
    data object WantToRead : AppAction
    data object ImportedFiles : AppAction
    data object Duplicates : AppAction

    data class Browse(val entry: BrowseEntry) : AppAction

    data class DeviceLibrary(val libraryID: String) : AppAction
}

/** The same destinations, under the name other parts of the window use for them. */
typealias NavDestination = AppAction
