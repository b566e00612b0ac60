package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

@Composable
fun PageScreen(page: DesktopScreen) {
    // Cases carrying arguments use `is` so their properties smart-cast from page; the rest are
    // matched by equality. Only Browse is keyed, so moving between two pages of another
    // argument-carrying type, such as two Library ids, reuses state remembered at that call site
    // unless the screen keys on its own arguments.
    when (page) {
        is DesktopScreen.Library -> LibraryScreen(page.libraryId)
        DesktopScreen.Tasks -> TasksScreen()
        DesktopScreen.Settings -> SettingsScreen()
        is DesktopScreen.AdvancedResults -> advancedSearchResults(page.search)
        DesktopScreen.EditProfile -> EditProfileScreen()
        // Keyed by entry so each browsed entry keeps its own composition state.
        is DesktopScreen.Browse -> key(page.entry.id) {
            // The key covers only the entry id, so the same entry opened with a different
            // libraryID keeps its existing composition state.
            BrowseFeedScreen(page.entry, page.libraryID)
        }
        DesktopScreen.Upload -> UploadScreen()
        is DesktopScreen.Shelf -> shelfScreen(page.shelfId)
        is DesktopScreen.ReadList2 -> ReadListScreen(page.readListId)
        is DesktopScreen.Playlist2 -> PlaylistScreen(page.playlistId)
        is DesktopScreen.Friend -> FriendScreen(page.friend)
        DesktopScreen.Statistics -> StatisticsScreen()
        is DesktopScreen.Manuscript2 -> ManuscriptScreen(page.book)
        is DesktopScreen.EditMetadata -> EditMetadataScreen(page.book)
        is DesktopScreen.ReadingTogether -> readingTogetherSections(page.clubId, page.name)
        is DesktopScreen.ClubDiscussion -> ClubDiscussionScreen(page.clubId, page.book, page.chapter, page.title)
        DesktopScreen.Profile -> ProfileScreen()
        is DesktopScreen.VocabularyWord2 -> vocabularyWordScreen(page.vocabularyWordId)
        is DesktopScreen.ChooseClubBook -> chooseClubBookScreen(page.clubId, page.name)
        is DesktopScreen.BookNotes -> BookNotesScreen(page.book, page.chapter, page.position)
        DesktopScreen.Clubs -> ClubsScreen()
        is DesktopScreen.ClubInvite -> ClubInviteScreen(page.clubId, page.name, page.inviter)
        is DesktopScreen.Notes -> NotesScreen(page.book)
        is DesktopScreen.Collection -> CollectionScreen(page.collectionId)
        DesktopScreen.Collections -> CollectionsScreen()
        DesktopScreen.Quiz -> QuizScreen()
        is DesktopScreen.Author -> AuthorScreen(page.name, page.libraryId)
        is DesktopScreen.Series -> SeriesScreen(page.name, page.libraryId, page.books)
        is DesktopScreen.Publisher -> PublisherScreen(page.name, page.libraryId)
        is DesktopScreen.ClubRequest -> ClubRequestScreen(page.request)
        is DesktopScreen.Reader -> ReaderScreen(page.book)
        is DesktopScreen.ReadersPersonPage -> readersPersonScreen(page.reader, page.book, page.wanted, page.found)
        is DesktopScreen.Member -> memberScreen(page.person, page.clubName, page.moderating)
        DesktopScreen.AdminClubs -> AdminClubsScreen()
        DesktopScreen.ChangePassword -> changePasswordScreen()
        DesktopScreen.ChangeAddress -> changeAddressScreen()
        DesktopScreen.SentToDevices -> SentToDevicesScreen()
        DesktopScreen.GoogleFonts -> FontsPage()
        is DesktopScreen.CloudFolder -> CloudFolderScreen(page.path, page.name)
        DesktopScreen.Cloud -> CloudScreen()
    }
}
