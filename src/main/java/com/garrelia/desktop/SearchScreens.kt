/*
 * Builds the search screens: SearchScreen shows a shared top bar and picks one of three panels by
 * mode. The library and full-text panels share SearchField and keep their query, results and a
 * busy flag in remembered state. Each search runs in a coroutine scope tied to the composition. A
 * null result list means no search has run yet, and a failed search shows a message and then
 * counts as an empty list. The advanced form only collects conditions and pushes a results screen,
 * where advancedSearchResults runs the search in an effect keyed on the search and the library
 * revision.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.search.AdvancedSearch
import com.garrelia.core.search.SearchManager
import com.garrelia.core.search.SearchScopeOptions
import com.garrelia.core.search.TextHit
import com.garrelia.core.search.TextMatch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

// Search: by title, author, series or tag across the libraries and the servers' catalogs; the
// advanced form; and the full-text search inside the books read into the text index.

/** The search the sidebar opens in [mode]: Search, Advanced Search or Full-Text Search. */
@Composable
fun SearchScreen(mode: SearchScopeOptions.SearchMode) {
    Column(Modifier.fillMaxSize()) {
        TopBar(mode.label)
        // Each panel owns its own remembered state, so switching to another mode drops the
        // previous panel's query and results.
        when (mode) {
            SearchScopeOptions.SearchMode.search -> LibrarySearchPanel()
            SearchScopeOptions.SearchMode.advanced -> AdvancedSearchPanel()
            SearchScopeOptions.SearchMode.fullText -> FullTextSearchPanel()
        }
    }
}

/** The search field; Enter or the button runs [onSearch] with the text. */
@Composable
private fun SearchField(query: String, onQuery: (String) -> Unit, busy: Boolean, onSearch: () -> Unit) {
    val controller = LocalAppState.current
    val focus = remember { FocusRequester() }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Enter is consumed on both key down and key up, so the single-line field never receives
        // it, but onSearch runs only on key down, so one press searches once rather than twice.
        OutlinedTextField(
            query,
            onQuery,
            Modifier.weight(1f).focusRequester(focus).onPreviewKeyEvent { if (it.key == Key.Enter) { if (it.type == KeyEventType.KeyDown) onSearch(); true } else false },
            singleLine = true,
            leadingIcon = SearchViewComposables.searchIcon,
            placeholder = { Text(Localizer.localize("Search title, author, series, tag")) },
        )
        Spacer(Modifier.width(10.dp))
        // While busy the button is replaced by a spinner, so the button cannot start a second
        // search; Enter still calls onSearch.
        if (busy) CircularProgressIndicator(Modifier.width(24.dp)) else Button(onClick = onSearch, content = SearchViewComposables.searchButtonContent)
    }
    // The search shortcut puts the keys typed next in the field.
    LaunchedEffect(controller.volumeLevel) { if (controller.volumeLevel > 0) focus.requestFocus() }
}

/** Books of every library, and of every connected server's catalog, that match the words. */
@Composable
private fun LibrarySearchPanel() {
    val controller = LocalAppState.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<BookRecord>?>(null) }
    var busy by remember { mutableStateOf(false) }
    val selection = rememberBookSelection()
    fun run() {
        busy = true
        scope.launch {
            // A failure is reported through showMessage, falling back to the exception's toString
            // when errorMessage is empty, and then counts as an empty result, so Nothing Found is
            // shown.
            results = try {
                searchLibraries(controller, query)
            } catch (e: CancellationException) {
                // Cancellation, as when the panel leaves composition and its scope is cancelled,
                // is rethrown rather than shown as an error.
                throw e
            } catch (e: Exception) {
                controller.showMessage(e.errorMessage().ifEmpty { e.toString() })
                emptyList()
            }
            busy = false
        }
    }
    // Words a "read?q=…" or "listen?q=…" link found no book for are searched here.
    val asked = controller.searchEngine.textQuery.collectAsState().value
    // Taking the pending words sets textQuery back to null at once, so the effect's next run sees
    // null and the same request is not searched twice; the words also replace whatever was typed.
    LaunchedEffect(asked) { asked?.let { query = it; controller.searchEngine.textQuery.value = null; run() } }
    SearchField(query, { query = it }, busy, ::run)
    // Until a search has run, results is null and only the field is shown.
    val found = results ?: return
    if (found.isEmpty()) {
        EmptyState(Localizer.localize("Nothing Found"), Localizer.localize("No book matches “%1\$@”.", query.trim()))
        return
    }
    Column(Modifier.fillMaxSize()) {
        // The grid takes the remaining height, so the selection bar and footer stay below it.
        BookGrid(found, Modifier.weight(1f), selection = selection)
        BookSelectionBar(selection, found)
        // The count footer is hidden while a selection is active; one book reads "1 book", and any
        // other count uses the plural form, e.g. 3 gives "3 books".
        if (!selection.isActive) BookListFooter(if (found.size == 1) Localizer.localize("1 book") else Localizer.localize("%1\$@ books", found.size))
    }
}

