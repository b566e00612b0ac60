package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.Alignment
import com.garrelia.core.readers.ReadersBook
import com.garrelia.core.readers.HomeSection as ReaderList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.HomeLayout
import com.garrelia.core.home.HomeSection
import com.garrelia.core.home.ShelfOrder
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import androidx.compose.material3.Text

/**
 * Home: the support cards, then the panels the reader keeps on Home in the order chosen in the
 * preferences — Continue Reading, the reading goals and the quiz.
 */
@Composable
fun HomeScreen() {
    val appState = LocalAppState.current
    val preferences = appState.preferences
    val layout = remember(preferences) {
        HomeLayout(
            order = preferences.homePanelOrder,
            hidden = preferences.homeHiddenPanels,
            counts = preferences.homeCounts,
            shelves = preferences.homeShelves,
            continueReading = preferences.continueReadingCount,
        )
    }
    var editing by remember { mutableStateOf(false) }
    if (editing) EditHomeDialog { editing = false }
    // The readers' shelves, fetched again each time Home opens while signed in.
    LaunchedEffect(appState.readersSession.isSignedIn) { appState.readersSession.refreshHome() }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Home")) { TextButton(onClick = { editing = true }, content = LibraryViewComposables.editHomeMenuLabel) }
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LockedAgainCard()
            PromotionCards()
            HomeAdSlot()
            for (section in layout.getVisibleSections()) {
                when (section) {
                    HomeSection.ContinueReading -> ContinueReadingPanel()
                    HomeSection.Goals -> GoalsPanel()
                    HomeSection.Quiz -> QuizPanel()
                    HomeSection.Lists -> TopListsPanel()
                    is HomeSection.Shelf -> HomeShelfPanel(section)
                    is HomeSection.Readers -> ReadersShelfPanel(section, layout.getSectionCount(section) ?: 15)
                    // Each top list is shown in the Top Lists panel.
                    else -> Unit
                }
            }
        }
    }
}

/**
 * The books being read, the last opened first: pinned books lead, books taken off the shelf stay
 * off, and the preferences' count caps the row.
 */
