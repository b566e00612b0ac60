package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.HomeLayout
import com.garrelia.core.home.HomeSection
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import androidx.compose.material3.Text as TextLabel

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
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Home"))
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
                    // Shelves, reader lists and top lists come from the libraries and the readers'
                    // service; they are shown on their own screens.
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
    val books = remember(appState.libraryRevision, places, preferences.pinnedToContinue, preferences.hiddenFromContinue) {
        continueReadingBooks(appState.allBooks, places, preferences.pinnedToContinue, preferences.hiddenFromContinue, preferences.continueReadingCount)
    }
    PanelTitle(Localizer.localize("Continue Reading"))
    if (books.isEmpty()) {
        TextLabel(
            Localizer.localize("The books you open appear here, the latest first."),
            modifier = Modifier.padding(horizontal = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        for (book in books) {
            val fraction = places[book.key]?.fraction ?: 0.0
            Card(
                modifier = Modifier.width(180.dp).clickable { appState.openBook(book) },
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextLabel(book.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    TextLabel(
                        book.authorsText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    LinearProgressIndicator(progress = { fraction.toFloat() })
                }
            }
        }
    }
}

/** The vocabulary quiz, a page of its own. */
@Composable
private fun QuizPanel() {
    val navigation = LocalActions.current
    PanelTitle(Localizer.localize("Quiz"))
    TextButton(onClick = { navigation.addItem(DesktopScreen.Quiz) }, modifier = Modifier.padding(horizontal = 16.dp)) {
        TextLabel(Localizer.localize("Practise the words you looked up"))
    }
}

@Composable
private fun PanelTitle(text: String) {
    TextLabel(
        text,
        modifier = Modifier.padding(start = 24.dp, top = 12.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The Continue Reading row: [pinned] books first in their pinned order, then the other books with
 * a reading place, the last opened first; books in [hidden] and finished books are left out, and
 * at most [count] are kept.
 */
internal fun continueReadingBooks(
    books: List<BookRecord>,
    places: Map<String, ReadingPlace>,
    pinned: List<String>,
    hidden: Set<String>,
    count: Int,
): List<BookRecord> {
    val byKey = books.associateBy { it.key }
    val pinnedBooks = pinned.mapNotNull { byKey[it] }
    val opened = places.entries
        .filter { (key, place) -> key !in hidden && key !in pinned && !place.untouched && place.fraction < 1.0 }
        .sortedByDescending { it.value.at }
        .mapNotNull { byKey[it.key] }
    return (pinnedBooks + opened).distinctBy { it.key }.take(count.coerceAtLeast(0))
}
