/*
 * Shows a modal full-text search over a book's passages, with a spinner while they load, a prompt,
 * a no-results message or a list of matches. Passages are loaded once per key on the IO
 * dispatcher. Each change of the trimmed query waits 200 ms and then searches them on the Default
 * dispatcher. Tapping a row dismisses the dialog and then passes the match to the caller. The Book
 * overload only wraps SearchIndex.bookPassages into a loader, and highlightMatch turns a match's
 * snippet and highlight ranges into styled text.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.garrelia.core.epub.Book
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.HighlightFormatter
import com.garrelia.core.search.SearchIndex
import com.garrelia.core.search.TextMatch
import com.garrelia.core.search.TextPassage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.min
import androidx.compose.material3.Text

// Dialog for full-text search within a book.

@Composable
fun SearchInBookDialog(content: Book, onDismiss: () -> Unit, onShow: (TextMatch) -> Unit) {
    // The loader lambda is remembered per book, so it is rebuilt only when the book changes. The
    // book is also passed as the key, so passages reload for each new book, and isPaged is fixed
    // to false here.
    val loader: suspend () -> List<TextPassage> = remember(content) { suspend { SearchIndex.bookPassages(content) } }
    SearchInBookDialog(loader, false, content, onDismiss, onShow)
}

@Composable
fun SearchInBookDialog(passages: suspend () -> List<TextPassage>, isPaged: Boolean, key: Any?, onDismiss: () -> Unit, onShow: (TextMatch) -> Unit) {
    // A null value means the passages are still loading, and the when block below shows the
    // spinner for as long as it stays null. A new key restarts loading.
    val passageList by produceState<List<TextPassage>?>(initialValue = null, key) {
        // Cancellation is rethrown so that leaving the dialog stops the load. Any other exception
        // becomes an empty list, so a failing loader leads to the results states instead of an
        // endless spinner.
        value = withContext(Dispatchers.IO) { try { passages() } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() } }
    }
    var query by remember { mutableStateOf("") }
    var matches by remember { mutableStateOf(emptyList<TextMatch>()) }
    // Holds the term whose search last finished. It lets the UI tell "searched and found nothing"
    // apart from "search still pending".
    var lastQuery by remember { mutableStateOf("") }
    // Trimmed, so a query of only spaces counts as empty and shows the prompt.
    val term = query.trim()

    // Debounced search on a background dispatcher once the passages are loaded
    LaunchedEffect(term, passageList) {
        val current = passageList
        if (current != null && term.isNotEmpty()) {
            // The effect restarts on every change of term, which cancels this delay. Only a term
            // left unchanged for 200 ms is searched, and a search cancelled mid-way never
            // overwrites matches.
            delay(200)
            matches = withContext(Dispatchers.Default) { SearchIndex.searchPassages(current, term) }
            lastQuery = term
        } else {
            // Clearing leaves lastQuery untouched.
            matches = emptyList()
        }
    }

    val focus = remember { FocusRequester() }
    // runCatching keeps a failed focus request from throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Localizer.localize("Search in Book")) },
        text = {
            Column(Modifier.width(520.dp).height(520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("search-in-book.field"),
                    placeholder = { Text(Localizer.localize("Words in the book")) },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    singleLine = true,
                )
                // The branch order matters. No-results shows only when lastQuery equals term. For
                // example, after results for "cat", typing "cats" keeps showing the cat list
                // during the 200 ms wait instead of flashing "No Results".
                when {
                    passageList == null -> Centered { CircularProgressIndicator() }
                    term.isEmpty() -> Centered { Text(Localizer.localize("Search the text of this book"), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    matches.isEmpty() && lastQuery == term -> Centered { NoResultsMessage(term) }
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        item { PlacesCountLabel(matches) }
                        // Rows are keyed by buildLocator(), so each match's locator must be unique
                        // within the list, since LazyColumn rejects duplicate keys.
                        items(
                            matches,
                            key = { it.buildLocator() },
                            contentType = { null },
                        ) { match ->
                            val place = HighlightFormatter.placeLabel(match, isPaged)
                            // The dialog is dismissed before onShow runs with the chosen match.
                            FoundPassageRow(match, place, Modifier.testTag("search-in-book.row").clickable { onDismiss(); onShow(match) })
                            HorizontalDivider()
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(Localizer.localize("Done")) } },
    )
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    // Fills the available area and centers its content both ways.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { content() } }
}

@Composable private fun NoResultsMessage(query: String) {
    Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(44.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(12.dp))
    Text(
        Localizer.localize("No Results"),
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
    )
    // The %1$@ placeholder is filled with the trimmed query.
    Text(
        Localizer.localize("No results for “%1\$@”. Check the spelling or try a new search.", query),
        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
    )
}

@Composable
private fun PlacesCountLabel(matches: List<TextMatch>) {
    // At 500 or more matches the label uses the fixed "first 500" wording. Otherwise it shows the
    // count, for example 37 matches gives "37 places".
    val label = if (matches.size >= 500)
        Localizer.localize("The first 500 places")
    else
        Localizer.localize("%1\$@ places", matches.size)
    Text(
        label,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(vertical = 4.dp),
    )
}

@Composable
fun FoundPassageRow(match: TextMatch, place: String?, modifier: Modifier) {
    Column(modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // The place line is left out when placeLabel returns null.
        if (place != null) Text(place, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Long snippets are cut to four lines with an ellipsis.
        Text(highlightMatch(match), style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, maxLines = 4)
    }
}

/**
 * Walks the highlight ranges in order with a cursor. Text between the cursor and each range is
 * appended plain, the range itself is bold on a translucent yellow background, and the cursor then
 * moves to the range's end. A range starting before the cursor, because it overlaps or is out of
 * order, is skipped, and so is one ending past the snippet. For example, "a cat sat" with [2,5)
 * gives "a ", a bold "cat", then " sat".
 */
fun highlightMatch(match: TextMatch) = buildAnnotatedString {
    val snippet = match.snippet
    var cursor = 0
    match.highlights.forEach { range ->
        if (range.start < cursor || range.end > snippet.length) return@forEach
        append(snippet.substring(cursor, range.start))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold, background = Color(0xFFFFCC00).copy(alpha = 0.35f))) {
            append(snippet.substring(range.start, range.end))
        }
        cursor = range.end
    }
    // Appends the rest of the snippet after the last highlight applied, or the whole snippet if
    // none was.
    append(snippet.substring(min(cursor, snippet.length)))
}