@Composable
private fun ContinueReadingPanel() {
    val appState = LocalAppState.current
    val preferences = appState.preferences
    val places = appState.readingPlaces
    val books = remember(appState.libraryRevision, places, preferences.pinnedToContinue, preferences.hiddenFromContinue, preferences.continueReadingCount) {
        continueReadingBooks(appState.allBooks, places, preferences.pinnedToContinue, preferences.hiddenFromContinue, preferences.continueReadingCount)
    }
    PanelTitle(Localizer.localize("Continue Reading"))
    if (books.isEmpty()) {
        Text(
            Localizer.localize("The books you open appear here, the latest first."),
            modifier = Modifier.padding(horizontal = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    val navigation = LocalActions.current
    val readListBook = remember { mutableStateOf<BookRecord?>(null) }
    val shelfBook = remember { mutableStateOf<BookRecord?>(null) }
    // Covers with the pinned mark and how far along; a right-click gives the book's menu.
    LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(books.size, key = { books[it].key }) { index -> CoverRowItemContent(books, true, appState, navigation, readListBook, shelfBook).renderItem(this, index) }
    }
    readListBook.value?.let { AddToReadListDialog(listOf(it)) { readListBook.value = null } }
    shelfBook.value?.let { AddToShelfDialog(listOf(it)) { shelfBook.value = null } }
}

/**
 * One of the readers' shelves (what friends, readers nearby, the country or everyone read, want or
 * reviewed), while signed in: a row of covers; a cover lists its readers, each opening their page.
 */
@Composable
private fun ReadersShelfPanel(section: HomeSection.Readers, count: Int) {
    val session = LocalAppState.current.readersSession
    val navigation = LocalActions.current
    val list = section.list
    if (!session.isSignedIn || !list.hasContent(session.home)) return
    val books = list.itemsFor(session.home).take(count)
    val selected = remember { mutableStateOf<ReadersBook?>(null) }
    PanelTitle(readersShelfTitle(list))
    if (books.isEmpty()) {
        Text(Localizer.localize(list.emptyMessage), Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(books.size) { index -> BookListItemContent(books, selected).renderItem(this, index) }
    }
    val book = selected.value ?: return
    AlertDialog(
        onDismissRequest = { selected.value = null },
        confirmButton = { TextButton(onClick = { selected.value = null }) { Text(Localizer.localize("Close")) } },
        title = { Text(book.title) },
        text = {
            Column {
                for (reader in book.readers.orEmpty()) {
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            selected.value = null
                            navigation.addItem(DesktopScreen.ReadersPersonPage(reader, book, list.isWant))
                        }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        ReaderAvatar(reader.id, reader.name, reader.icon)
                        Text(listOfNotNull(reader.name, reader.city).joinToString(" · "))
                    }
                }
            }
        },
    )
}

/** The title of the readers' shelf [list]. */
private fun readersShelfTitle(list: ReaderList): String = Localizer.localize(
    when (list) {
        ReaderList.friends -> "Friends Are Reading"
        ReaderList.friendsWant -> "Friends Want to Read"
        ReaderList.nearby -> "Read Near You"
        ReaderList.nearbyWant -> "Wanted Near You"
        ReaderList.countryRead -> "Read in Your Country"
        ReaderList.countryWant -> "Wanted in Your Country"
        ReaderList.allRead -> "Read by Everyone"
        ReaderList.allWant -> "Wanted by Everyone"
        ReaderList.reviewed -> "Reviewed Lately"
    },
)

/** The daily quiz, a page of its own. */
@Composable
private fun QuizPanel() {
    val navigation = LocalActions.current
    PanelTitle(Localizer.localize("Quiz"))
    TextButton(onClick = { navigation.addItem(DesktopScreen.Quiz) }, modifier = Modifier.padding(horizontal = 16.dp)) {
        Text(Localizer.localize("The daily quiz on books and writers"))
    }
}

/**
 * The top lists for the reader's country, each a row of its books with their covers: a book the
 * library holds opens, any other can be kept on Want to Read. Fetched at most once a day.
 */
@Composable
private fun TopListsPanel() {
    val appState = LocalAppState.current
    val model = appState.topListViewModel
    LaunchedEffect(model) { model.setOfflineMode() }
    val lists = model.lists
    PanelTitle(Localizer.localize("Top Lists"))
    if (lists.isEmpty() && model.isLoading) {
        Text(Localizer.localize("Loading…"), Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    model.topLists.errorMessage?.let { error ->
        Text(error, Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.error)
        TextButton(onClick = { model.setOfflineMode(true) }, Modifier.padding(horizontal = 16.dp), content = HomeListsSingletons.tryAgainLambda)
    }
    for (list in lists) {
        Text(
            "${list.title} — ${list.source}",
            Modifier.padding(start = 24.dp, top = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        val content = BookItemContent(list.books)
        LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(list.books.size) { index -> with(content) { renderItem(index) } }
        }
    }
    Text(
        model.topLists.footerText,
        Modifier.padding(horizontal = 24.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The country Home's top lists are for and the sites they come from (Settings › Home). */
@Composable
internal fun CountryAndSitesDialog(onDone: () -> Unit) {
    val model = LocalAppState.current.topListViewModel
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = { onDone(); model.setOfflineMode(true) }, content = HomeListsSingletons.doneLambda)
        },
        title = HomeListsSingletons.countryAndSitesTitleLambda,
        text = HomeListsSingletons.sitesColumnLambda,
    )
}

@Composable
private fun PanelTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 24.dp, top = 12.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The Continue Reading row: [pinned] books first in their pinned order, then the other books with
 * a reading place, the last opened first; books in [hidden] are left out, and at most [count] are
 * kept. Finished books, the last finished first, take the places left (ShelfOrder).
 */
internal fun continueReadingBooks(
    books: List<BookRecord>,
    places: Map<String, ReadingPlace>,
    pinned: List<String>,
    hidden: Set<String>,
    count: Int,
): List<BookRecord> {
    val byKey = books.associateBy { it.key }
    val opened = places.entries
        .filter { (key, place) -> key !in hidden && key !in pinned && !place.untouched && place.fraction < 1.0 }
        .sortedByDescending { it.value.at }
        .map { it.key }
    val shown = (pinned + opened).filter { it in byKey }.distinct().take(count.coerceAtLeast(0))
    val finished = places.filterValues { !it.untouched && it.fraction >= 1.0 }.mapValues { it.value.at }
    return ShelfOrder.buildRecentList(finished, shown, byKey::get, { it.key in hidden }, count.coerceAtLeast(0))
}
