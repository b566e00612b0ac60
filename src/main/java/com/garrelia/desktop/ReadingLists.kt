/*
 * Shows one friend's page: their recent books, their Want to Read list and their reviews, with
 * actions to chat, borrow, lend and unfriend. FriendScreen fetches the page once per friend id,
 * then loads ratings for every listed book and refreshes the loan ledger. While composing, it
 * reads that ledger to mark books already asked for. Each book is drawn by FriendBookRow, which
 * loads its own cover. Tapping a row stores a copy of the book in `selected`, and that opens
 * ReaderBookDialog until the dialog is dismissed.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.BookFileSelector
import com.garrelia.core.readers.HomeSection as BookSource
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.LoanPeriods
import com.garrelia.core.readers.ReadersBook
import com.garrelia.core.readers.ReadersFriendPage
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReadersReader
import com.garrelia.core.readers.getFriendReading
import com.garrelia.core.readers.ReactionFormatter
import com.garrelia.desktop.DesktopScreen as Route
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

// A friend's page: what they read lately, their Want to Read and their reviews,
// with ways to write to them, borrow from them, lend to them or unfriend them.
@Composable
fun FriendScreen(friend: ReadersPerson) {
    val app = LocalAppState.current
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    // `reading` and `loaded` are keyed on friend.id, so opening another friend resets them to null
    // and false. `selected`, `showRemove` and `menuOpen` are not keyed and keep their values
    // across a friend change.
    var reading by remember(friend.id) { mutableStateOf<ReadersFriendPage?>(null) }
    var loaded by remember(friend.id) { mutableStateOf(false) }
    var tagline by remember(friend.id) { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<Pair<ReadersBook, BookSource>?>(null) }
    var showRemove by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    // The effect restarts whenever friend.id changes, and its steps run in order. `loaded` becomes
    // true even when the fetch fails, so the placeholder text switches from loading to the empty
    // message. Ratings and the ledger refresh only start after the page request has finished.
    LaunchedEffect(friend.id) {
        // Any failure from friendPage becomes null, so the screen falls back to the ReadersPerson
        // passed in and shows empty lists.
        reading = runCatching { getFriendReading(app.readers.client, friend.id) }.getOrNull()
        loaded = true
        // Ratings for every listed book, then a fresh look at the loans.
        app.readers.loadRatings(((reading?.books ?: emptyList()) + (reading?.wants ?: emptyList()))
            .map { it.resolveWork })
        // The ledger refresh feeds `lentIds` below, which is why a book asked for earlier shows as
        // Asked after this step.
        app.lazyMarkup.loans.syncLoans()
        tagline = app.readers.fetchProfile(friend.id)?.tagline
    }

    // Name, avatar, bio and badges come from the fetched person once it arrives. Until then, or if
    // the fetch fails, they come from the argument.
    val shown = reading?.friend ?: friend
    // Local records are matched by title against each listed book to decide whether the user can
    // open it or lend it.
    val records = app.allBooks
    // Read only so that loan changes recompose this screen.
    app.lazyMarkup.loanTick
    // Books already asked of this friend and not yet returned.
    val lentIds = (app.lazyMarkup.loans.loans?.borrowed ?: emptyList())
        .filter { !it.isFinished && it.friend?.id == friend.id }
        .map { it.key }.toSet()
    // This is the secondary text colour for the bio, placeholders and notes on this page.
    val indigo = MaterialTheme.colorScheme.onSurfaceVariant

    Column(Modifier.fillMaxSize()) {
        // The overflow menu closes itself before raising the confirmation dialog, so the two never
        // show at once.
        TopBar(shown.name) {
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, null) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text(Localizer.localize("Remove from Friends")) },
                        onClick = {
                            menuOpen = false
                            showRemove = true
                        })
                }
            }
        }
        // Everything below the header scrolls together, and the content is capped at 760dp wide.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp).wrapContentWidth(Alignment.Start).widthIn(max = 760.dp)) {
            // Banner — avatar and name.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                ReaderAvatar(shown.id, shown.name, shown.icon, 60.dp)
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ReaderName(shown.name, style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold)
                        // Badges fall back to the argument's support value when the fetched person
                        // carries none.
                        SupportBadges(shown.support ?: friend.support, false, true)
                    }
                    tagline?.takeIf { it.isNotBlank() }?.let { Text(it, color = indigo) }
                }
            }
            // The chat is addressed by the argument's id, while its title uses the possibly
            // fresher fetched name.
            Button(onClick = { nav.addItem(Route.Chat(MessageTarget.Friend(friend.id), shown.name)) },
                modifier = Modifier.padding(vertical = 10.dp)) {
                Text(Localizer.localize("Write to %1\$@", shown.name))
            }

            Text(Localizer.localize("Read Lately"), modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            val recent = reading?.books ?: emptyList()
            // With no recent books, the text depends on `loaded`. Before the fetch completes it
            // reads "Loading…"; afterwards it says the friend has not opened a book lately, even
            // if the fetch failed.
            if (recent.isEmpty()) {
                Text(
                    if (loaded) Localizer.localize("%1\$@ has not opened a book here lately.", shown.name)
                    else Localizer.localize("Loading…"),
                    color = indigo)
            }
            recent.forEach { book ->
                val owned = BookFileSelector.findRecordByTitle(book.title, records)
                // Tapping opens the dialog with a copy listing this friend as reader, tagged with
                // BookSource.friends.
                FriendBookRow(book, shown, { selected = withReader(book, shown) to BookSource.friends }) {
                    // The action picks the first case that applies. If a local record matches the
                    // title, it shows Start Reading. Otherwise, if an unreturned loan for this
                    // friend has the book's id, it shows Asked. Otherwise it offers to ask. For
                    // example, a book already asked for that the user also owns locally shows
                    // Start Reading, not Asked.
                    if (owned != null) {
                        OutlinedButton(onClick = { nav.addItem(Route.Book(owned)) }) {
                            Text(Localizer.localize("Start Reading"))
                        }
                    } else if (book.key in lentIds) {
                        Text(Localizer.localize("Asked"), color = indigo)
                    } else {
                        // The request runs in the screen's scope. The button turns into Asked only
                        // once the ledger holds a matching unreturned loan and
                        // `app.lazyMarkup.loanTick` triggers a recomposition.
                        Button(onClick = { scope.launch { app.lazyMarkup.loans.requestLoan(book.key, book.title, shown) } }) {
                            Text(Localizer.localize("Ask %1\$@ to Lend It", shown.name))
                        }
                    }
                }
            }
            // The note about borrowing appears only when at least one recent book is listed.
            if (recent.isNotEmpty()) {
                Text(Localizer.localize("Ask to Borrow sends %1\$@ a request in your chat; the book comes straight from their device if they lend it.", shown.name),
                    modifier = Modifier.padding(top = 6.dp),
                    color = indigo, style = MaterialTheme.typography.bodySmall)
            }

            // Want to Read — a book you can open yourself can be lent to them.
            val wants = reading?.wants ?: emptyList()
            // The whole Want to Read section, heading included, is left out when the list is
            // empty.
            if (wants.isNotEmpty()) {
                Text(Localizer.localize("Want to Read"), modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                wants.forEach { w ->
                    val owned = BookFileSelector.findRecordByTitle(w.title, records)
                        ?.takeIf { BookFileSelector.selectBestFile(it) != null }
                    // A wanted book is lendable only if a matching record also has a file.
                    // Otherwise the row has no trailing action, though tapping still opens the
                    // dialog with BookSource.friendsWant.
                    FriendBookRow(w, shown, { selected = withReader(w, shown) to BookSource.friendsWant }) {
                        if (owned != null) {
                            Column {
                                // Each row keeps its own open flag, so opening the lend menu on
                                // one book leaves the others closed.
                                var lendOpen by remember { mutableStateOf(false) }
                                OutlinedButton(onClick = { lendOpen = true }) { Text(Localizer.localize("Lend")) }
                                DropdownMenu(expanded = lendOpen, onDismissRequest = { lendOpen = false }) {
                                    // The menu has one item per loan period in
                                    // LoanPeriods.loanDays. Choosing one closes the menu and then
                                    // lends the matched local record to this friend for that many
                                    // days.
                                    LoanPeriods.loanDays.forEach { days ->
                                        DropdownMenuItem(
                                            text = { Text(Localizer.localize(LoanPeriods.formatLoanPeriod(days))) },
                                            onClick = {
                                                lendOpen = false
                                                scope.launch { ReadingProgressSaver(app, owned, shown, days)(this) }
                                            })
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The reviews section is shown only when the page has at least one review.
            val reviews = reading?.reviews ?: emptyList()
            if (reviews.isNotEmpty()) {
                Text(Localizer.localize("Reviews"), modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    reviews.forEach { FriendReviewCard(it, true) }
                }
            }

            Spacer(Modifier.height(18.dp))
            // The button's callback returns to the previous screen.
            TextButton(onClick = { nav.removeLastItem() }) { Text(Localizer.localize("Back")) }
        }
    }

    // The dialog stays up while `selected` is non-null, and its dismiss callback clears it.
    selected?.let { (book, origin) ->
        ReaderBookDialog(book, origin) { selected = null }
    }

    // The dialog is hidden before the removal starts, so it closes regardless of the outcome.
    if (showRemove) AlertDialog(
        onDismissRequest = { showRemove = false },
        confirmButton = { TextButton(onClick = {
            showRemove = false
            scope.launch {
                // The screen navigates back only if removeFriend succeeds. A failure is swallowed
                // and leaves the user on this page.
                runCatching { app.readers.removeFriend(friend) }.onSuccess { nav.removeLastItem() }
            }
        }) { Text(Localizer.localize("Remove"), color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(
            onClick = { showRemove = false }) { Text(Localizer.localize("Cancel")) } },
        title = { Text(Localizer.localize("Remove %1\$@ from your friends?", shown.name)) })
}

// A copy of the book that lists this friend as its reader.
private fun withReader(book: ReadersBook, friend: ReadersPerson): ReadersBook =
    book.copy(readers = listOf(
        ReadersReader(friend.id, friend.name, friend.icon, book.key, book.readAt, friend = true)))

// One book row on a friend's page: cover, title, authors, read date and rating;
// tap for [open], with [trailing] at the end of the row.
@Composable
private fun FriendBookRow(book: ReadersBook, friend: ReadersPerson, open: () -> Unit,
                          trailing: @Composable () -> Unit) {
    val app = LocalAppState.current
    // The cover starts as null and reloads whenever coverUrl changes. A null URL keeps the
    // placeholder with no request.
    val cover = produceState<ImageBitmap?>(null, book.cover) {
        value = book.cover?.let { app.readingLists.loadBitmap(it) }
    }.value
    Row(Modifier.fillMaxWidth().clickable(onClick = open).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The fixed 44x66 tinted box keeps every row the same height whether the cover is loading,
        // missing or present.
        Box(Modifier.size(44.dp, 66.dp).clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)) {
            cover?.let { Image(it, null, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop) }
        }
        Spacer(Modifier.width(14.dp))
        // Weight 1 lets the text column take the free width, which pushes `trailing` to the row's
        // end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(book.title, fontWeight = FontWeight.Medium)
            if (book.authors.isNotEmpty()) Text(book.authors.joinToString(", "),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The date line is left out when formattedDate returns null for this read date.
            book.readAt?.let(ReactionFormatter::formatDate)?.let { Text(it,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
            // The rating is looked up by ratingKey, the same keys FriendScreen loads ratings for
            // after fetching the page.
            RatingBar(book.resolveWork, Modifier, friend, book.title)
        }
        trailing()
    }
    // A divider follows every row, including the last one in each section.
    HorizontalDivider()
}

// A book of a friend's page: who of them read it or wants it, its rating and the reviews it carries.
@Composable
private fun ReaderBookDialog(book: ReadersBook, origin: BookSource, dismiss: () -> Unit) {
    val app = LocalAppState.current
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text(Localizer.localize("Done")) } },
        // Keeps the book on this reader's own Want to Read.
        dismissButton = { TextButton(onClick = {
            app.scope.launch { KeepReadersBookLambda(app, book, app.readers)(this) }
            dismiss()
        }) { Text(Localizer.localize("Want to Read")) } },
        title = { Text(book.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (book.authors.isNotEmpty()) Text(book.authors.joinToString(", "))
                book.readers.orEmpty().forEach { reader ->
                    val date = reader.at?.let(ReactionFormatter::formatDate)
                    Text(when {
                        origin.isWant -> Localizer.localize("%1\$@ wants to read it.", reader.name)
                        date != null -> Localizer.localize("%1\$@ read it on %2\$@.", reader.name, date)
                        else -> Localizer.localize("%1\$@ read it.", reader.name)
                    }, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                RatingBar(book.resolveWork, Modifier, null, book.title)
                book.reviews.orEmpty().forEach { FriendReviewCard(it) }
            }
        })
}