/** The advanced form: each condition a field; the results open on a page of their own. */
@Composable
private fun AdvancedSearchPanel() {
    val navigation = LocalActions.current
    var title by remember { mutableStateOf("") }
    var author by remember { mutableStateOf("") }
    var publisher by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var tags by remember { mutableStateOf("") }
    var series by remember { mutableStateOf("") }
    var languages by remember { mutableStateOf("") }
    var formats by remember { mutableStateOf("") }
    // Splits a comma list into trimmed, non-empty, distinct entries: " fantasy, , sci-fi,fantasy"
    // gives {"fantasy", "sci-fi"}.
    fun words(text: String): Set<String> = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 680.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each Triple holds a field's label, its current value and a setter for its state; the
        // setter becomes the field's onValueChange, so one loop draws all eight fields.
        for ((label, value, set) in listOf(
            Triple(Localizer.localize("Title"), title) { v: String -> title = v },
            Triple(Localizer.localize("Author"), author) { v: String -> author = v },
            Triple(Localizer.localize("Publisher"), publisher) { v: String -> publisher = v },
            Triple(Localizer.localize("Description"), description) { v: String -> description = v },
            Triple(Localizer.localize("Tags (separated by commas)"), tags) { v: String -> tags = v },
            Triple(Localizer.localize("Series (separated by commas)"), series) { v: String -> series = v },
            Triple(Localizer.localize("Languages (separated by commas)"), languages) { v: String -> languages = v },
            Triple(Localizer.localize("Formats (separated by commas)"), formats) { v: String -> formats = v },
        )) {
            OutlinedTextField(value, set, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) })
        }
        // The search does not run here: the trimmed text fields and the word sets go into an
        // AdvancedSearch that is pushed as a new AdvancedResults screen, which runs it.
        Button(onClick = {
            navigation.addItem(
                DesktopScreen.AdvancedResults(
                    AdvancedSearch(
                        title = title.trim(),
                        author = author.trim(),
                        publisher = publisher.trim(),
                        description = description.trim(),
                        includeTags = words(tags),
                        includeSeries = words(series),
                        includeLanguages = words(languages),
                        includeFormats = words(formats),
                    ),
                ),
            )
        }, content = SearchViewComposables.searchButtonContent)
    }
}

/** The books of every library that meet the advanced form's conditions. */
@Composable
fun advancedSearchResults(search: AdvancedSearch) {
    val controller = LocalAppState.current
    // Keyed on search, so a new search starts again from null (the spinner) with no error, while a
    // rerun of the same search keeps the old list until the new one replaces it.
    var results by remember(search) { mutableStateOf<List<BookRecord>?>(null) }
    var error by remember(search) { mutableStateOf<String?>(null) }
    val selection = rememberBookSelection()
    // Reruns when the library revision changes, so the list follows changes to the libraries; the
    // matches from mergedBooks are put in the controller's order before being stored.
    LaunchedEffect(search, controller.libraryRevision) {
        try {
            results = controller.orderedBooks(controller.searchEngine.searchBooks(search, controller.mergedBooks))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure is kept as error and shown as the empty state's detail in place of the
            // usual no-match text.
            error = e.errorMessage().ifEmpty { e.toString() }
            results = emptyList()
        }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Advanced Search"))
        val found = results
        when {
            found == null -> CircularProgressIndicator(Modifier.padding(24.dp))
            found.isEmpty() -> EmptyState(Localizer.localize("Nothing Found"), error ?: Localizer.localize("No book meets all the conditions."))
            else -> {
                BookGrid(found, Modifier.weight(1f), selection = selection)
                BookSelectionBar(selection, found)
                if (!selection.isActive) BookListFooter(if (found.size == 1) Localizer.localize("1 book") else Localizer.localize("%1\$@ books", found.size))
            }
        }
    }
}

