package com.garrelia.desktop

import com.garrelia.core.home.ShelfKind
import com.garrelia.core.model.BookRecord
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersBook
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersClubRequest
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReadersReader
import com.garrelia.core.search.AdvancedSearch
import com.garrelia.core.store.BrowseSection
import com.garrelia.core.store.CacheStore

/**
 * The desktop app's screen backstack.
 */
sealed interface DesktopScreen {
    /**
     * As data classes, two entries with equal fields compare equal, so the backstack can't tell
     * them apart by value alone.
     */
    data class LibraryBooks(
        val list: ShelfKind,
        val key: String = "",
    ) : DesktopScreen

    /** A group of books inside a library list — the books sharing one [value] in [section]. */
    data class LibraryGroup(
        val key: String,
        val section: BrowseSection,
        val value: String,
        val title: String,
    ) : DesktopScreen

    /** The offline storage overview. */
    data object Storage : DesktopScreen

    /** One storage category's contents. */
    data class StorageKind(val kind: CacheStore.CacheCategory) : DesktopScreen

    /**
     * A filter is identified by both [kind] and [value], so changing either one makes a distinct
     * screen.
     */
    data class Filter(
        val kind: BookFilterType,
        val value: String,
    ) : DesktopScreen

    /**
     * [focus] defaults to null, so a Chat built from just a target and a title carries no focus.
     */
    data class Chat(
        val chat: MessageTarget,
        val title: String,
        val focus: Int? = null,
    ) : DesktopScreen

    /** Global message search across every chat. */
    data object ChatsSearch : DesktopScreen

    /** The messages in a chat that match [words]. */
    data class ChatHistory(val chat: MessageTarget, val title: String, val words: String) : DesktopScreen

    /** An incoming club request. */
    data class ClubRequest(val request: ReadersClubRequest) : DesktopScreen

    /** Ask to be admin of one club. */
    data class AskToBeAdmin(val club: ReadersClub) : DesktopScreen

    /**
     * A data object is a singleton, so every push of this screen puts the same instance on the
     * backstack.
     */
    data object DirectMessages : DesktopScreen

    data object Quiz : DesktopScreen

    data object Statistics : DesktopScreen

    /** Reading together within one club. */
    data class ReadingTogether(val club: Int, val name: String) : DesktopScreen

    /** The discussion of one chapter within a club. */
    data class ChapterDiscussion(val club: Int, val chapter: Int, val title: String) : DesktopScreen

    /** Choosing a book for a club. */
    data class ChooseClubBook(val club: Int, val name: String) : DesktopScreen

    /** A shared document, by id. */
    data class SharedDocument(val id: Int) : DesktopScreen

    /**
     * A Friend screen holds the whole person value rather than an id.
     */
    data class Friend(val friend: ReadersPerson) : DesktopScreen

    /** One reader's page together with a book; [wanted] and [found] carry that reader's state. */
    data class ReadersPersonPage(
        val reader: ReadersReader,
        val book: ReadersBook,
        val wanted: Boolean,
        val found: Boolean = false,
    ) : DesktopScreen

    /** A member's page, optionally within a club and with the club being moderated. */
    data class Member(
        val person: ReadersPerson,
        val club: String?,
        val moderating: ReadersClub? = null,
    ) : DesktopScreen

    data object AdminClubs : DesktopScreen

    data object ChangeAddress : DesktopScreen

    data object ChangePassword : DesktopScreen

    /** The readers profile you're logged in as. */
    data object Profile : DesktopScreen

    /** Edit your own readers profile. */
    data object EditProfile : DesktopScreen

    /** Report a person, optionally for one message. */
    data class Report(
        val person: ReadersPerson,
        val message: ReadersMessage? = null,
    ) : DesktopScreen

    /** The readers you have blocked. */
    data object BlockedReaders : DesktopScreen

    /** Browse the Google Fonts set. */
    data object GoogleFonts : DesktopScreen

    /** Upload a book file into a library; this screen carries no parameters. */
    data object Upload : DesktopScreen

    /**
     * Shelf, ReadList, Playlist and VocabularyWord each hold only a String id. Because they are
     * separate data classes, two of them with the same id never compare equal.
     */
    data class Shelf(val id: String) : DesktopScreen

    data class ReadList(val id: String) : DesktopScreen

    data class Playlist(val id: String) : DesktopScreen

    data class VocabularyWord(val id: String) : DesktopScreen

    /**
     * Book and Manuscript wrap the same record type, and only the screen type tells them apart.
     */
    data class Book(val book: BookRecord) : DesktopScreen

    data class Manuscript(val book: BookRecord) : DesktopScreen

    /** Edit a book's metadata. */
    data class EditMetadata(val book: BookRecord) : DesktopScreen

    data object Tasks : DesktopScreen

    data object SentToDevices : DesktopScreen

    data class AdvancedResults(val search: AdvancedSearch) : DesktopScreen

    /** Browsing a catalog entry, optionally inside a library. */
    data class Browse(
        val entry: BrowseEntry,
        val libraryID: String?,
    ) : DesktopScreen
}

/** The same routes, under the name other parts of the window push them by. */
typealias ClubAction = DesktopScreen
