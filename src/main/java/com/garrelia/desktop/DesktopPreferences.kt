package com.garrelia.desktop

import com.garrelia.core.home.FinishedKeepsake
import com.garrelia.core.home.HomeShelf
import com.garrelia.core.home.TopListChoices
import com.garrelia.core.markup.HighlighterSettings
import com.garrelia.core.media.ListeningChoices
import com.garrelia.core.media.MediaKind2 as MediaSection
import com.garrelia.core.model.BookLayout
import com.garrelia.core.model.LibrarySort
import com.garrelia.core.model.PageTurnerKeys
import com.garrelia.core.notes.NotePreferences
import com.garrelia.core.reader.MarksShown
import com.garrelia.core.reader.ReaderPanelCorner
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.SpokenLook
import com.garrelia.core.reader.ThemeSound

import kotlinx.serialization.Serializable

/**
 * The desktop app's preferences. Every field has a default, so a settings
 * file missing some of them still reads.
 */
@Serializable
data class DesktopPreferences(
    val foldedLists: Set<String> = emptySet(),
    val rulesShown: Set<Int> = emptySet(),
    val libraryOrder: List<String> = emptyList(),
    val autoScrollSpeed: Int = 3,
    /** The seconds a page of automatic page turning by time. */
    val autoTurnSeconds: Int = 30,
    val booksFromChats: Map<Int, String> = emptyMap(),
    val sort: LibrarySort = LibrarySort.recentlyAdded,
    val look: ReaderLook = ReaderLook(),
    val darkApp: Boolean? = null,
    /** Extra book shelves on Home. */
    val homeShelves: List<HomeShelf> = emptyList(),
    /** The title and authors of each finished book, by book key, for Year in Review once it has left the library. */
    val finishedKeepsakes: Map<String, FinishedKeepsake> = emptyMap(),
    /** The format each book opens in when the reader chose one, by book key. */
    val preferredFormats: Map<String, String> = emptyMap(),
    /** Where the panels and extra shelves stand on Home, first to last. */
    val homePanelOrder: List<String> = emptyList(),
    val homeHiddenPanels: Set<String> = emptySet(),
    /** Panels that remember a count we chose. */
    val homeCounts: Map<String, Int> = emptyMap(),
    /** How many books Continue reading keeps on the shelf. */
    val continueReadingCount: Int = 12,
    val pinnedToContinue: List<String> = emptyList(),
    val hiddenFromContinue: Set<String> = emptySet(),
    /** Passing score, in percent, and the quiz lengths offered, kept as
        comma-separated text. */
    val quizPassPercent: Int = 60,
    val quizLengths: String = "20,50,100",
    /** Each books shelf remembers its own order. */
    val shelfSorts: Map<String, LibrarySort> = emptyMap(),
    val topLists: TopListChoices = TopListChoices(),
    val closedReader: ClosedReader? = null,
    val miniBarsMoved: List<Float> = emptyList(),
    /** Each book's own look. */
    val looks: Map<String, ReaderLook> = emptyMap(),
    val recentEmoji: List<String> = emptyList(),
    val spokenLooks: Map<String, SpokenLook> = emptyMap(),
    val readAloudLanguages: Map<String, String> = emptyMap(),
    val readAloudEachLanguage: Boolean = true,
    /** Reading-aloud speed. */
    val readAloudSpeed: Float = 1.0f,
    /** The interface font, or null for the default. */
    val interfaceFont: String? = null,
    val menusInTitleBar: Boolean = true,
    /** The interface text scale — 1.0 unscaled. */
    val interfaceTextScale: Float = 1f,
    /** The app's language, or null for the default. */
    val language: String? = null,
    val pageTurnerKeys: PageTurnerKeys = PageTurnerKeys(),
    val marksShown: MarksShown = MarksShown(),
    val listening: ListeningChoices = ListeningChoices(),
    val audiobookVersions: Map<String, String> = emptyMap(),
    /** Each playlist's own place. */
    val playlistPlaces: Map<String, List<Double>> = emptyMap(),
    /** The custom minute count the sleep timer offers. */
    val sleepTimerCustomMinutes: Int = 75,
    /** Each theme keeps its own sound. */
    val themeSounds: Map<String, ThemeSound> = emptyMap(),
    /** Each theme keeps its own pictures. */
    val themePictures: Map<String, ThemePictureChoice> = emptyMap(),
    /** The settings a book opens with when it has none of its own. */
    val readingSettings: ReadingSettings = ReadingSettings(),
    /** Each book's own settings. */
    val bookSettings: Map<String, ReadingSettings> = emptyMap(),
    /** The settings panel's corner of the screen. */
    val readerPanelCorner: ReaderPanelCorner = ReaderPanelCorner.topRight,
    val settingsVersion: Int = 0,
    /** Whether the page shows how far along the reading is. */
    val showsReadingProgress: Boolean = true,
    val tapsToRead: Boolean = false,
    /** Whether the actions menu sits to the title bar's left. */
    val actionsMenuOnLeft: Boolean = false,
    /** Whether the book's file path is shown. */
    val showsFilePaths: Boolean = false,
    /** The language translations go into, or "" when none is set. */
    val translationTarget: String = "",
    val readingHelpersOn: Boolean = false,
    val assistantAnswersInBookLanguage: Boolean = false,
    val showsOnlineReviews: Boolean = true,
    val defaultFormats: Map<String, String> = emptyMap(),
    val hiddenMediaSections: Set<MediaSection> = emptySet(),
    val hidesPlaylists: Boolean = false,
    val hidesReadLists: Boolean = false,
    val hidesVocabulary: Boolean = false,
    /** Comics shown a panel at a time. */
    val comicPanelByPanel: Boolean = false,
    val spreadsForced: Set<String> = emptySet(),
    val watermarksHidden: Set<String> = emptySet(),
    val layout: BookLayout = BookLayout.grid,
    val currentLibraryID: String? = null,
    val allowsDeletingBooks: Boolean = false,
    val adminAccounts: Set<String> = emptySet(),
    val notePreferences: NotePreferences = NotePreferences(),
    val notionParentPage: String = "",
    val highlighter: HighlighterSettings = HighlighterSettings(),
    val markupToolbox: String? = null,
    val spokenLook: SpokenLook? = null,
    val ignoredDuplicates: List<String> = emptyList(),
    val hiddenDuplicateCopies: List<String> = emptyList(),
    /** Which books are judged the same book. */
    val duplicateRule: String = "titleAndAuthor",
    val duplicatesAcrossLibraries: Boolean = false,
    /** Size threshold for online PDFs, in megabytes. */
    val onlinePDFFromMB: Int = 30,
    val onlinePDFPrefetches: Boolean = true,
    val onlinePDFPrefetchPages: Int = 2,
    val quizReminders: Boolean = true,
)