/** Passages of the books in the text index that hold the words; a passage opens its book there. */
@Composable
private fun FullTextSearchPanel() {
    val controller = LocalAppState.current
    val engine = controller.searchEngine
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var matches by remember { mutableStateOf<List<TextMatch>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var indexed by remember { mutableStateOf<Int?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var recollOpen by remember { mutableStateOf(false) }
    var recollHits by remember { mutableStateOf<List<TextHit>?>(null) }
    // recoll is null when no Recoll server is set, and then run skips that search.
    val recoll by engine.recoll.collectAsState()
    val indexTask by engine.indexStatus.collectAsState()
    // Read so that the line follows the task's progress and its end.
    indexTask?.revisions?.collectAsState()?.value
    // Recounts the index entries at first composition and whenever the current task's finished
    // flag changes, e.g. when a running task ends; indexed stays null, shown as "…", until the
    // first count returns.
    LaunchedEffect(indexTask?.isFinished) { indexed = engine.getIndexedEntries().size }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            indexed?.let { Localizer.localize("%1\$@ books in the text index", it) } ?: "…",
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        // The progress line is shown only while a task is running.
        indexTask?.takeIf { !it.isFinished }?.let { Text(it.formatSummaryLine(), style = MaterialTheme.typography.bodySmall) }
        // Disabled while the index is busy, so a second indexing run cannot be started from here.
        TextButton(enabled = !engine.isIndexBusy, onClick = {
            // Every book with a file the index can read, that is not in it yet.
            engine.indexBooks(controller.mergedBooks.filter { book -> book.files.any { it.format in SearchManager.supportedTypes } })
        }, content = SearchViewComposables.chooseBooksRowLabel)
        // Deleting needs at least one indexed book; an unknown count is treated as zero.
        TextButton(enabled = !engine.isIndexBusy && (indexed ?: 0) > 0, onClick = { confirmDelete = true }, content = SearchViewComposables.deleteIndexRowLabel)
        TextButton(onClick = { recollOpen = true }) { Text(Localizer.localize("Recoll…")) }
    }
    fun run() {
        // A blank query starts no search and leaves the previous matches on screen.
        if (query.isBlank()) return
        busy = true
        // The Recoll search runs first and the text search after it in the same coroutine, so busy
        // stays on until both have ended; a Recoll failure is reported under the title "Recoll"
        // and hides its list without stopping the text search.
        scope.launch {
            // A recoll-webui set in Recoll… is asked too.
            recollHits = if (recoll == null) null else try {
                engine.searchRecoll(query.trim())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                controller.showMessage(e.errorMessage().ifEmpty { e.toString() }, "Recoll")
                null
            }
            matches = try {
                // The text search is limited to the keys of the scope currently chosen in the
                // engine.
                engine.searchText(query.trim(), engine.scopeKeys(engine.scope.value))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                controller.showMessage(e.errorMessage().ifEmpty { e.toString() })
                emptyList()
            }
            busy = false
        }
    }
    SearchField(query, { query = it }, busy, ::run)
    // Recoll hits are shown above the passages only when the last search asked Recoll and it
    // answered.
    recollHits?.let { RecollHits(it) }
    if (recollOpen) RecollSettingsDialog { recollOpen = false }
    val found = matches
    when {
        // With no search yet and an empty index, the empty state offers the same indexing run as
        // the row's button; while the count is still unknown, nothing is shown.
        found == null && indexed == 0 -> EmptyState(Localizer.localize("Full-Text Search"), Localizer.localize("No books are in the text index yet.")) {
            Button(onClick = { engine.indexBooks(controller.mergedBooks.filter { book -> book.files.any { it.format in SearchManager.supportedTypes } }) }, content = SearchViewComposables.readIndexLabel)
        }
        // Before any search, nothing is shown below the field.
        found == null -> Unit
        found.isEmpty() -> EmptyState(Localizer.localize("Nothing Found"), Localizer.localize("No passage of the indexed books holds “%1\$@”.", query.trim()))
        else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            // Each match is keyed by its locator, so locators must be unique within the list,
            // because LazyColumn rejects duplicate keys.
            items(found, key = { it.buildLocator() }) { match ->
                Column(
                    Modifier.fillMaxWidth().clickable {
                        // The book is looked up again by the match's key at click time; when
                        // findBook gives null, a message says the book is gone.
                        engine.findBook(match.key)?.let { chooseFile(controller, it, match) }
                            ?: controller.showMessage(Localizer.localize("The book is no longer in the library."))
                    }.padding(vertical = 8.dp),
                ) {
                    Text(match.title, fontWeight = FontWeight.SemiBold)
                    // An empty author and a null heading are left out: author "" with heading
                    // "Chapter 2" gives "Chapter 2", and both present give "author · heading".
                    Text(listOfNotNull(match.author.ifEmpty { null }, match.heading).joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Falls back to the matched text when the match has no snippet.
                    Text(match.snippet.ifEmpty { match.matched }, style = MaterialTheme.typography.bodyMedium)
                }
                HorizontalDivider()
            }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = SearchViewComposables.deleteIndexPrompt,
            text = SearchViewComposables.indexForgottenNote,
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // The dialog closes before the clear starts; afterwards the count is set
                        // to 0 and matches to null, which brings back the empty-index state with
                        // its indexing button.
                        engine.clearIndex()
                        indexed = 0
                        matches = null
                    }
                }, content = SearchViewComposables.deleteIndexRowLabel)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = SearchViewComposables.cancelDialogLabel) },
        )
    }
}
