package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.Text as Label

/** Composition local providing the parallel-view host; defaults to [defaultParallelHost]. */
val LocalParallelState: ProvidableCompositionLocal<ParallelHost> =
    compositionLocalOf { defaultParallelHost() }

/** The text typed into the picker's filter box. */
var MutableState<String>.searchText: String
    get() = value
    set(value) {
        this.value = value
    }

/** The picker's chosen book together with its paired string. */
var MutableState<Pair<BookRecord, String>?>.selected: Pair<BookRecord, String>?
    get() = value
    set(value) {
        this@selected.value = value
    }

/** The text button shown in the read-beside dialog. */
@Composable
private fun ReadBesideDialogButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Label(text = Localizer.localize("Cancel"))
    }
}

/**
 * A searchable picker listing the library's books: the suggested ones first (when there are any),
 * then all matching books. Each book is drawn by [BookRow].
 */
@Composable
private fun BookPickerContent(
    searchText: MutableState<String>,
    scope: CoroutineScope,
    session: ReaderSession,
    record: BookRecord,
    onDone: () -> Unit,
    selected: MutableState<Pair<BookRecord, String>?>,
    related: List<BookRecord>,
    allBooks: List<BookRecord>,
) {
    Column(
        modifier = Modifier.width(460.dp).height(520.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Typing only updates searchText here. This composable never filters allBooks or related
        // itself.
        OutlinedTextField(
            value = searchText.searchText,
            onValueChange = { searchText.searchText = it },
            placeholder = {
                Label(text = Localizer.localize("Search books"))
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Both sections draw rows through this one lambda, so suggested and full-list rows get the
        // same callbacks and selection state. A book found in both lists is drawn twice.
        val row: @Composable ((BookRecord) -> Unit) = { item ->
            BookRow(scope, session, record, onDone, selected, item)
        }
        // weight(1f) gives the list whatever height the fixed 520dp column has left after the
        // search field, and verticalScroll lets longer lists scroll inside that space.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            // Suggested books get their own section above the full list.
            if (related.isNotEmpty()) {
                Label(
                    text = Localizer.localize("Suggested"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                related.forEach { row(it) }
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                // The "All Books" header appears only when there are suggestions. Without them the
                // full list stands alone, with no headers.
                Label(
                    text = Localizer.localize("All Books"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // This is checked separately from the suggestions, so "No books found." can appear
            // under the "All Books" header even when suggestions are shown.
            if (allBooks.isEmpty()) {
                Label(
                    text = Localizer.localize("No books found."),
                    modifier = Modifier.padding(12.dp),
                )
            }
            allBooks.forEach { row(it) }
        }
    }
}
