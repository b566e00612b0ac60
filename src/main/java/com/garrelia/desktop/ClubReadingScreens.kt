/*
 * Draws three club screens for reading a book together: the overview of the club's book with each
 * member's progress and its chapters, the chooser that picks the book and loads its chapters, and
 * one chapter's discussion. Screens move by pushing and popping entries on LocalActions, and the
 * overview reads and refreshes the reading kept in the session's readings map. The discussion
 * screen creates one set of MutableState holders (posts, loading, more-to-load, saving, error) and
 * hands them down to each post row and to the helpers at the end of the file. Those helpers change
 * the screen only by writing into these holders. A post is replaced by matching its id, so every
 * change to one post works on the list shown.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.BookKeyBuilder
import com.garrelia.core.readers.ClubPost
import com.garrelia.core.readers.ClubReading
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.ClubPostChecks
import com.garrelia.core.readers.ClubReadingApi
import com.garrelia.core.readers.EmojiCatalog
import com.garrelia.core.readers.MessageTarget
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/**
 * Reading a book together in [club]: the book, where each member is in it, its chapters with their
 * talk, choosing another book and stopping.
 */
@Composable
fun readingTogetherSections(club: Int, name: String) {
    val controller = LocalAppState.current
    val manager = controller.clubReading.readersSession
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    // Starts from the reading the session already holds for this club, so a known book shows at
    // once while the fetch runs. Keying on club resets it when another club is shown.
    var reading by remember(club) { mutableStateOf<ClubReading?>(manager.readings[club]) }
    // Stays false until the first fetch returns. It only decides whether the spinner shows while
    // nothing is cached.
    var loaded by remember(club) { mutableStateOf(false) }
    // Drives the stop-reading confirmation dialog below. Unlike the reading state, it is not keyed
    // on the club.
    var stopping by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the club alone: a fetch bumps the store's refreshCount, so keying on it fetched without end.
    LaunchedEffect(club) {
        // A null result keeps the cached reading in place. loaded turns true either way, so a
        // failed fetch ends the spinner and falls through to the no-book branch when nothing was
        // cached.
        manager.fetchReading(club)?.let { reading = it }
        loaded = true
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(name)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 720.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val book = reading?.book
            when {
                // The first matching case wins. With a cached reading the book shows during
                // loading. With no cache the spinner shows until the fetch returns. After that, a
                // missing reading or a reading without a book both show the prompt to choose one.
                !loaded && reading == null -> CircularProgressIndicator()
                book == null -> {
                    Text(Localizer.localize("The club reads no book together yet."), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Button(onClick = { nav.addItem(DesktopScreen.ChooseClubBook(club, name)) }, content = ReadingTogetherLambdas.readTogetherTitle)
                }
                else -> {
                    Text(book.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    if (book.authors.isNotEmpty()) Text(book.authors.joinToString(", "), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The library copy is found by comparing keys built from title and authors, so
                    // the club's book and a library record match only when both build the same
                    // key. The first match is used. With no match, the screen offers a search
                    // instead of opening the book.
                    val key = BookKeyBuilder.buildKey(book.title, book.authors)
                    val record = controller.allBooks.firstOrNull { BookKeyBuilder.buildKey(it.title, it.authors) == key }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (record != null) {
                            Button(onClick = { controller.openBook(record) }, content = ReadingTogetherLambdas.openBookLabel)
                        } else {
                            OutlinedButton(onClick = { nav.navigate(AppAction.Search) }, content = ReadingTogetherLambdas.findLibrariesLabel)
                        }
                        TextButton(onClick = { nav.addItem(DesktopScreen.Chat(MessageTarget.Club(club), name)) }, content = ReadingTogetherLambdas.openChatIcon)
                    }
                    reading?.members?.let { members ->
                        if (members.isNotEmpty()) {
                            HorizontalDivider()
                            // Members appear from furthest along to least. share is treated as a
                            // fraction: 0.456 fills the bar to 45.6%, and the label reads 45%
                            // because toInt truncates.
                            members.sortedByDescending { it.share }.forEach { member ->
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    ReaderAvatar(member.person.id, member.person.name, member.person.icon, 24.dp)
                                    // The signed-in user's own row is labelled You instead of
                                    // their name. This compares against controller.readersSession,
                                    // not the manager used elsewhere on this screen.
                                    Text(if (member.person.id == controller.readersSession.user?.id) Localizer.localize("You") else member.person.name, Modifier.widthIn(min = 120.dp))
                                    LinearProgressIndicator(progress = { member.share.toFloat() }, modifier = Modifier.weight(1f))
                                    Text("${(member.share * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                    HorizontalDivider()
                    Text(Localizer.localize("Chapters"), fontWeight = FontWeight.SemiBold)
                    // A null chapter list draws no rows. Each row opens that chapter's discussion
                    // by its index, and open chapters are set in semibold.
                    reading?.chapters.orEmpty().forEach { chapter ->
                        Row(
                            Modifier.fillMaxWidth().clickable { nav.addItem(DesktopScreen.ChapterDiscussion(club, chapter.index, chapter.title)) }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(chapter.title, Modifier.weight(1f), fontWeight = if (chapter.open) FontWeight.SemiBold else FontWeight.Normal)
                            Text(
                                Localizer.localize("%1\$@ posts, %2\$@ notes", chapter.posts, chapter.notes),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    HorizontalDivider()
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { nav.addItem(DesktopScreen.ChooseClubBook(club, name)) }, content = ReadingTogetherLambdas.readAnotherLabel)
                        TextButton(onClick = { stopping = true }, content = ReadingTogetherLambdas.stopReadingLabel)
                    }
                }
            }
        }
    }
    // The dialog sits outside the scrolling column, so it lays over the whole screen.
    if (stopping) {
        AlertDialog(
            onDismissRequest = { stopping = false },
            text = ReadingTogetherLambdas.notesKeptNotice,
            confirmButton = {
                TextButton(onClick = {
                    stopping = false
                    scope.launch {
                        // leaveBook returns an error text or null. Only on success is the reading
                        // read back from the session's map. If that entry is now null, the screen
                        // moves to the no-book branch, because loaded is already true.
                        error = manager.leaveBook(club)
                        if (error == null) reading = manager.readings[club]
                    }
                }, content = ReadingTogetherLambdas.stopReadingRowLabel)
            },
            dismissButton = { TextButton(onClick = { stopping = false }, content = ReadingTogetherLambdas.cancelButtonLabel) },
        )
    }
}

/**
 * Choosing the book [club] reads together: a book of the libraries, its chapters taken from its
 * readable copy, or ten equal parts.
 */
@Composable
fun chooseClubBookScreen(club: Int, name: String) {
    val controller = LocalAppState.current
    val store = controller.clubReading
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // Null while idle. Otherwise it holds the chapter-loading progress fed to the bar, and any
    // non-null value also disables choosing another book.
    var working by remember { mutableStateOf<Double?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The book whose chapters could not be read. While it is set, the ten-equal-parts dialog is
    // shown.
    var noChapters by remember { mutableStateOf<BookRecord?>(null) }
    // Recomputed only when the library revision changes. Books without files are left out, since
    // their chapters are loaded from a file.
    val books = remember(controller.libraryRevision) { controller.allBooks.filter { it.files.isNotEmpty() } }
    // A blank query shows every book. Otherwise the trimmed query is matched, ignoring case,
    // against the title and authors joined by spaces, so one query can span both. For example,
    // "Emma" by "Jane Austen" gives "Emma Jane Austen", which matches "ma ja". Results are sorted
    // by lower-cased title and capped at 300.
    val shown = books.filter { query.isBlank() || (it.title + " " + it.authors.joinToString(" ")).contains(query.trim(), ignoreCase = true) }
        .sortedBy { it.title.lowercase(Locale.ROOT) }.take(300)

    // Resets the progress and any old error, then loads chapters with progress reported through
    // the callback. tenParts is true only when the dialog below asks for equal parts.
    fun choose(record: BookRecord, tenParts: Boolean) {
        working = 0.0
        error = null
        scope.launch {
            val chapters = store.loadChapters(record, tenParts) { working = it }
            // No chapters: the bar is hidden and the dialog offers ten equal parts instead of
            // giving an error.
            if (chapters == null) {
                working = null
                noChapters = record
                return@launch
            }
            // Returns an error text, or null on success. Only success pops this screen, returning
            // to the club's reading.
            error = store.readersSession.chooseBookForReading(record.title, record.authors, chapters, club)
            working = null
            if (error == null) nav.removeLastItem()
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Read a Book Together"))
        Column(Modifier.fillMaxSize().padding(24.dp).widthIn(max = 720.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // This error is passed through Localizer again before it is shown, unlike the errors
            // on the other screens.
            error?.let { Text(Localizer.localize(it), color = MaterialTheme.colorScheme.error) }
            working?.let { LinearProgressIndicator(progress = { it.toFloat() }, modifier = Modifier.fillMaxWidth()) }
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = ReadingTogetherLambdas.titleOrAuthorLabel, singleLine = true)
            LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by record id, so filtering keeps each row's identity.
                items(shown, key = { it.id }) { record ->
                    Column(Modifier.fillMaxWidth().clickable(enabled = working == null) { choose(record, false) }.padding(vertical = 6.dp)) {
                        Text(record.title, fontWeight = FontWeight.SemiBold)
                        Text(record.authors.joinToString(", "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
    // Confirming clears the dialog first and then runs choose again with tenParts set, which
    // restarts the progress bar.
    noChapters?.let { record ->
        // The book's chapters could not be read: the book can still be read in ten equal parts.
        AlertDialog(
            onDismissRequest = { noChapters = null },
            text = { Text(Localizer.localize("The chapters of “%1\$@” could not be read.", record.title)) },
            confirmButton = { TextButton(onClick = { noChapters = null; choose(record, true) }, content = ReadingTogetherLambdas.tenEqualPartsLabel) },
            dismissButton = { TextButton(onClick = { noChapters = null }, content = ReadingTogetherLambdas.cancelDialogLabel) },
        )
    }
}

/** The talk about one chapter of the book [club] reads together: its posts, reactions and the box to post in. */
@Composable
fun ClubDiscussionScreen(club: Int, chapter: Int, title: String) {
    val session = LocalAppState.current.readersSession
    val scope = rememberCoroutineScope()
    // Each holder is keyed on club and chapter, so another chapter starts with no posts, no draft
    // and no error. The holders themselves are passed down to rows and helpers, which write into
    // them.
    val posts = remember(club, chapter) { mutableStateOf<List<ClubPost>?>(null) }
    val loading = remember(club, chapter) { mutableStateOf(false) }
    val hasMore = remember(club, chapter) { mutableStateOf(false) }
    val saving = remember(club, chapter) { mutableStateOf(false) }
    val error = remember(club, chapter) { mutableStateOf<String?>(null) }
    var draft by remember(club, chapter) { mutableStateOf("") }
    // False when the club is not among the session's clubs.
    val isManager = session.clubs.firstOrNull { it.id == club }?.isManager == true
    var mostReacted by remember(club, chapter) { mutableStateOf(false) }
    // Loads the newest page whenever the club or chapter changes.
    LaunchedEffect(club, chapter) { loadClubPosts(session, club, chapter, posts, loading, hasMore, error) }
    Column(Modifier.fillMaxSize()) {
        TopBar(title) {
            TextButton(onClick = { mostReacted = !mostReacted }) {
                Text(if (mostReacted) Localizer.localize("In Order") else Localizer.localize("Most Reacted First"))
            }
        }
        error.value?.let { Text(it, Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val list = posts.value.orEmpty()
            // The earlier-posts button shows only when the last load reported more and some posts
            // are loaded. It is given the list's first post together with the shared holders.
            if (hasMore.value && list.isNotEmpty()) {
                item {
                    TextButton(onClick = { scope.launch(block = LoadClubPostsCoroutine(session, club, chapter, list.first(), posts, hasMore, error)) }, content = ReadingTogetherLambdas.showEarlierPostsLabel)
                }
            }
            // The spinner shows only before any page has arrived, not while posts are already
            // shown.
            if (posts.value == null && loading.value) item { CircularProgressIndicator() }
            // Most reacted first, the posts with as many reactions in their order.
            val ordered = if (mostReacted) list.withIndex().sortedWith(PostIndexComparator()).map { it.value } else list
            // Keyed by post id, so a replaced post keeps its row state, such as an unfolded
            // spoiler.
            items(ordered, key = { it.id }) { post ->
                ClubPostRow(post, session.user?.id == post.author?.id, isManager, session, club, chapter, posts, loading, hasMore, saving, error)
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = ReadingTogetherLambdas.sayChapterPrompt, maxLines = 5)
            // The draft is trimmed and cleared before the request is sent. saving disables the
            // button until the request succeeds or fails, which stops a second send. A new post is
            // appended to the end of the list.
            IconButton(onClick = {
                val text = draft.trim()
                draft = ""
                saving.value = true
                scope.launch {
                    runCatching { ClubReadingApi.createChapterPost(session.client, chapter, club, text) }
                        .onSuccess { post -> posts.value = posts.value.orEmpty() + post; saving.value = false }
                        .onFailure { recordLoadError(saving, error, it) }
                }
            }, enabled = draft.isNotBlank() && !saving.value, content = ReadingTogetherLambdas.postIconButton)
        }
    }
}

/** One post: who wrote it, its words (a spoiler folded away), its reactions, and its menu. */
@Composable
private fun ClubPostRow(
    post: ClubPost,
    mine: Boolean,
    isManager: Boolean,
    session: ReadersSession,
    club: Int,
    chapter: Int,
    posts: MutableState<List<ClubPost>?>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    var reacting by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Keyed on the post id, so the folded state holds until the row shows another post. A null
    // spoiler counts as no spoiler and shows at once.
    var shown by remember(post.id) { mutableStateOf(post.spoiler != true) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            post.author?.let { ReaderAvatar(it.id, it.name, it.icon, 22.dp) }
            Text(if (mine) Localizer.localize("You") else post.author?.name.orEmpty(), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Box {
                TextButton(onClick = { menu = true }, content = ReadingTogetherLambdas.ellipsisLabel)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = ReadingTogetherLambdas.reactionLabel, onClick = { menu = false; reacting = true })
                    if (mine) {
                        // Only the author sees the spoiler toggle. Its label follows the post's
                        // current flag, and the coroutine gets the shared post list, saving and
                        // error holders.
                        DropdownMenuItem(
                            text = { Text(if (post.spoiler == true) Localizer.localize("Not a Spoiler") else Localizer.localize("Mark as Spoiler")) },
                            onClick = { menu = false; scope.launch(block = LikePostCoroutine(session, post, club, posts, saving, error)) },
                        )
                    }
                    // Only club managers see show/hide. This coroutine is given the loading
                    // holders as well as the list.
                    if (isManager) {
                        DropdownMenuItem(
                            text = { Text(if (post.hidden == true) Localizer.localize("Show") else Localizer.localize("Hide")) },
                            onClick = { menu = false; scope.launch(block = TogglePostCoroutine(session, post, club, chapter, posts, loading, loadingMore, error)) },
                        )
                    }
                    // Delete is offered to the author and to managers, behind a confirmation.
                    if (mine || isManager) {
                        DropdownMenuItem(text = ReadingTogetherLambdas.deleteMenuLabel, onClick = { menu = false; confirmDelete = true })
                    }
                }
            }
        }
        when {
            // hidden is checked first, so a hidden spoiler shows the hidden notice and never a
            // button to show it.
            post.hidden == true -> Text(Localizer.localize("Hidden by the club's admins"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            !shown -> TextButton(onClick = { shown = true }) { Text(Localizer.localize("Spoiler: Show It")) }
            else -> Text(post.text)
        }
        // A null or empty reaction list draws no reaction row.
        post.reactions?.takeIf { it.isNotEmpty() }?.let { reactions ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                reactions.forEach { reaction ->
                    TextButton(onClick = { scope.launch { react(session, club, post, reaction.emoji, !reaction.mine, posts) } }) {
                        Text("${reaction.emoji} ${reaction.count}", fontWeight = if (reaction.mine) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }
    }
    if (reacting) {
        // Any emoji: the recent ones, every group, or those found by name; one already given is taken back.
        val given = post.reactions.orEmpty().filter { it.mine }.map { it.emoji }.toSet()
        // on is true only for an emoji the user has not given yet. Picking one already given takes
        // it back.
        EmojiPopup(given, dismiss = { reacting = false }) { emoji -> scope.launch { react(session, club, post, emoji, emoji !in given, posts) } }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = ReadingTogetherLambdas.deletePostConfirm,
            confirmButton = { TextButton(onClick = { confirmDelete = false; scope.launch(block = RemovePostCoroutine(session, post, club, posts, saving, error)) }, content = ReadingTogetherLambdas.deleteButtonLabel) },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = ReadingTogetherLambdas.cancelActionLabel) },
        )
    }
}

/**
 * Every emoji to choose one from: a search by name, the recently used ones (the usual reactions
 * until there are some) and each group; [selection] are shown as chosen.
 */
@Composable
private fun EmojiPopup(selection: Set<String>, dismiss: () -> Unit, choose: (String) -> Unit) {
    val controller = LocalAppState.current
    val colors = MaterialTheme.colorScheme
    val open = remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    // Falls back to the usual reaction emojis until the user has some recent ones.
    val recent = controller.preferences.recentEmoji.ifEmpty { ClubReadingApi.reactionEmojis }
    // Search runs again only when the query changes.
    val found = remember(query) { EmojiCatalog.search(query) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { EmojiPopupSingletons.emojiIconLambda(); Text(Localizer.localize("All Emoji")) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = EmojiPopupSingletons.searchEmojiLambda, singleLine = true)
                // Adaptive 44 dp cells in a 440 dp wide grid fit 10 columns. The grid grows up to
                // 360 dp high and then scrolls.
                LazyVerticalGrid(GridCells.Adaptive(44.dp), Modifier.width(440.dp).heightIn(max = 360.dp)) {
                    // A non-blank query shows only the search results. Otherwise the recent
                    // section comes first, then each catalog group under a heading that spans the
                    // full row.
                    if (query.isNotBlank()) {
                        val cells = GridEmojiSearchRenderer(found, selection, colors, controller, true, dismiss, choose, open)
                        items(found.size) { index -> cells.renderItem(this, index) }
                    } else {
                        item(span = { GridItemSpan(maxLineSpan) }, content = EmojiPopupSingletons.frequentlyUsedLambda)
                        val recentCells = GridEmojiRenderer(recent, selection, colors, controller, true, dismiss, choose, open)
                        items(recent.size) { index -> recentCells.renderItem(this, index) }
                        EmojiCatalog.groups.forEach { (category, entries) ->
                            item(span = { GridItemSpan(maxLineSpan) }) { showHeading(Localizer.localize(category.title)) }
                            val cells = GridEmojiGroupRenderer(entries, selection, colors, controller, true, dismiss, choose, open)
                            items(entries.size) { index -> cells.renderItem(this, index) }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = dismiss, content = ReadingTogetherLambdas.cancelActionLabel) },
    )
}

/** Adds or takes back one reaction on [post], then shows the post's reactions as the server has them. */
private suspend fun react(session: ReadersSession, club: Int, post: ClubPost, emoji: String, on: Boolean, posts: MutableState<List<ClubPost>?>) {
    // A null result from runSuspended ends the call with nothing changed. Otherwise the post's
    // reactions are replaced by the list the call returned.
    val reactions = session.runSuspended { ClubReadingApi.reactToPost(session.client, emoji, on, post.id, club) } ?: return
    submitPost(posts, post) { it.copy(reactions = reactions) }
}

/** Loads the newest page of a chapter's posts in place of those shown; [loadingMore] holds whether older ones remain. */
internal suspend fun loadClubPosts(
    session: ReadersSession,
    clubId: Int,
    chapterId: Int,
    posts: MutableState<List<ClubPost>?>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // loading stays true for the whole request and is cleared after either outcome.
    loading.value = true
    runCatching { ClubReadingApi.getChapterPosts(session.client, clubId, chapterId, limit = 30) }
        .onSuccess { page ->
            posts.value = page.posts
            loadingMore.value = page.more
            error.value = null
        }
        .onFailure { failure ->
            // A chapter not reached yet, or a post gone, is no fault: the chapter shows no talk.
            val expected = failure is ApiException && failure.status == 404 && !ClubPostChecks.isMissingPostError(failure)
            if (expected) posts.value = emptyList() else error.value = failure.message
        }
    loading.value = false
}

/** Puts [transform] of [post] in its place in the loaded list; a list without it is left as is. */
internal fun submitPost(posts: MutableState<List<ClubPost>?>, post: ClubPost, transform: (ClubPost) -> ClubPost) {
    // Posts are matched by id. A null list stays null, and a list without the post comes back with
    // the same contents.
    posts.value = posts.value?.map { if (it.id == post.id) transform(it) else it }
}

/** A post's change failed: saving stops and the reason is shown. */
internal fun recordLoadError(saving: MutableState<Boolean>, error: MutableState<String?>, failure: Throwable) {
    // Clearing saving enables the post button again. The failure's message replaces any earlier
    // error.
    saving.value = false
    error.value = failure.message
}
